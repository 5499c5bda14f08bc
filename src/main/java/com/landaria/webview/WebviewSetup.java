/*
 * Prepares a SlideWebView for use by this app. It sets the cache mode from configuration, the
 * settings, the JavaScript bridges, a SlideWebviewClient, a chrome client, scrolling and an
 * optional download listener. The six-argument overload stores openLinkInNewTab in the instance
 * and then runs the five-argument setup. The five-argument setup reuses the last stored value,
 * which is false on a new instance. The web view must be a SlideWebView and the activity a
 * BaseActivity, or a cast throws.
 */
package com.landaria.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.landaria.config.entities.AppConfig;
import com.landaria.loginregister.MLogin;
import com.landaria.ui.activities.BaseActivity;
import com.landaria.utils.UString;
import com.landaria.webview.bridges.BlobDownloadInterface;
import com.landaria.webview.bridges.DOMGatheringBridge;
import com.landaria.webview.bridges.FormSubmitJsBridge;
import com.landaria.webview.bridges.NativeFunctionsJsBridge;
import com.landaria.webview.download.FileDownloader;
import com.landaria.webview.interfaces.ISlideWebView;
import com.landaria.webview.interfaces.IWebViewToParentComm;
import com.landaria.webview.interfaces.IWebviewSetup;

import java.io.File;

public class WebviewSetup implements IWebviewSetup {
    /**
     * Kept between calls, so a later five-argument setup on the same instance reuses the last
     * value.
     */
    private boolean openLinkInNewTab = false;

    public WebviewSetup() { }

    public void setupWebView(final Activity act, ISlideWebView webview, IWebViewToParentComm parent, File cacheDir, Fragment fragment, boolean openLinkInNewTab) {
        this.openLinkInNewTab = openLinkInNewTab;
        setupWebView(act, webview, parent, cacheDir, fragment);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface"})
    @Override
    public void setupWebView(final Activity act, ISlideWebView webview, IWebViewToParentComm parent, File cacheDir, Fragment fragment) {
        // Only WebView is checked here; a WebView that is not a SlideWebView still fails at the
        // cast below.
        if (!(webview instanceof WebView)) {
            throw new IllegalArgumentException("Webview expected to be of type SlideWebView. Found class type [" + webview.getClass().getName() + "]");
        }

        SlideWebView slideWebview = (SlideWebView) webview;

        boolean geoLocationTracking = AppConfig.instance().appPermissions.enableLocation;
        boolean isCached = AppConfig.instance().general.isCached;
        boolean isDefaultCache = AppConfig.instance().general.isDefaultCacheEnabled;
        boolean isDomStorage = AppConfig.instance().general.isDomStorage;
        WebSettings webSettings = slideWebview.getSettings();

        // isDefaultCacheEnabled takes priority over isCached; with neither set, the cache is
        // bypassed.
        if (isDefaultCache) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        else if (isCached) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        else {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        webSettings.setSaveFormData(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        //load custom user-agent
        String customUserAgent = " Canvas-Android";
        // The suffix is appended to the platform's default agent rather than replacing it.
        if (UString.stringExists(customUserAgent)) {
            webSettings.setUserAgentString(webSettings.getUserAgentString() + customUserAgent);
        }

        webSettings.setDatabaseEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(slideWebview, true);
        webSettings.setSavePassword(false);
        webSettings.setGeolocationEnabled(geoLocationTracking);
        webSettings.setJavaScriptEnabled(true); // must have for any web view. (well, most of them)
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(isDomStorage);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setDefaultTextEncodingName("utf-8");
        // This replaces the always-allow mode set earlier, so compatibility mode is the one in
        // effect.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        // The form-submit bridge is exposed to page scripts only when login connect is enabled.
        if (MLogin.instance().isConnectEnabled()) {
            slideWebview.addJavascriptInterface(new FormSubmitJsBridge(), "formSubmitSlideBridge");
        }

        // Each bridge becomes a global object in page JavaScript under the given name.
        slideWebview.addJavascriptInterface(new DOMGatheringBridge(act, slideWebview, parent.getUrlNavInterface(), fragment), "HtmlViewer");
        slideWebview.addJavascriptInterface(new NativeFunctionsJsBridge((BaseActivity) act, act), "nativeFunctions");
        slideWebview.addJavascriptInterface(new BlobDownloadInterface(act), "Android");

        // The parent's UrlNav may be null here; the client then fetches one lazily on navigation.
        slideWebview.setWebViewClient(new SlideWebviewClient(act, parent.getUrlNav(), parent.getUrlNavInterface(), fragment, openLinkInNewTab));

        slideWebview.setWebChromeClient(new SlideWebChromeClient(parent, fragment));
        slideWebview.setVerticalScrollListener(parent);
        slideWebview.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        slideWebview.setScrollbarFadingEnabled(false);
        slideWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The parent may return no downloader, in which case no download listener is set.
        FileDownloader fileDownloader = parent.getFileDownloader(slideWebview);
        if (fileDownloader != null) { slideWebview.setDownloadListener(fileDownloader); }
    }

    public static final void setupRightOnLaunch(final Context ctx) { }
}
