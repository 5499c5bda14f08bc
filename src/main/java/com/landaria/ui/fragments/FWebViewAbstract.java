/*
 * Hosts one tab's web page in a fragment and keeps the loading indicator, the topbar,
 * pull-to-refresh and the page-unavailable overlay in step with what the web view reports. init
 * wires the views found in the inflated layout, sets up the web view with this fragment as its
 * listener, and optionally loads the tab URL. Most web view callbacks are answered here first and
 * then passed on to activityListener, which makes the wider navigation decisions. A load starts in
 * onPageStartedLoading, which may show the indicator and starts a 100 ms poll of
 * document.readyState. The poll, onPageCommitVisible or onPageFinishedLoading stops that poll, and
 * onJsPageFinishDetected hides the indicator and re-evaluates the topbar. Login changes arrive
 * through the MLogin observer, registered only between onStart and onStop, and end in a reload.
 */
package com.landaria.ui.fragments;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.helpers.HActivityAction;
import com.landaria.helpers.HWebviewFileUpload;
import com.landaria.helpers.LoadingIndicator;
import com.landaria.helpers.TopbarHelper;
import com.landaria.loginregister.HLoginState;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.ILoginStateChanged;
import com.landaria.loginregister.MLogin;
import com.landaria.ui.activities.BaseActivity;
import com.landaria.ui.customviews.PageUnavailableOverlayView;
import com.landaria.ui.customviews.SwipeToRefreshView;
import com.landaria.ui.customviews.interfaces.SendEmailButtonListener;
import com.landaria.ui.fragments.bases.FTabBase;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.utils.UNetwork;
import com.landaria.utils.UString;
import com.landaria.utils.UUrl;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.SlideWebView;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.UrlNavigation;
import com.landaria.webview.WebviewSetup;
import com.landaria.webview.download.FileDownloader;
import com.landaria.webview.interfaces.ISlideWebView;
import com.landaria.webview.interfaces.ISlideWebViewVerticalScrollListener;
import com.landaria.webview.interfaces.IWebViewToParentComm;
import com.landaria.ws.utils.UFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Abstract base for web view tabs. Subclasses tune it through the protected flags:
 * openLinkInNewTab is read by setupWebView and the URL decisions, enableSwipeToRefresh by
 * setupPullToRefresh, and enableProgressBar by showProgressBar. The setup-time flags must
 * therefore be set before onViewCreated runs init.
 */
