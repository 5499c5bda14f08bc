/*
 * A WebView that feeds vertical scroll deltas and a scroll-stop notice to one listener, and
 * implements the ISlideWebView operations used by the rest of the app. The scroll-stop notice
 * comes from a single runnable that each scroll re-posts. The view keeps its own reference to the
 * chrome client so that exitFullScreen can close a fullscreen view shown by SlideWebChromeClient.
 * Foreground and background switching maps onto WebView's onResume and onPause.
 */
package com.landaria.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.landaria.webview.interfaces.ISlideWebView;
import com.landaria.webview.interfaces.ISlideWebViewVerticalScrollListener;

/**
 * The app's web view: reports vertical scrolling and its stop, and closes a fullscreen video.
 */
public class SlideWebView extends WebView implements ISlideWebView {
    private static final int SCROLL_STOP_DELAY_MS = 100;

    private ISlideWebViewVerticalScrollListener mScrollListener;
    private WebChromeClient mChromeClient;

    /**
     * One shared instance, so removeCallbacks can find and cancel the pending post.
     */
    private final Runnable mScrollStopRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScrollListener != null)
                mScrollListener.onWebViewStoppedScrolling();
        }
    };

    public SlideWebView(Context context) {
        super(context);
    }

    public SlideWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setVerticalScrollListener(ISlideWebViewVerticalScrollListener listener) {
        mScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Changes with t == oldt are horizontal only and are ignored; the delta is positive when
        // the page scrolls down.
        if (mScrollListener != null && t != oldt) {
            // the listener gets the change; the stop is told once no scroll came for a while
            mScrollListener.onWebViewScrolledVertically(t - oldt);
            // Cancelling first restarts the 100 ms wait: scroll events at 0, 60 and 120 ms give a
            // single stop notice at about 220 ms.
            removeCallbacks(mScrollStopRunnable);
            postDelayed(mScrollStopRunnable, SCROLL_STOP_DELAY_MS);
        }
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // The reference is kept so that exitFullScreen can reach the client.
        mChromeClient = client;
        super.setWebChromeClient(client);
    }

    @Override
    public boolean isPreviousPageBlank() {
        WebBackForwardList history = copyBackForwardList();
        int previous = history.getCurrentIndex() - 1;

        // previous is -1 on the first history entry, so a one-page history gives false; only the
        // exact url about:blank counts.
        return previous >= 0 && "about:blank".equals(history.getItemAtIndex(previous).getUrl());
    }

    @Override
    public void runJavascript(String javascript) {
        evaluateJavascript(javascript, null);
    }

    @Override
    public void bringToForeground() {
        // onResume restarts the processing that sendToBackground paused, before the view is raised
        // above its siblings.
        onResume();
        bringToFront();
    }

    @Override
    public void sendToBackground() {
        onPause();
    }

    @Override
    public boolean exitFullScreen() {
        // Only a SlideWebChromeClient tracks a fullscreen view, so any other client gives false.
        // Hiding through the client also restores the window and notifies the parent.
        if (mChromeClient instanceof SlideWebChromeClient && ((SlideWebChromeClient) mChromeClient).isFullScreen()) {
            mChromeClient.onHideCustomView();
            return true;
        }
        return false;
    }
}
