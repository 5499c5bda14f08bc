/*
 * Turns web view page events into calls on a UrlNavigation, performance and analytics tracking,
 * status bar tinting and a background login-status check. Navigation and lifecycle callbacks pass
 * the view, listener and fragment to the UrlNavigation when one is set. The login check sends an
 * OkHttp request to the configured server root and stores the returned identifier header in HUser.
 * It then posts to the UI thread, which compares the login state with the stored one and notifies
 * the activity when it changes. The last login state and the in-flight flag are static, so every
 * client instance shares them.
 */
package com.landaria.webview;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landaria.config.entities.AppConfig;
import com.landaria.helpers.HAnalytics;
import com.landaria.helpers.HPerfomance;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.ILoginStateChanged;
import com.landaria.loginregister.MLogin;
import com.landaria.ui.activities.BaseActivity;
import com.landaria.ui.fragments.interfaces.IMainCommunicator;
import com.landaria.utils.UNetwork;
import com.landaria.utils.UString;
import com.landaria.utils.UUrl;
import com.landaria.webview.bridges.NativeFunctionsJsBridge;
import com.landaria.webview.cookies.HCookies;
import com.landaria.webview.interfaces.ISlideWebView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * SlideWebviewClient:
 * a class that handles web page lifecycle events.
 * this can also be treated as the main interceptor for navigation events.
 *
 * A couple of noteworthy implementations are -
 *
 * 1. shouldOverrideUrlLoading() -> hands the navigation over to the url navigation handler.
 *
 * 2. onPageStarted(), onPageFinished() & onPageCommitVisible()
 *    - onPageCommitVisible() triggers the login status check.
 */

public class SlideWebviewClient extends WebViewClient {
    /**
     * Cast in different places to Activity, IMainCommunicator and BaseActivity, so the context
     * passed in must satisfy all of them.
     */
    private Context mCtx;
    /**
     * May be null at construction; the navigation overrides fetch it lazily from the context.
     */
    private UrlNavigation mUrlNavigation;
    private IUrlNavigation mUrlNavigationListener;
    private ILoginStateChanged mLoginStateListener;
    private Fragment mFrag;
    public static final String HEADER_FIELD_ML_AVAILABLE = "ml_available";
    public static final String HEADER_FIELD_ML_IDENTIFIER = "ml_username";
    public static final String FAKE_ONE_SIGNAL_USER_ID = "-1";
    private static final String LOGIN_STATE_PREF = "login_state_prefs";
    private static final String LOGIN_STATE_BOOLEAN = "login_state";
    /**
     * Seconds, used for both the connect and the read timeout of the login check.
     */
    public static final Integer LOGIN_DATA_HEADER_REQUEST_TIMEOUT = 30;
    private boolean mOpenLinkInNewTab;
    /**
     * Static, so all clients share it. Each constructor reloads it from preferences, which
     * overwrites any value set earlier through setLastLoginState.
     */
    private static boolean lastLoginState = false;
    /**
     * Set before a check is enqueued and cleared in both the failure and response callbacks, so at
     * most one check is in flight at a time.
     */
    private static boolean isAuthStatusChecking = false;

    public SlideWebviewClient(Context ctx, UrlNavigation urlNav, IUrlNavigation urlInterface, Fragment frag, boolean openTabInNewPage) {
        mCtx = ctx;
        mUrlNavigation = urlNav;
        mUrlNavigationListener = urlInterface;
        mFrag = frag;
        // Throws ClassCastException unless the context is a BaseActivity.
        mLoginStateListener = (BaseActivity)ctx;
        lastLoginState = loadLastLoginState();
        mOpenLinkInNewTab = openTabInNewPage;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        // When no UrlNavigation can be found, returning false lets the web view load the url
        // itself.
        if (mUrlNavigation == null) {
            mUrlNavigation = ((IMainCommunicator)mCtx).getUrlNav();
            if (mUrlNavigation == null) {
                return false;
            }
        }

        HPerfomance.instance().startUrlTracking(url);

        // Only a navigation away from the login page, to a url with a different path or query,
        // starts a login check. The network and plugin flags must also be on.
        if (MLogin.instance().isLoginUrl(view.getUrl()) &&
                !UUrl.urlsMatchOnPathAndQuery(view.getUrl(), url) &&
                UNetwork.isNetworkAvailable(mCtx) && AppConfig.instance().general.isMlPluginAvailable) {
            getLoginDataFromHeaders(view);
        }

        return mUrlNavigation.shouldOverrideUrlLoading((ISlideWebView)view, url, mUrlNavigationListener, mFrag, mOpenLinkInNewTab);
    }

