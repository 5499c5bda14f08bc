/*
 * Receives vertical scroll changes (yCoord is a delta, positive downward) and a notice once
 * scrolling stops.
 */
package com.landaria.webview.interfaces;

public interface ISlideWebViewVerticalScrollListener {
    void onWebViewScrolledVertically(int yCoord);
    void onWebViewStoppedScrolling();
}
