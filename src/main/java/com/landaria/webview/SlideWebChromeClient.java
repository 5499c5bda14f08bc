/*
 * Forwards a web view's chrome events to the fragment that holds it, through IWebViewToParentComm:
 * page progress, file pickers, JS alerts and HTML5 fullscreen views. Every progress change is
 * passed on, and a separate one-shot notice fires the first time progress reaches 100. Fullscreen
 * state lives in mCustomView and mCustomViewCallback. onShowCustomView stores them and places the
 * view in the parent's fullscreen layout. onHideCustomView reverses each of those steps and clears
 * both fields before calling back, so isFullScreen tells whether a custom view is held.
 */
package com.landaria.webview;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.landaria.webview.interfaces.IWebViewToParentComm;

/**
 * Page progress, file inputs, fullscreen video and JS alerts of a web view, handed to its parent.
 */
public class SlideWebChromeClient extends WebChromeClient {
    private final IWebViewToParentComm mParent;
    private final Fragment mFrag;
    /**
     * Set once and never reset, so chromeClientFirstTimeFullyLoaded fires at most once per client
     * instance, even across later page loads.
     */
    private boolean mFullyLoaded = false;
    /**
     * Non-null exactly while a fullscreen view is shown; this field and mCustomViewCallback are
     * set and cleared together.
     */
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;

    public SlideWebChromeClient(IWebViewToParentComm parent, Fragment fragment) {
        mParent = parent;
        mFrag = fragment;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        mParent.onWebViewPageProgressChanged(newProgress);

        if (newProgress >= 100 && !mFullyLoaded) {
            mFullyLoaded = true;
            mParent.chromeClientFirstTimeFullyLoaded();
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returns the helper's answer as is; true tells WebView that the helper took the file path
        // callback.
        return mParent.getFileUploadHelper().onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    // file inputs of older web views (not part of the public API, called by name)
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mParent.getFileUploadHelper().openFileChooser(uploadMsg, acceptType, capture);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        mParent.getFileUploadHelper().openFileChooser(uploadMsg, acceptType);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        mParent.getFileUploadHelper().openFileChooser(uploadMsg);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return mParent.onJsAlert(view, url, message, result);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        RelativeLayout container = mParent.getFullScreenLayout();

        // one fullscreen view at a time
        if (mCustomView != null) {
            // The refused view's callback is told that the view is hidden, so the engine does not
            // keep it as shown.
            callback.onCustomViewHidden();
            return;
        }

        // The parent is told before the view is attached, and told again through
        // onFullscreenToggled once the layout and the window are switched.
        mParent.onToggleFullScreen(true);

        mCustomView = view;
        mCustomViewCallback = callback;
        // MATCH_PARENT in both directions, so the fullscreen view fills the container.
        container.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setVisibility(View.VISIBLE);
        // Raises the container above its siblings in its parent so the video covers the page.
        container.bringToFront();
        // Also hides the status bar through the window flag, but only while the fragment still has
        // an activity.
        setWindowFullScreen(true);

        mParent.onFullscreenToggled(true);
    }

    @Override
    public void onHideCustomView() {
        // A hide request with nothing shown, such as a second call, does nothing.
        if (mCustomView == null)
            return;

        // Mirrors onShowCustomView: the parent is told before the layout changes, and
        // onFullscreenToggled follows at the end.
        mParent.onToggleFullScreen(false);

        RelativeLayout container = mParent.getFullScreenLayout();
        container.removeView(mCustomView);
        container.setVisibility(View.GONE);
        setWindowFullScreen(false);

        // The callback is copied and both fields are cleared before the engine is notified, so a
        // call back into this client during onCustomViewHidden already sees no view held.
        CustomViewCallback callback = mCustomViewCallback;
        mCustomView = null;
        mCustomViewCallback = null;
        callback.onCustomViewHidden();

        mParent.onFullscreenToggled(false);
    }

    public boolean isFullScreen() {
        return mCustomView != null;
    }

    private void setWindowFullScreen(boolean fullScreen) {
        // getActivity is null once the fragment is detached; the window flag is then left as it
        // is.
        Activity activity = mFrag.getActivity();
        if (activity == null)
            return;

        if (fullScreen)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