    /**
     * Unlike the override above, this overload passes useUrlLoad through and never starts a login
     * check.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url, boolean useUrlLoad) {
        if (mUrlNavigation == null) {
            mUrlNavigation = ((IMainCommunicator)mCtx).getUrlNav();
        }

        HPerfomance.instance().startUrlTracking(url);

        return mUrlNavigation.shouldOverrideUrlLoading((ISlideWebView)view, url, useUrlLoad, mUrlNavigationListener, mFrag, mOpenLinkInNewTab);
    }


    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
        // Tints the status bar before the base callback and tracking run, so the colour follows
        // the url that is starting.
        setStatusBarColor(url);
        super.onPageStarted(view, url, icon);
        HAnalytics.instance().trackPageOpen(url);
        HPerfomance.instance().startUrlTracking(url);

        if (mUrlNavigation != null) {
            mUrlNavigation.onPageStarted((ISlideWebView)view, url, mUrlNavigationListener, mFrag);
        }
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        // Ends the tracking that the navigation overrides and onPageStarted begin for the same
        // url.
        HPerfomance.instance().stopUrlTracking(url);

        if (mUrlNavigation != null) {
            mUrlNavigation.onPageFinished((ISlideWebView)view, url, mUrlNavigationListener, mFrag);
        }

        // webview load reporting.
        if (!AppConfig.instance().general.isWebviewLoadReportingDisabled) {
            NativeFunctionsJsBridge.postNativeFunctionsLoadedMessage(view);
        }
        super.onPageFinished(view, url);
    }


    @Override
    public void onPageCommitVisible(WebView view, String url) {
        // Runs on every visible commit; the in-flight flag drops repeats while a check is still
        // pending.
        if (UNetwork.isNetworkAvailable(mCtx) && AppConfig.instance().general.isMlPluginAvailable) {
            // check the auth status of the user.
            getLoginDataFromHeaders(view);
        }

        if (mUrlNavigation != null) {
            mUrlNavigation.onPageCommitVisible((ISlideWebView)view, url, mUrlNavigationListener, mFrag);
        }
        super.onPageCommitVisible(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String method = request.getMethod();

        // Only GET requests whose scheme starts with "http" (so https too) reach the base class.
        // All others return null, which leaves loading to the web view.
        if (method != null && method.equalsIgnoreCase("GET")) {
            Uri url = request.getUrl();

            if (url != null && url.getScheme().startsWith("http")) {
                return super.shouldInterceptRequest(view, request);
            }
        }

        return null;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String error, String failingUrl) {
        // pass the error back to the url navigation
        if (mUrlNavigation != null) {
            mUrlNavigation.onReceivedError((ISlideWebView)view, errorCode, error, failingUrl, mUrlNavigationListener, mFrag);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures are ignored; only main-frame errors reach the UrlNavigation.
        if (request.isForMainFrame())
            onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    /**
     * Picks the internal or external colour from the styling config by the url's origin. It
     * applies the colour only when the url matches the first tab's url on path and query, and that
     * tab defines no colour of its own. Example: the first tab url is loaded, its statusBarColor
     * is empty and the url is internal, so statusBarColor from styling is applied.
     */
    private void setStatusBarColor(String url) {
        if (mCtx instanceof Activity) {
            if (AppConfig.instance().tab.items != null && AppConfig.instance().tab.items.size() > 0) {
                int colorId;
                try {
                    colorId = UrlNavigationBase.isInternalUri(Uri.parse(url)) ? Color.parseColor(AppConfig.instance().styling.statusBarColor) : Color.parseColor(AppConfig.instance().styling.externalLinksStatusBarColor);
                } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                    return; // a color the configuration leaves empty or malformed keeps the current one
                }
                if (UUrl.urlsMatchOnPathAndQuery(AppConfig.instance().tab.items.get(0).url, url))
                {
                    if (!UString.stringExists(AppConfig.instance().tab.items.get(0).statusBarColor))
                    {
                        Activity activity = (Activity) mCtx;
                        Window window = activity.getWindow();
                        // Clearing translucency and asking the window to draw the bar background
                        // lets setStatusBarColor take effect.
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(colorId);
                    }
                }
            }
        }
    }

    private void getLoginDataFromHeaders(WebView view) {
        // to avoid duplicate requests (until the previous request finishes)
        if (isAuthStatusChecking) {
            return;
        }

        isAuthStatusChecking = true;
        // A new client is built for each check, with both timeouts set to
        // LOGIN_DATA_HEADER_REQUEST_TIMEOUT seconds.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .readTimeout(LOGIN_DATA_HEADER_REQUEST_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(LOGIN_DATA_HEADER_REQUEST_TIMEOUT, TimeUnit.SECONDS);

        // Send the app's user agent; the cookies are supplied by the cookie jar.
        Request req = new Request.Builder()
                .url(AppConfig.instance().general.remoteServerRootURL)
                .get()
                .header("User-Agent", " Canvas-Android")
                .build();

        // Cookies for the request come from HCookies, so the server sees the session of the web
        // view's user.
        OkHttpClient client = clientBuilder.cookieJar(new HCookies()).build();
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isAuthStatusChecking = false;
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Cleared before any early return, so a failed status still lets the next page
                // start a new check.
                isAuthStatusChecking = false;
                // only the status and headers are read
                response.close();

                if (!response.isSuccessful()) {
                    return;
                }

                // A missing header stores an empty identifier.
                String mlIdentifier = response.header(HEADER_FIELD_ML_IDENTIFIER, "");

                HUser.instance().setMlPluginIdentifier(view.getContext().getApplicationContext(), mlIdentifier);
                try {
                    // OkHttp callbacks run off the UI thread; posting to the view moves the state
                    // comparison and listener call onto it.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            SlideWebviewClient.this.onLoginStatusChecked();
                        }
                    });
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    // like this to ensure no two calls can be called at the same time.
    synchronized private void onLoginStatusChecked() {
        // Fire event only on logged out <-> logged in state change
        if (lastLoginState != HUser.instance().isLoggedIn()) {
            // Example: stored state false and HUser now logged in, so true is kept, saved and
            // reported. A later check that still finds the user logged in does nothing.
            lastLoginState = HUser.instance().isLoggedIn();
            saveLastLoginState(lastLoginState);
            mLoginStateListener.onLoginStateChanged(lastLoginState);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);

        // a url that belongs to another tab is not kept in this webview's history.
        if (mUrlNavigationListener.isUrlInAnotherTab(url)) {
            // Clearing the history and stopping the load keep a url that belongs to another tab
            // out of this view's back stack.
            view.clearHistory();
            view.stopLoading();
        }
    }

    /**
     * Changes only the in-memory value; preferences keep the old one until the next detected
     * change.
     */
    public static void setLastLoginState(boolean state) {
        lastLoginState = state;
    }

    public static boolean getLastLoginState() {
        return lastLoginState;
    }

    /**
     * apply() writes asynchronously; loadLastLoginState reads this key back with false as the
     * default.
     */
    private void saveLastLoginState(boolean lastLoginState) {
        SharedPreferences prefs = mCtx.getSharedPreferences(LOGIN_STATE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LOGIN_STATE_BOOLEAN, lastLoginState);
        editor.apply();
    }

    private boolean loadLastLoginState() {
        SharedPreferences prefs = mCtx.getSharedPreferences(LOGIN_STATE_PREF, Context.MODE_PRIVATE);
        return prefs.getBoolean(LOGIN_STATE_BOOLEAN, false);
    }
}
