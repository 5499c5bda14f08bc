package com.landaria.webview.bridges;

import android.webkit.JavascriptInterface;

import com.landaria.loginregister.HUser;

/**
 * "formSubmitSlideBridge": keeps the user id a login/register form was sent with, for the login's
 * success path.
 */
public class FormSubmitJsBridge {

    @JavascriptInterface
    public void onLoginFormSubmitted(String userId) {
        // Each submit overwrites the last id; only the latest is kept.
        HUser.instance().tmpUserId = userId;
    }
}
