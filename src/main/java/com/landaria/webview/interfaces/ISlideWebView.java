/*
 * Abstracts the web view the app shows, so callers can load pages, move through history, run
 * scripts, register JavaScript bridges, follow vertical scrolling and send the view to the
 * foreground or background without depending on one concrete implementation.
 */
package com.landaria.webview.interfaces;

import android.webkit.ValueCallback;

public interface ISlideWebView {
    void loadUrl(String urlString);
    void reload();
    void goBack();
    void goForward();
    boolean isPreviousPageBlank();
    boolean canGoForward();
    boolean canGoBack();
    void destroy();
    void evaluateJavascript(String javascript, ValueCallback<String> resultCallback);
    void runJavascript(String javascript);
    String getUrl();
    void clearCache(boolean includeDiskFiles);
    void clearHistory();
    void addJavascriptInterface(Object javascriptInterface, String interfaceName);
    void setVerticalScrollListener(ISlideWebViewVerticalScrollListener listener);
    int getScrollY();
    int getContentHeight();
    void setBackgroundColor(int color);
    void onPause();
    void onResume();
    void stopLoading();
    void bringToForeground();
    void sendToBackground();
    boolean exitFullScreen();
}