public abstract class FWebViewAbstract extends FTabBase implements
        ISlideWebViewVerticalScrollListener,
        SwipeRefreshLayout.OnRefreshListener,
        IWebViewToParentComm,
        IUrlNavigation,
        ILoginStateChanged,
        Observer,
        SendEmailButtonListener {

    private static final String TAG = UString.makeTag(FWebViewAbstract.class);
    /**
     * Milliseconds after which onRefresh forces the swipe spinner off, even if the page has not
     * finished.
     */
    private final int SWIPE_TO_REFRESH_DELAY_HIDE_MS = 2000;

    protected ISlideWebView web_view;
    private SwipeToRefreshView swipe_to_refresh;
    protected PageUnavailableOverlayView page_unavailable_overlay;
    /**
     * Set by onPageFinishedLoading. Until then canLoadUrl lets every URL load in place and
     * isExternalBrowserUrlOpeningAllowed refuses to open anything outside.
     */
    protected boolean atLeastOneSiteLoaded = false;

    /**
     * Set by shouldStartUrlLoadingOnInit so that init loads the tab URL once the views exist.
     * Before init web_view is null, and loadUrl would silently do nothing.
     */
    private boolean loadUrlOnInit = false;
    protected boolean openLinkInNewTab = false;
    protected boolean enableSwipeToRefresh = true;
    protected boolean enableProgressBar = true;
    /**
     * Set by onRefresh and not reset here. Once firstTimeFullyLoaded is also true, progress
     * reports stop being forwarded to the activity, and the swipe spinner stands in for them.
     */
    private boolean updateByPullToRefreshLoading = false;
    /**
     * Set when the chrome client reports its first full load. onRefresh only clears the cache and
     * reloads once this is true.
     */
    private boolean firstTimeFullyLoaded = false;
    /**
     * Becomes true when the configured main page URL finishes loading. Before that,
     * onPageStartedLoading shows no indicator for loads of the main page.
     */
    private boolean isMainPageLoaded = false;

    // Topbar
    protected Toolbar topbar;
    /**
     * Lets a subclass show the topbar even when navigation config disables it; hasTopbar and
     * overrideTopbarBackButton both read it.
     */
    protected boolean overrideTopbarShowing;

    private HWebviewFileUpload mFileUploadHelper;

    // Fullscreen
    private RelativeLayout fullscreen_container;

    /**
     * True from the poll's first "loading" reading until the finish handling runs. It makes the
     * indicator appear once per load and stops a leftover "complete" reading from counting as a
     * new finish.
     */
    private boolean mStartedLoading = false;

    /**
     * Stays null only when the no-argument constructor is used, which is why onResume, init and
     * showPageUnavailable check it.
     */
    private ConfTabItem mTabInfo;
    /**
     * Cleared by the first onPageCommitVisible. While it is set, showProgressBar returns true, so
     * the first load shows the indicator even when enableProgressBar is false.
     */
    private boolean firstTimeLoading = true;

    // Login State
    protected HLoginState loginStateHandler;

    /**
     * Handler created without a looper, so it is bound to the looper of the thread that constructs
     * the fragment; the ready-state poll reposts on it.
     */
    private Handler mProgressObtainHandler   = new Handler();

    public FWebViewAbstract() { }

    /**
     * The anchor goes into the base class field tabItemAnchor; a null tabInfo is replaced with a
     * validated default.
     */
    public FWebViewAbstract(TabItemType anchor, ConfTabItem tabInfo) {
        super();

        this.tabItemAnchor = anchor;

        this.mTabInfo = tabInfo;
        validateTabInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The upload helper consumes the result codes of chooser requests it started, and every
        // other code goes to super. The helper is created in init, so this relies on the view
        // having been created.
        if (mFileUploadHelper.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_content_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init(view);
        configureTopbar();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case HWebviewFileUpload.REQ_CODE_WEBVIEW_FILE_UPLOAD_WRITE_EXTERNAL_STORAGE: {
                // An empty grantResults array, as happens when the request is interrupted, is
                // treated as denied.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                mFileUploadHelper.onPermissionReturned(granted);
                break;
            }
            // The camera and audio codes both just reload the current page.
            case HWebviewFileUpload.REQ_CODE_WEBVIEW_CAMERA:
            case HWebviewFileUpload.REQ_CODE_WEBVIEW_AUDIO_RECORD: {
                reloadWebView();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Pairs with deleteObserver in onStop, so update only receives login changes while the
        // fragment is started and connect is enabled.
        if (MLogin.instance().isConnectEnabled())
            MLogin.instance().addObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the web view itself; this assumes onViewCreated has already assigned web_view.
        web_view.onResume();

        // Handle login state changed whenever
        if (loginStateHandler != null)
            loginStateHandler.handleStateChangeWithHUserIfNecessary(getActivity(), this);

        // Reload the current page when the tab asks for it
        if (mTabInfo != null && mTabInfo.reloadOnClick)
            web_view.loadUrl(web_view.getUrl());
    }

    public void onResumeWebView() {
        if (web_view != null)
            web_view.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        web_view.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (MLogin.instance().isConnectEnabled())
            MLogin.instance().deleteObserver(this);
    }

    @Override
    public void onDestroy() {
        // The poll must stop first, because its runnable reposts itself every 100 ms even after
        // web_view becomes null.
        stopCheckReadyStatus();
        if (web_view != null)
            web_view.destroy();

        // Clearing the reference lets getUrlForWebView, loadUrl, reloadWebView and the poll see
        // that the view is gone.
        web_view = null;


        super.onDestroy();
    }

    @Override
    public void onLoginStateChanged(boolean isLoggedIn) {
        // Any login change, in either direction, reloads the current URL so the page reflects the
        // new session.
        reloadWebView();
    }

    /*
     * Observer implementation
     */
    @Override
    public void update(Observable observable, Object data) {
        // Only Boolean notifications from MLogin are handled. The handler receives this fragment
        // as its callback, which can lead to onLoginStateChanged.
        if (observable instanceof MLogin && data instanceof Boolean
                && loginStateHandler != null) {
            loginStateHandler.handleStateChangeIfNecessary(getActivity(), (Boolean) data, this);
        }
    }

    @Override
    public String getUrlForWebView() {
        return web_view == null ? null : web_view.getUrl();
    }

    public String getUrlForTab() {
        return mTabInfo.url;
    }

    public boolean isTabPreload() {
        return mTabInfo.preload;
    }

    @Override
    public void shouldStartUrlLoadingOnInit() {
        this.loadUrlOnInit = true;
    }

    @Override
    public void startUrlLoading() {
        this.loadUrl(getUrlForTab());
    }

    @Override
    public boolean onBackPress() {
        // Back first leaves fullscreen video if it is showing, and only otherwise falls through to
        // the base class handling.
        if (this.web_view.exitFullScreen())
            return true;

        return super.onBackPress();
    }

    @Override
    public void onJsPageFinishDetected() {
        // Called from the poll callback, onPageCommitVisible and a delayed handler, so the work is
        // moved onto the UI thread and skipped once the fragment is detached.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopCheckReadyStatus();

                    LoadingIndicator.hideLoading(FWebViewAbstract.this, !web_view.canGoBack());
                    updateTopbar();
                }
            });
    }

    @Override
    public void onPageCommitVisible(ISlideWebView webview, String url, Fragment fragment) {

        // Content is now visible, so from here on showProgressBar depends on enableProgressBar
        // alone.
        firstTimeLoading = false;

        // Only acts if the poll saw "loading". It clears the flag and runs the finish handling as
        // soon as content paints, instead of waiting for readyState.
        if (mStartedLoading) {
            mStartedLoading = false;
            onJsPageFinishDetected();

            // When the content height is over 200, the finish handling runs again 3000 ms later,
            // which hides the indicator and re-evaluates the topbar a second time.
            if (webview.getContentHeight() > 200)
            {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mStartedLoading = false;
                        onJsPageFinishDetected();
                    }
                }, 3000);
            }
        }

        activityListener.onPageCommitVisible(webview, url, fragment);
    }

    @Override
    public void chromeClientFirstTimeFullyLoaded() {
        firstTimeFullyLoaded = true;
    }

    @Override
    public void onWebViewPageProgressChanged(int newProgress) {
        // After a pull-to-refresh that follows the first full load, progress is dropped and the
        // swipe spinner remains the only feedback.
        if (updateByPullToRefreshLoading && firstTimeFullyLoaded)
            return;

        // Progress is also dropped when no activity listens, or when an FLogin instance has lost
        // its web view.
        if (activityListener == null || (web_view == null && this instanceof FLogin))
            return;

        // The activity receives the tab's configured URL, not the page currently shown.
        activityListener.onTabContentProgress(this, mTabInfo.url, mTabInfo, newProgress);
    }


    /**
     *
     *
     * File / Media Chooser
     *
     *
     */
    @Override
    public HWebviewFileUpload getFileUploadHelper() {
        // Created in init, so this returns null before onViewCreated.
        return mFileUploadHelper;
    }


    /**
     *
     *
     * Fullscreen Handling
     *
     *
     */
    @Override
    public void onToggleFullScreen(boolean fullScreen) {
        if (activityListener != null)
            activityListener.onToggleFullScreen(fullScreen);
    }

    @Override
    public RelativeLayout getFullScreenLayout() {
        return fullscreen_container;
    }

    @Override
    public UrlNavigation getUrlNav() {
        // This and the following delegations assume activityListener has been set by the base
        // class.
        return activityListener.getUrlNav();
    }

    @Override
    public FileDownloader getFileDownloader(WebView webview) {
        return activityListener.getFileDownloader(webview);
    }

    @Override
    public void onFullscreenToggled(boolean fullscreen) {
        activityListener.onFullscreenToggled(fullscreen);
    }

    @Override
    public boolean onJsAlert(WebView webview, String url, String message, JsResult result) {
        // The JavaScript alert is shown as a native dialog with one OK button. result.cancel()
        // answers the page right away, so the script continues without waiting for the tap, and
        // returning true tells the web view the alert was handled.
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

        result.cancel();

        return true;
    }

    @Override
    public void onRefresh() {
        updateByPullToRefreshLoading = true;

        // When offline, a short fake loading flash of 250 to 549 ms is shown (nextInt excludes the
        // upper bound) and the spinner is stopped, with no reload.
        if (!UNetwork.isNetworkAvailable(getActivity())) {
            LoadingIndicator.showAndHideLoading(this, ThreadLocalRandom.current().nextInt(250, 550));

            swipe_to_refresh.setRefreshing(false);

            return;
        }

        // The gesture turns the spinner on by itself; this also covers refreshes started from the
        // page-unavailable overlay, which uses this fragment as its refresh listener.
        if (!swipe_to_refresh.isRefreshing())
            swipe_to_refresh.setRefreshing(true);

        // clearCache(true) also deletes disk files, so the reload goes to the network instead of
        // being served by the LOAD_CACHE_ELSE_NETWORK cache set in init.
        if (firstTimeFullyLoaded) {
            web_view.clearCache(true);

            String urlToLoad = web_view.getUrl();

            // If nothing has loaded yet, getUrl is null and the tab's configured URL is used
            // instead.
            if (urlToLoad == null)
                urlToLoad = mTabInfo.url;

            if (urlToLoad != null)
                loadUrl(urlToLoad);
        }

        // The overlay is hidden whether or not a reload was started above.
        page_unavailable_overlay.hide();

        // Make sure the refresh indicator eventually hides
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (swipe_to_refresh != null)
                    swipe_to_refresh.setRefreshing(false);
            }
        }, SWIPE_TO_REFRESH_DELAY_HIDE_MS);
    }

    @Override
    public void onWebViewScrolledVertically(int yCoord) {
        activityListener.onWebViewVerticalScrolled(yCoord);
    }

    @Override
    public void onWebViewStoppedScrolling() {
        activityListener.onWebViewStoppedScrolling();
    }

    @Override
    public void bringToForeground() {

    }

    /**
     *
     *
     * Url Navigation
     *
     *
     */
    @Override
    public IUrlNavigation getUrlNavInterface() {
        return this;
    }

    @Override
    public boolean canLoadUrl(String url, TUrlNavigation nav, Fragment fragment) {
        // In new-tab mode this fragment never loads a link in place.
        if (openLinkInNewTab)
            return false;

        // Until a first page finishes, every URL may load here, so the tab's own start page and
        // its redirects get through.
        if (!atLeastOneSiteLoaded)
            return true;

        // A URL matching the tab URL by path and query stays in this tab; any other URL is left to
        // the activity to decide.
        return UUrl.urlsMatchOnPathAndQuery(url, mTabInfo.url) ||
                activityListener.canLoadUrl(url, nav, fragment);
    }

    @Override
    public boolean loadingUrl(String url, TUrlNavigation nav, Fragment fragment) {
        // A navigation back to the tab's own URL returns false without showing the indicator or
        // asking the activity. Other URLs may show the indicator and are then decided by the
        // activity.
        if (!UUrl.urlsMatchOnPathAndQuery(url, mTabInfo.url)) {
            if (showProgressBar())
                LoadingIndicator.displayLoading(this,
                    !web_view.canGoBack() ||
                        (((AppConfig.instance().tab.getAllUrls().contains(web_view.getUrl()))) &&
                            AppConfig.instance().styling.isTopbarFixed &&
                        AppConfig.instance().navigation.isTopbarEnabled &&
                        !AppConfig.instance().styling.isTopbarFixed));
        } else {
            return false;
        }

        return activityListener.loadingUrl(url, nav, fragment);
    }

    @Override
    public void onPageStartedLoading(ISlideWebView webview, String url, Fragment fragment) {
        // Assumes the hosting activity is a BaseActivity; the check runs on every page start.
        if (getActivity() != null)
            ((BaseActivity) getActivity()).checkNetworkConnectivity();

        activityListener.onPageStartedLoading(webview, url, fragment);
        activityListener.onPageChanged(mTabInfo.url, url);

        // Show loading indicator
        if (UNetwork.isNetworkAvailable(getActivity()) && this.getView() != null && showProgressBar()
                && !swipe_to_refresh.isRefreshing()
                && ( // Don't show the loading placeholder when going back to default
                isMainPageLoaded ||
                        !UUrl.urlsMatchOnPathAndQuery(url, AppConfig.instance().general.mainPageURL)
                )) {

            LoadingIndicator.displayLoading(this,
                !web_view.canGoBack() ||
                    (((AppConfig.instance().tab.getAllUrls().contains(web_view.getUrl()))) &&
                        AppConfig.instance().styling.isTopbarFixed &&
                    AppConfig.instance().navigation.isTopbarEnabled &&
                    !AppConfig.instance().styling.isTopbarFixed));
        }

        // Watch the page for finished loading and progress
        startCheckReadyStatus();
    }

    @Override
    public void onPageFinishedLoading(ISlideWebView webview, String url, Fragment fragment) {
        System.out.println("PAGE FINISHED LOADING :: " + url);

        // This flag opens the in-place and external URL rules in canLoadUrl and
        // isExternalBrowserUrlOpeningAllowed.
        atLeastOneSiteLoaded = true;

        if (UUrl.urlsMatchOnPathAndQuery(url, AppConfig.instance().general.mainPageURL))
            isMainPageLoaded = true;

        // Stop watching for page ready
        stopCheckReadyStatus();

        activityListener.onPageFinishedLoading(webview, url, fragment);
    }

    @Override
    public void onReceivedError(ISlideWebView webview, int errorCode, String description, String failingUrl, Fragment fragment) {
        // A load error only hides the indicator; deciding whether to show the overlay happens in
        // pageUnavailablePlaceholderDisplayed.
        LoadingIndicator.hideLoading(this, true);
    }

    @Override
    public void pageUnavailablePlaceholderDisplayed(final AvailabilityStatus status) {
        System.out.println("FWebViewAbstract.pageUnavailablePlaceholderDisplayed");
        // The status can arrive off the UI thread, so the overlay is shown on it, unless the
        // fragment has left its activity.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPageUnavailable(status);
            }
        });
    }

    @Override
    public boolean isExternalBrowserUrlOpeningAllowed(String url) {
        // Nothing may open in an outside browser before the first page has finished, or while in
        // new-tab mode.
        if (!atLeastOneSiteLoaded || openLinkInNewTab)
            return false;

        return activityListener.isExternalBrowserUrlOpeningAllowed(url);
    }

    @Override
    public boolean isUrlInAnotherTab(String url) {
        // The tab's own URL is never treated as belonging to another tab, and in new-tab mode no
        // URL is.
        if (UUrl.urlsMatchOnPathAndQuery(url, mTabInfo.url) || openLinkInNewTab)
            return false;

        return activityListener.isUrlInAnotherTab(url);
    }

    @Override
    public void onHTMLObtained(ISlideWebView webview, String html, Fragment fragment) {
        activityListener.onHTMLObtained(webview, html, fragment);
    }

    @Override
    public void onShareStarted(String emailData) {
        activityListener.onShareStarted(emailData);
    }

    @Override
    public void onShareFinished(boolean withData) {
        activityListener.onShareFinished(withData);
    }

    @Override
    public boolean isShareUndergoing() {
        return activityListener.isShareUndergoing();
    }

    @Override
    public boolean isLoginModalShowing() {
        return activityListener.isLoginModalShowing();
    }

    @Override
    public void sendToBackground() {
        this.web_view.sendToBackground();
    }

    @Override
    public void onSendEmailButtonClicked() {
        HActivityAction.startSendEmail(getActivity());
    }

    private void injectProgressObtainBridge(ISlideWebView webview) {
    }

    private void checkReadyStatus() {
        injectProgressObtainBridge(web_view);

        if (web_view == null)
            return;

        // evaluateJavascript delivers its result JSON-encoded, so the value arrives as
        // "\"loading\"" and has its quotes stripped below to give loading.
        web_view.evaluateJavascript(
            "document.readyState",
            new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    s = s.replaceAll("\"", "");

                    // Only the first "loading" reading of a load marks the start and shows the
                    // indicator. Later readings of "loading" do nothing while the flag stays set.
                    if (!mStartedLoading && s.equals("loading")) {
                        mStartedLoading = true;

                        // Do not load placeholder when going backward on SPA
                        if (showProgressBar()) {

                            LoadingIndicator.displayLoading(
                                FWebViewAbstract.this,

                                !(
                                    web_view.canGoBack() &&
                                    ( ( (!AppConfig.instance().tab.getAllUrls().contains(web_view.getUrl())) ||
                                        !AppConfig.instance().styling.isTopbarFixed ||
                                        !AppConfig.instance().navigation.isTopbarEnabled ||
                                        AppConfig.instance().styling.isTopbarFixed))
                                )
                            );
                        }
                    }

                    // Example: readings of loading and then interactive run the finish handling at
                    // interactive. A "complete" reading counts only if "loading" was seen first. A
                    // page already complete is left to onPageFinishedLoading to stop the poll.
                    if (s.equals("interactive") ||
                        ( mStartedLoading && s.equals("complete")) )
                    {
                        mStartedLoading = false;
                        onJsPageFinishDetected();
                    }
            }
        });
    }

    protected void init(View view) {
        topbar = (Toolbar) view.findViewById(R.id.topbar);
        web_view = (ISlideWebView) view.findViewById(R.id.webview);

        ((SlideWebView) web_view).getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        swipe_to_refresh = (SwipeToRefreshView) view.findViewById(R.id.swipe_to_refresh_container);
        fullscreen_container = (RelativeLayout) view.findViewById(R.id.fullscreen);
        page_unavailable_overlay = (PageUnavailableOverlayView) view.findViewById(R.id.page_unavailable_overlay_content_view);

        // Needs getActivity, which is why this runs from onViewCreated.
        mFileUploadHelper = new HWebviewFileUpload(getActivity(), this);

        // loginStateHandler stays null when connect is disabled, and every caller checks for that.
        if (MLogin.instance().isConnectEnabled())
            loginStateHandler = new HLoginState(HUser.instance().isLoggedIn());

        page_unavailable_overlay.setRefreshListener(this);
        page_unavailable_overlay.setSendEmailButtonListener(this);

        // The web view is set up before any load, so this fragment's callbacks are in place for
        // the first page.
        setupWebView();
        setupPullToRefresh();

        if (mTabInfo != null) {
            if (loadUrlOnInit) {
                this.loadUrl(mTabInfo.url);
            }

            // A color that Color.parseColor cannot read is logged, and the web view keeps its
            // default background.
            if (UString.stringExists(mTabInfo.backgroundColor)) {
                try {
                    web_view.setBackgroundColor(Color.parseColor(mTabInfo.backgroundColor));
                } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Decides topbar visibility from config and the current URL. Example: with a non-fixed topbar
     * and the current page being one of the tab URLs, it hides. With a fixed topbar it shows and
     * is rendered. With no tab URLs at all, it hides when the bar is not fixed and there is no
     * back history.
     */
    protected void configureTopbar() {
        if (!hasTopbar()) {
            topbar.setVisibility(View.GONE);
            return;
        }

        ArrayList<String> allTabUrls = AppConfig.instance().tab.getAllUrls();
        if( allTabUrls.size() == 0 )
        {
            if( !AppConfig.instance().styling.isTopbarFixed && !web_view.canGoBack() )
            {
                topbar.setVisibility(View.GONE);
                return;
            }
        }
        else
        {
            boolean containsLastUrl = allTabUrls.contains( web_view.getUrl() );
            if( !AppConfig.instance().styling.isTopbarFixed &&
                ( allTabUrls.size() == 0 || containsLastUrl ) )
            {
                topbar.setVisibility( View.GONE );
                return;
            }
        }
        // A null URL, before anything loads, leaves the current visibility unchanged.
        if( web_view.getUrl() != null ) {
            if( web_view.getUrl().contains("canvas-api/notifications")){

            }else {
                topbar.setVisibility(View.VISIBLE);
            }
        }

        renderTopbar();
    }

    /**
     * Runs after each detected page finish.
     */
    protected void updateTopbar() {
        if (!hasTopbar())
            return;

        // Once a subclass has installed its own back action, all automatic topbar changes here are
        // skipped.
        if (!overrideTopbarBackButton) {
            configureTopbar();

            // The back arrow appears only on pages outside the tab URL list that have history. It
            // is tinted with the configured color, and tapping it goes back in the web view.
            if( hasBackButtonOnTopbar() &&
                ( !AppConfig.instance().tab.getAllUrls().contains(web_view.getUrl()) ) &&
                web_view.canGoBack() )
            {
                topbar.setVisibility(View.VISIBLE);

                Drawable upArrow = TopbarHelper.getDrawableFromAttribute((AppCompatActivity) getActivity(), R.attr.homeAsUpIndicator);
                upArrow.setColorFilter(Color.parseColor(AppConfig.instance().styling.topbarBackButtonColor), PorterDuff.Mode.SRC_ATOP);
                topbar.setNavigationIcon(upArrow);
                topbar.setNavigationOnClickListener((view) -> {
                    web_view.goBack();
                });
            }
            else
            {
                topbar.setNavigationIcon(null);
            }
        }
    }

    @Override
    public boolean hasBackButtonOnTopbar(){
        return true;
    }

    private boolean overrideTopbarBackButton = false;
    /**
     * Installs a custom back action instead of web view history. When overrideTopbarShowing is
     * set, the bar is also forced visible and restyled.
     */
    protected void overrideTopbarBackButton( View.OnClickListener onBackButtonClick ) {
        if (!hasTopbar() && !overrideTopbarShowing)
            return;

        overrideTopbarBackButton = true;

        if( overrideTopbarShowing )
        {
            topbar.setVisibility( View.VISIBLE );
            renderTopbar();
        }

        if( hasBackButtonOnTopbar() ) {
            Drawable upArrow = TopbarHelper.getDrawableFromAttribute((AppCompatActivity) getActivity(), R.attr.homeAsUpIndicator);
            upArrow.setColorFilter(Color.parseColor(AppConfig.instance().styling.topbarBackButtonColor), PorterDuff.Mode.SRC_ATOP);
            topbar.setNavigationIcon(upArrow);
            topbar.setNavigationOnClickListener(onBackButtonClick);
        }
        else
            topbar.setNavigationIcon(null);
    }

    private void renderTopbar() {
        // The banner is set only when a logo URL is configured; the background color is applied
        // either way.
        TopbarHelper.setBackgroundColor(this);

        if (!AppConfig.instance().styling.topbarLogoUrl.isEmpty())
            TopbarHelper.setBanner(this);
    }

    @Override
    public boolean hasTopbar() {
        // The topbar counts as present when config enables it or when a subclass forces it on.
        return (AppConfig.instance().navigation.isTopbarEnabled || overrideTopbarShowing);
    }

    /**
     * Example: offline with no cached mode, the unavailable overlay is shown, and the load is
     * still handed to the web view afterwards.
     */
    protected void loadUrl(String url) {
        if (getActivity() != null &&
                !AppConfig.instance().general.isCached &&
                !UNetwork.isNetworkAvailable(getActivity())) {
            showPageUnavailable(AvailabilityStatus.UNAVAILABLE_NO_CONNECTION);
        }

        if (UString.stringExists(url) && web_view != null)
            web_view.loadUrl(url);
    }

    /**
     * Unlike loadUrl, this skips the connectivity check and the overlay.
     */
    public void loadUrlInWebview(String url) {
        if (UString.stringExists(url) && web_view != null)
            web_view.loadUrl(url);
    }

    /**
     * Only the two-argument constructor calls this, and it fills a missing tab config with default
     * values.
     */
    protected void validateTabInfo() {
        if (mTabInfo == null) {
            mTabInfo = new ConfTabItem();
            mTabInfo.validateFields();
        }
    }

    protected void startCheckReadyStatus() {
        // The first check runs synchronously on the caller's thread; the runnable then schedules
        // itself again.
        mProgressObtainRunnable.run();
    }

    protected void stopCheckReadyStatus() {
        // Removes pending reposts. An answer from evaluateJavascript that is already on its way
        // can still arrive after this.
        mProgressObtainHandler.removeCallbacks(mProgressObtainRunnable);
    }

    protected void showPageUnavailable(AvailabilityStatus status) {
        LoadingIndicator.hideLoading(this, false);

        if (mTabInfo != null) {
            // The overlay gets the tab's URL and whether UrlNavigation treats that URL as
            // internal.
            page_unavailable_overlay.show(
                getActivity(),
                mTabInfo.url,
                status,
                UrlNavigation.isInternalUri(Uri.parse(mTabInfo.url)) ?
                    TUrlNavigation.INTERNAL :
                    TUrlNavigation.EXTERNAL
            );
        }
    }

    public void hidePageUnavailable() {
        page_unavailable_overlay.hide();
    }

    public void checkShouldReloadTab() {
        // Reloads the current page when the tab is tapped again, but only for tabs configured with
        // reloadOnClick.
        if (mTabInfo.reloadOnClick)
            reloadWebView();
    }

    @Override
    protected void reloadWebView() {
        if (web_view != null) {
            System.out.println("Refreshing page on login state changed :: " + web_view.getUrl());

            // Stopping first makes the reload replace any navigation still in progress rather than
            // run alongside it.
            String currUrl = web_view.getUrl();
            web_view.stopLoading();
            web_view.loadUrl(currUrl);
        }
    }

    // Polls the page ready state every 100 ms until stopped
    private Runnable mProgressObtainRunnable = new Runnable() {
        @Override
        public void run() {
            checkReadyStatus();
            mProgressObtainHandler.postDelayed(this, 100);
        }
    };

    private void setupWebView() {
        // The cache folder sits under UFile.getStorage. mkdir creates only this last level, and
        // its result is not checked.
        File webviewCacheDirectory = new File(UFile.getStorage(getActivity()) + File.separator + "webviewCache");
        if (!webviewCacheDirectory.exists()) webviewCacheDirectory.mkdir();

        // This fragment is passed twice, once for each listener role that WebviewSetup expects.
        new WebviewSetup().setupWebView(
                getActivity(), web_view,
                this,
                webviewCacheDirectory, this,
                openLinkInNewTab
        );
    }

    protected Boolean showProgressBar(){
        // Example: on the first load this is true even if enableProgressBar is false; after the
        // first commit it follows enableProgressBar.
        return firstTimeLoading || enableProgressBar;
    }

    private void setupPullToRefresh(){
        if (AppConfig.instance().navigation.androidPullToRefresh && enableSwipeToRefresh) {
            swipe_to_refresh.setEnabled(true);

            // The refresh layout asks whether the web page can still scroll up. Returning true
            // whenever scrollY is above 0 means the pull gesture only starts when the page is at
            // its top.
            swipe_to_refresh.setCanChildScrollUpCallback(new SwipeToRefreshView.CanChildScrollUpCallback() {
                @Override
                public boolean canSwipeRefreshChildScrollUp() {
                    if (web_view != null){
                        int scrollYCoord = web_view.getScrollY();
                        System.out.println("SCROLL Y :: " + scrollYCoord);
                        return scrollYCoord > 0;
                    }
                    return false;
                }
            });
            swipe_to_refresh.setOnRefreshListener(this);
        } else {
            swipe_to_refresh.setEnabled(false);
        }
    }
}
