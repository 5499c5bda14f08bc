/*
 * Hosts the login and sign-up web pages. It watches loaded URLs for a login-complete or
 * sign-up-success pattern and, on a match, stores the pending user id, tells MLogin and closes
 * itself. On each login or register page it injects a script that hooks the form's submit event
 * and passes the entered id to the formSubmitSlideBridge JavaScript object. getUrlNav() decides
 * whether scripts go in at page start or at page finish. The login config decides whether the back
 * button works.
 */
package com.landaria.ui.activities;

import android.app.Fragment;
import android.os.Bundle;

import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfLogin;
import com.landaria.injecting.HCodeInjecting;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.MLogin;
import com.landaria.utils.UDebug;
import com.landaria.utils.UString;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.interfaces.ISlideWebView;

@Deprecated
public class LoginActivity extends LinkActivity {

    @Override
    public void onBackPressed() {
        // With showConnectScreenBackBtn off, back is swallowed, and the screen stays open until a
        // successful connect or a logout finishes it.
        if (!AppConfig.instance().login.showConnectScreenBackBtn) {
            return;
        }

        super.onBackPressed();
    }

    // region login callback

    @Override
    public void onLoginStateChanged(boolean isLoggedIn) {
        // A change to logged-in leaves the screen open; closing after a login happens in
        // onSuccessfulConnect instead.
        if (!isLoggedIn) {
            finish();
        }
    }

    /**
     * Returns false in both branches; a success URL additionally runs the connect steps, which
     * finish the activity.
     */
    @Override
    public boolean canLoadUrl(final String urlStr, final TUrlNavigation navType, final Fragment activeFrag) {
        // check for successful url patterns:
        if (isSuccessfulConnect(urlStr)) {
            onSuccessfulConnect();
            return false;
        }

        // non successful url:
        return false;
    }

    protected void loadUrlInNewFrag(final String urlStr, final TUrlNavigation navigation, Bundle fragData, final Fragment parentFrag) {
        System.out.println("LoginActivity.loadUrlInNewFrag | " + urlStr);

        // A success URL ends the flow here instead of being loaded.
        if (isSuccessfulConnect(urlStr)) {
            onSuccessfulConnect();
            return;
        }

        // Flags are written into fragData, so a null bundle is replaced first.
        if (fragData == null) {
            fragData = new Bundle();
        }

        fragData.putBoolean("inhibit_share_icon", true);

        // add back btn only if needed:
        if (!AppConfig.instance().login.showConnectScreenBackBtn) {
            fragData.putBoolean("inhibit_back_btn", true);
        }

        super.loadUrlInWebView(urlStr);
    }

    @Override
    public void onPageStartedLoading(final ISlideWebView view, final String urlStr, final Fragment activeFrag) {
        super.onPageStartedLoading(view, urlStr, activeFrag);

        // Either hook may inject, depending on what the current navigation allows at each stage of
        // the page load.
        if (getUrlNav().canInjectCodeOnPageStart()) {
            injectBridgesIfNeeded(view, urlStr);
        }
    }

    @Override
    public void onPageFinishedLoading(final ISlideWebView view, final String urlStr, final Fragment activeFrag) {
        super.onPageFinishedLoading(view, urlStr, activeFrag);

        if (getUrlNav().canInjectCodeOnPageFinished()) {
            injectBridgesIfNeeded(view, urlStr);
        }
    }

    private void injectBridgesIfNeeded(final ISlideWebView view, final String urlStr) {
        // The login check comes first, so a URL matching both the login and register checks gets
        // only the login listener.
        if (MLogin.instance().isLoginUrl(urlStr)) {
            setupLoginFormSubmitListener(view);
        } else if (MLogin.instance().isRegisterUrl(urlStr)) {
            setupRegisterFormSubmitListener(view);
        }
    }

    // endregion

    // region login responders

