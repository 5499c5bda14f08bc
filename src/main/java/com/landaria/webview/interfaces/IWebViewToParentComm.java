/*
 * Carries calls from a web view's clients and setup back to its fragment, including the scroll
 * callbacks it inherits. SlideWebChromeClient drives the progress, alert, file-upload and
 * fullscreen members. It calls onToggleFullScreen before it changes the layout, and
 * onFullscreenToggled after.
 */
package com.landaria.webview.interfaces;

import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.landaria.helpers.HWebviewFileUpload;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.UrlNavigation;
import com.landaria.webview.download.FileDownloader;

/**
 * What a web view (its setup, clients and bridges) asks of the fragment that holds it.
 */
public interface IWebViewToParentComm extends ISlideWebViewVerticalScrollListener {
    UrlNavigation getUrlNav();
    IUrlNavigation getUrlNavInterface();
    FileDownloader getFileDownloader(WebView webview);
    HWebviewFileUpload getFileUploadHelper();
    void onWebViewPageProgressChanged(int newProgress);
    /**
     * Called at most once per chrome client, the first time progress reaches 100.
     */
    void chromeClientFirstTimeFullyLoaded();
    void onJsPageFinishDetected();
    boolean onJsAlert(WebView webview, String url, String message, JsResult result);
    RelativeLayout getFullScreenLayout();
    void onToggleFullScreen(boolean fullScreen);
    void onFullscreenToggled(boolean fullscreen);
    void bringToForeground();
    void sendToBackground();
}
