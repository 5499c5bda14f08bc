package com.landaria.webview.bridges;

import android.app.Activity;
import android.app.Fragment;
import android.webkit.JavascriptInterface;

import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.interfaces.ISlideWebView;

/**
 * "HtmlViewer": the page hands its HTML over (HtmlViewer.showHTML(html)), which goes to the
 * listener's onHTMLObtained on the main thread.
 */
public class DOMGatheringBridge {
    /**
     * Needs the bridge registered as "HtmlViewer" and a loaded document.
     */
    private static final String JS_SEND_HTML = "window.HtmlViewer.showHTML(document.documentElement.outerHTML);";

    private final Activity mActivity;
    private final ISlideWebView mWebView;
    private final IUrlNavigation mListener;
    private final Fragment mFrag;

    public DOMGatheringBridge(Activity activity, ISlideWebView webView, IUrlNavigation listener, Fragment fragment) {
        mActivity = activity;
        mWebView = webView;
        mListener = listener;
        mFrag = fragment;
    }

    /** Asks the page in the web view for its HTML. */
    public static void requestHTML(ISlideWebView webView) {
        webView.runJavascript(JS_SEND_HTML);
    }

    @JavascriptInterface
    public void showHTML(final String html) {
        // Bridge calls arrive off the main thread; the listener always runs on it.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListener.onHTMLObtained(mWebView, html, mFrag);
            }
        });
    }
}