    private boolean isSuccessfulConnect(final String urlStr) {
        return MLogin.isLoginCompleteUrl(urlStr) || isSuccessfulRegister(urlStr);
    }

    private boolean isSuccessfulLogout(final String urlStr) {
        ConfLogin conf = AppConfig.instance().login;
        // A logout needs the URL to pass UString.stringExists and a configured logoutPattern that
        // matches the whole URL.
        return UString.stringExists(urlStr) && conf.logoutPattern != null && conf.logoutPattern.matcher(urlStr).matches();
    }

    private boolean isSuccessfulRegister(final String urlStr) {
        ConfLogin conf = AppConfig.instance().login;
        // Matcher.matches() requires the pattern to cover the whole URL, not just a part of it;
        // with no pattern configured, no URL counts as a sign-up success.
        return (conf.signUpSuccessPattern != null) && conf.signUpSuccessPattern.matcher(urlStr).matches();
    }

    private void onSuccessfulConnect() {
        UDebug.log("LoginActivity | Successful connect");
        HUser user = HUser.instance();
        // The pending tmpUserId becomes the saved user id, MLogin is told of the manual login, and
        // the pending value is cleared so it cannot be applied twice; finish() runs even with no
        // pending id.
        if (UString.stringExists(user.tmpUserId)) {
            HUser.instance().setUserId(this, user.tmpUserId);
            MLogin.instance().onUserManuallyLoggedIn(this);
            user.tmpUserId = null;
        }
        finish();
    }

    private void onSuccessfulLogout() {
        UDebug.log("LoginActivity | Successful logout");
        // Reports a manual logout to MLogin; unlike a connect, the activity is not finished here.
        MLogin.instance().onUserManuallyLoggedOut(this);
    }

    // endregion

    // region js bridges injection

    private void setupLoginFormSubmitListener(final ISlideWebView view) {
        // Without a web view there is nothing to inject into.
        if (view == null) {
            return;
        }

        System.out.println("LoginActivity | injected form submit callback thing LOGIN");
        ConfLogin conf = AppConfig.instance().login;

        // On submit of the login input's form, its value goes to the bridge; the input id from the
        // config is pasted straight into the script, as for sign-up.
        String injectedCode = "document.getElementById('" + conf.loginFormInputId + "').form.addEventListener('submit', function() {";
        injectedCode += "var userId = document.getElementById('" + conf.loginFormInputId + "').value;";
        injectedCode += "window.console.log('BUBU 1 | '+userId);";
        injectedCode += "formSubmitSlideBridge.onLoginFormSubmitted(userId);";
        injectedCode += "window.console.log('BUBU 2 | '+userId);";
        injectedCode += "});";

        // The script only attaches a listener; the id reaches the app later, when the page's form
        // is actually submitted.
        HCodeInjecting.instance().injectRawJS(view, injectedCode);
    }

    private void setupRegisterFormSubmitListener(final ISlideWebView view) {
        if (view == null) {
            return;
        }

        System.out.println("LoginActivity | injected form submit callback thing REGISTER");

        // Same script as for login, but keyed on signUpFormInputId; it calls the same
        // onLoginFormSubmitted bridge method, so both forms deliver their id through one entry
        // point.
        String injectedCode = "document.getElementById('" + AppConfig.instance().login.signUpFormInputId + "').form.addEventListener('submit', function() {";
        injectedCode += "var userId = document.getElementById('" + AppConfig.instance().login.signUpFormInputId + "').value;";
        injectedCode += "window.console.log('BUBU 1 REGISTER | '+userId);";
        injectedCode += "formSubmitSlideBridge.onLoginFormSubmitted(userId);";
        injectedCode += "window.console.log('BUBU 2 REGISTER | '+userId);";
        injectedCode += "});";

        HCodeInjecting.instance().injectRawJS(view, injectedCode);
    }

    // endregion

    @Override
    public boolean isLoginModalShowing() {
        // Always true while this activity exists, so the login modal is reported as showing.
        return true;
    }
}
