package com.landaria.interfaces;

import com.landaria.webview.TUrlNavigation;

/**
 * Answer of LinkTypeCheckingTask, on the main thread.
 */
public interface ILinkType {
    /**
     * The URL should be shown in the web view.
     */
    void onHtmlPage(String url, TUrlNavigation type);
    /**
     * contentLength is -1 when the server sent none.
     */
    void onFilePage(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);
}
