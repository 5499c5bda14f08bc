package com.landaria.webview;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.landaria.config.entities.AppConfig;
import com.landaria.redirect.IRedirect;
import com.landaria.redirect.TRedirect;
import com.landaria.redirect.TRedirectKey;
import com.landaria.utils.UNetwork;
import com.landaria.utils.UString;
import com.landaria.webview.bridges.DOMGatheringBridge;
import com.landaria.webview.interfaces.ISlideWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Decides where a URL a web view navigates to goes: that web view, another tab, another screen
 * or the external browser; and passes the page events on to the web view's listener.
 */
public class UrlNavigation extends UrlNavigationBase {
    private static final String TAG = UString.makeTag(UrlNavigation.class);

    private final Activity mActivity;

    public UrlNavigation(Activity activity) {
        mActivity = activity;
    }

    /**
     * @return true when the web view must not load the url itself
     */
    public boolean shouldOverrideUrlLoading(ISlideWebView view, String url, IUrlNavigation listener, Fragment frag, boolean openLinkInNewTab) {
        // The engine, not loadUrl, loads urls that stay in this web view.
        return shouldOverrideUrlLoading(view, url, false, listener, frag, openLinkInNewTab);
    }

    /**
     * @param useUrlLoad a url for this web view is loaded here (loadUrl) rather than left to the engine
     * @return true when the web view must not load the url itself
     */
    public boolean shouldOverrideUrlLoading(ISlideWebView view, String url, boolean useUrlLoad, IUrlNavigation listener, Fragment frag, boolean openLinkInNewTab) {
        Uri uri = Uri.parse(url);
        // Lower-cased so "HTTPS" or "Mailto" match; a relative url has no scheme and is kept here.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();

        // mailto:, tel:, market: ... go to the app that handles them
        if (!scheme.isEmpty() && !scheme.startsWith("http") && !scheme.matches("about|javascript|data|blob|file")) {
            // Whether or not an app handles it, this web view never loads it.
            openOutside(uri);
            return true;
        }

        // Another tab shows it and was switched to, so this web view stays where it is.
        if (listener.isUrlInAnotherTab(url))
            return true;

        boolean internal = isInternalUri(uri);
        TUrlNavigation type = internal ? TUrlNavigation.INTERNAL : TUrlNavigation.EXTERNAL;

        // External urls go to the browser only when allowed and no login modal shows; otherwise
        // they go on below as EXTERNAL.
        if (!internal && !listener.isLoginModalShowing() && listener.isExternalBrowserUrlOpeningAllowed(url)) {
            openOutside(uri);
            return true;
        }

        // The listener may let this web view load it; else it stays here unless links of its kind
        // open in a new screen, which the listener has then opened.
        if (listener.canLoadUrl(url, type, frag) ||
                !(openLinkInNewTab || AppConfig.instance().navigation.isOpenLinkInNewScreen(internal))) {
            // true: the listener loads it, so the engine must not.
            if (listener.loadingUrl(url, type, frag))
                return true;

            if (useUrlLoad) {
                // Loaded by hand, so true stops the engine's own load of the same url.
                view.loadUrl(url);
                return true;
            }
            return false;
        }

        // a web view whose links open in a new tab asks the activity for that screen
        if (openLinkInNewTab && mActivity instanceof IRedirect) {
            Map<String, String> params = new HashMap<>();
            params.put(TRedirectKey.URL.key, url);
            ((IRedirect) mActivity).onRedirectRequired(TRedirect.URL, params);
        }
        // In every case that reaches here, this web view does not load the url.
        return true;
    }

    public void onPageStarted(ISlideWebView view, String url, IUrlNavigation listener, Fragment frag) {
        listener.onPageStartedLoading(view, url, frag);
    }

    public void onPageFinished(ISlideWebView view, String url, IUrlNavigation listener, Fragment frag) {
        listener.onPageFinishedLoading(view, url, frag);

        // the page's HTML goes to the listener (onHTMLObtained) through the HtmlViewer bridge
        if (canInjectCodeOnPageFinished())
            DOMGatheringBridge.requestHTML(view);
    }

    public void onPageCommitVisible(ISlideWebView view, String url, IUrlNavigation listener, Fragment frag) {
        listener.onPageCommitVisible(view, url, frag);
    }

    public void onReceivedError(ISlideWebView view, int errorCode, String description, String failingUrl, IUrlNavigation listener, Fragment frag) {
        listener.onReceivedError(view, errorCode, description, failingUrl, frag);
        // Network state is read now, so any failure while offline counts as no connection.
        listener.pageUnavailablePlaceholderDisplayed(IUrlNavigation.AvailabilityStatus.fromError(
                errorCode, description, failingUrl, UNetwork.isNetworkAvailable(mActivity)));
    }

    /**
     * Bridges are injected once the page's document exists, so not on page start.
     */
    public boolean canInjectCodeOnPageStart() {
        return false;
    }

    public boolean canInjectCodeOnPageFinished() {
        return true;
    }

    private void openOutside(Uri uri) {
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // No app handles the url; the tap does nothing beyond this log.
            Log.e(TAG, e.getMessage());
        }
    }
}
