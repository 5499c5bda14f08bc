package com.landaria.loginregister;

import android.app.Fragment;

import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.UrlNavigation;
import com.landaria.webview.interfaces.ISlideWebView;

/**
 * HLoginModal.initialize may return an implementation where every method does nothing.
 */
public interface ILoginModal {
    /**
     * Shows the configured login page.
     */
    void showModal();

    /**
     * @param type 0 login, 1 register, 2 after logout
     */
    void showModal(int type, String url);

    void hideModal();

    boolean isShowing();

    /**
     * @return true when the modal took the back press
     */
    boolean onBackPress();

    /**
     * @return true when the modal took the url over
     */
    boolean handleCanLoadUrl(String url, TUrlNavigation navigation, Fragment fragment);

    void onPageStartedLoading(ISlideWebView view, String url, UrlNavigation urlNavigation, Fragment fragment);

    void onPageFinishedLoading(ISlideWebView view, String url, UrlNavigation urlNavigation, Fragment fragment);

    void onHTMLObtained(ISlideWebView view, String html, Fragment fragment);

    /**
     * Called with the new state after it changed.
     */
    void onLoginStateChanged(boolean isLoggedIn);
}
