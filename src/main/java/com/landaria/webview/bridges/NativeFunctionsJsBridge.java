/*
 * Exposes native actions to JavaScript running in a WebView: closing a modal through an optional
 * listener, managing OneSignal tags, external user id and email, and switching the login state.
 * Methods that touch the UI hand their work to the activity's main thread with runOnUiThread. The
 * OneSignal calls run directly on the thread that delivers the bridge call. The static helper
 * posts a message the page can wait for before calling the bridge.
 */
package com.landaria.webview.bridges;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.onesignal.OneSignal;
import com.landaria.loginregister.MLogin;
import com.landaria.ui.activities.BaseActivity;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeFunctionsJsBridge {
    /**
     * Name to pass to addJavascriptInterface; the page then calls these methods on
     * window.nativeFunctions.
     */
    public static final String BRIDGE_OBJECT_NAME = "nativeFunctions";

    private final @Nullable NativeFunctionsListener nativeFunctionsListener;
    private final Activity activity;

    public NativeFunctionsJsBridge(@Nullable NativeFunctionsListener nativeFunctionsListener, Activity activity) {
        this.nativeFunctionsListener = nativeFunctionsListener;
        this.activity = activity;
    }

    @JavascriptInterface
    public void closeModal() {
        // With no listener the call does nothing; bridge calls arrive off the main thread, so the
        // listener runs through runOnUiThread.
        if (nativeFunctionsListener != null) {
            activity.runOnUiThread(nativeFunctionsListener::closeModal);
        }
    }

    // Sets tags, each with the value "on"
    @JavascriptInterface
    public void onesignalSendTags(String tagsString[]) {
        // Example: ["news","sale","news"] becomes {"news":"on","sale":"on"}, since a repeated tag
        // only overwrites its own key; a tag that put rejects is logged and skipped while the rest
        // are still sent.
        JSONObject tags = new JSONObject();
        for (String tag : tagsString) {
            try {
                tags.put(tag, "on");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        OneSignal.sendTags(tags);
    }

    @JavascriptInterface
    public void onesignalDeleteTags(String tagsString[]) {
        JSONArray tags = new JSONArray();
        for (String tag : tagsString) {
            tags.put(tag);
        }

        OneSignal.deleteTags(tags, null);
    }

    @JavascriptInterface
    public void onesignalSetExternalUserId(String externalIdString) {
        OneSignal.setExternalUserId(externalIdString);
    }

    @JavascriptInterface
    public void onesignalRemoveExternalUserId() {
        OneSignal.removeExternalUserId();
    }

    @JavascriptInterface
    public void onesignalSetEmail(String emailString) {
        OneSignal.setEmail(emailString);
    }

    @JavascriptInterface
    public void onesignalLogoutEmail() {
        OneSignal.logoutEmail();
    }

    @JavascriptInterface
    public void login() {
        // The activity must be a BaseActivity or the cast fails on the main thread; MLogin is
        // updated before the activity hears of the new state.
        activity.runOnUiThread(() -> {
            MLogin.instance().onUserManuallyLoggedIn(activity);
            ((BaseActivity) activity).onLoginStateChanged(true);
        });
    }

    @JavascriptInterface
    public void logout() {
        activity.runOnUiThread(() -> {
            MLogin.instance().onUserManuallyLoggedOut(activity);
            ((BaseActivity) activity).onLoginStateChanged(false);
        });
    }

    public static void postNativeFunctionsLoadedMessage(WebView webView) {
        //tells the web page that the native functions are loaded and safe to call
        String s = "window.postMessage('nativeFunctionsLoaded','*')";
        webView.evaluateJavascript(s, null);
    }

    public interface NativeFunctionsListener {
        void closeModal();
    }
}
