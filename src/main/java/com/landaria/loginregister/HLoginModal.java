/*
 * Manages a login overlay on the activity: the constructor inflates a container into the content
 * view, and an FLogin fragment inside it shows the login or register page. Page URLs and page
 * events are passed in here. The modal takes over connect URLs, keeps navigation started inside it
 * in place, and on a completion URL hides itself and reports the login to MLogin. When login is
 * unsupported or disabled, initialize returns a stub whose methods do nothing.
 */
package com.landaria.loginregister;

import android.app.Activity;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.ui.fragments.FLogin;
import com.landaria.utils.UString;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.UrlNavigation;
import com.landaria.webview.interfaces.ISlideWebView;

import java.util.regex.Pattern;

/**
 * The login modal: a view over the activity's content holding FLogin with a login or register page.
 */
public class HLoginModal implements ILoginModal {

    /**
     * Besides showing the modal, this type value logs the user out through MLogin.
     */
    private static final int TYPE_AFTER_LOGOUT = 2;

    private final Activity mActivity;
    private final View mContainer;
    private FLogin mFragment;
    private String mUrl;

    private HLoginModal(Activity activity) {
        mActivity = activity;
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        mContainer = LayoutInflater.from(activity).inflate(R.layout.v_login_modal, content, false);
        content.addView(mContainer);
        // the login page is loaded beforehand when it is shown on start
        if (MLogin.instance().isModalEnabled() && !HUser.instance().isLoggedIn()) {
            setPage(AppConfig.instance().login.loginUrl);
        }
    }

    /**
     * Returns the real modal only when the caller supports it and login is enabled in the
     * configuration; otherwise it returns an object whose hooks claim nothing, so callers need no
     * null checks.
     */
    public static ILoginModal initialize(Activity activity, boolean supported) {
        if (supported && MLogin.instance().isConnectEnabled()) {
            return new HLoginModal(activity);
        }
        return new ILoginModal() {
            public void showModal() { }
            public void showModal(int type, String url) { }
            public void hideModal() { }
            public boolean isShowing() { return false; }
            public boolean onBackPress() { return false; }
            public boolean handleCanLoadUrl(String url, TUrlNavigation navigation, Fragment fragment) { return false; }
            public void onPageStartedLoading(ISlideWebView view, String url, UrlNavigation urlNavigation, Fragment fragment) { }
            public void onPageFinishedLoading(ISlideWebView view, String url, UrlNavigation urlNavigation, Fragment fragment) { }
            public void onHTMLObtained(ISlideWebView view, String html, Fragment fragment) { }
            public void onLoginStateChanged(boolean isLoggedIn) { }
        };
    }

    private void setPage(String url) {
        // A new FLogin is created only for a different URL, so showing the same page again keeps
        // the loaded fragment; commitAllowingStateLoss lets this run after the activity has saved
        // its state without throwing.
        if (mFragment == null || !url.equals(mUrl)) {
            mUrl = url;
            mFragment = new FLogin(url);
            mActivity.getFragmentManager().beginTransaction()
                    .replace(R.id.login_modal_container, mFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void showModal() {
        showModal(0, AppConfig.instance().login.loginUrl);
    }

    @Override
    public void showModal(int type, String url) {
        // A null or empty URL falls back to the configured login URL.
        setPage(UString.stringExists(url) ? url : AppConfig.instance().login.loginUrl);
        mContainer.setVisibility(View.VISIBLE);
        if (type == TYPE_AFTER_LOGOUT) {
            MLogin.instance().onUserManuallyLoggedOut(mActivity);
        }
    }

    @Override
    public void hideModal() {
        mContainer.setVisibility(View.GONE);
    }

    @Override
    public boolean isShowing() {
        return mContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onBackPress() {
        if (!isShowing()) {
            return false;
        }
        // a login shown on start without the back button may not be left
        if (!AppConfig.instance().login.showLoginOnStart || AppConfig.instance().login.showConnectScreenBackBtn) {
            hideModal();
        }
        return true;
    }

    @Override
    public boolean handleCanLoadUrl(String url, TUrlNavigation navigation, Fragment fragment) {
        // Order matters: a completion URL wins first. Next, a connect URL opens the modal for a
        // logged-out user, with type 0 for login and 1 for register. Last, a page requested by the
        // modal's own fragment loads inside it.
        if (isCompleteUrl(url)) {
            onLoginCompleted();
        } else if (MLogin.instance().isConnectUrl(url) && !HUser.instance().isLoggedIn()) {
            showModal(MLogin.instance().isLoginUrl(url) ? 0 : 1, url);
        } else if (isShowing() && fragment == mFragment) {
            // pages opened from the modal stay in it
            mFragment.loadUrlInWebview(url);
        } else {
            // Any other URL is left to the caller to load normally.
            return false;
        }
        return true;
    }

    @Override
    public void onPageStartedLoading(ISlideWebView view, String url, UrlNavigation urlNavigation, Fragment fragment) {
        if (isShowing() && fragment == mFragment && isCompleteUrl(url)) {
            onLoginCompleted();
        }
    }

    @Override
    public void onPageFinishedLoading(ISlideWebView view, String url, UrlNavigation urlNavigation, Fragment fragment) {
        // Finishing runs the same completion check as starting, so a completion URL is caught on
        // either event; after the first event hides the modal, isShowing stops a second
        // completion.
        onPageStartedLoading(view, url, urlNavigation, fragment);
    }

    @Override
    public void onHTMLObtained(ISlideWebView view, String html, Fragment fragment) {
        // a page in the modal may have logged the user in: ask the server
        if (isShowing() && fragment == mFragment) {
            MLogin.instance().checkLoginStateIfNotAlreadyChecking();
        }
    }

    @Override
    public void onLoginStateChanged(boolean isLoggedIn) {
        if (isLoggedIn) {
            hideModal();
        }
    }

    private boolean isCompleteUrl(String url) {
        Pattern signUpSuccess = AppConfig.instance().login.signUpSuccessPattern;
        // A URL is complete when it matches the configured login success pattern or the sign-up
        // success pattern; a null URL or an unset pattern never matches.
        return MLogin.isLoginCompleteUrl(url) || (url != null && signUpSuccess != null && signUpSuccess.matcher(url).matches());
    }

    private void onLoginCompleted() {
        hideModal();
        HUser user = HUser.instance();
        // The user id kept from the login form is stored before MLogin is told. MLogin then finds
        // an identifier already set and does not put its placeholder in.
        if (UString.stringExists(user.tmpUserId)) {
            user.setUserId(mActivity, user.tmpUserId);
            user.tmpUserId = null;
        }
        MLogin.instance().onUserManuallyLoggedIn(mActivity);
    }
}
