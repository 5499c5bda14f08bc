/*
 * Hosts a single web page in a webview fragment, with an optional splash screen, login modal and
 * welcome modal layered over it. When the activity is the task root and the network is up, startup
 * either shows the splash and waits for onCreateViewFragmentComplete, or fetches login headers
 * with OkHttp first; every path ends in init, which reads the intent extras and builds the
 * UrlNavigation. Page-finished callbacks run preloadingLogic, which closes the splash and shows
 * the login or welcome modal once per main-page load, guarded by isPreloadMainPage. Footer
 * listeners drive back, forward and share. A delayed handler hides the share overlay.
 */
package com.landaria.ui.activities;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.global.App;
import com.landaria.global.BaseHandler;
import com.landaria.helpers.HGeneralActions;
import com.landaria.helpers.HLibrariesWithPrivateData;
import com.landaria.helpers.LoadingIndicator;
import com.landaria.loginregister.HLoginState;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.MLogin;
import com.landaria.push.MainPageOpened;
import com.landaria.ui.fragments.FLinkWebview;
import com.landaria.ui.fragments.SplashscreenFragment;
import com.landaria.ui.fragments.bases.FTabBase;
import com.landaria.ui.fragments.interfaces.ICreateViewFragmentListener;
import com.landaria.ui.fragments.interfaces.ILinkCommunicator;
import com.landaria.ui.fragments.interfaces.IMainCommunicator;
import com.landaria.ui.fragments.interfaces.ISplashscreenCommunicator;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.utils.UDebug;
import com.landaria.utils.UNetwork;
import com.landaria.utils.UString;
import com.landaria.utils.UUrl;
import com.landaria.utils.UViews;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.SlideWebviewClient;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.UrlNavigation;
import com.landaria.webview.cookies.HCookies;
import com.landaria.webview.download.FileDownloader;
import com.landaria.webview.interfaces.ISlideWebView;
import com.landaria.welcome_screen.MWelcomeScreen;
import com.landaria.ws.utils.UPersistent;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as its own main, link and splash-screen communicator, so the webview and splash fragments
 * report progress, page events and share events back here.
 */
public class LinkActivity extends BaseActivity implements IMainCommunicator, ILinkCommunicator,
        ISplashscreenCommunicator,
        ICreateViewFragmentListener {

    // ------------------------------ CONSTANTS ------------------------------

    public static final String BUNDLE_URL = "url";
    /**
     * Intent extra keys: init reads the url, root label, preload flag and both share-inhibit
     * flags, and initWebViewFragment passes the whole extras bundle to the fragment as its
     * arguments.
     */
    public static final String BUNDLE_TYPE = "url_type";
    public static final String BUNDLE_ROOT_LABEL = "root_label";
    public static final String BUNDLE_NEED_TO_PRELOAD = "need_to_preload";
    public static final String BUNDLE_FORCE_INHIBIT_SHARE_ON_FIRST = "inhibit_share_on_first";
    public static final String BUNDLE_FORCE_INHIBIT_SHARE_ON_ALL = "inhibit_share_on_all";
    public static final String BUNDLE_FORCE_TOPBAR_SHOW = "topbar_force_show";
    private static final String TAG = UString.makeTag(LinkActivity.class);
    //so handler messages are unique
    private static final int MSG_COMMIT_FRAGMENT = BaseHandler.getMessageId();
    private static boolean isPageStillLoading;
    // ------------------------------ FIELDS ------------------------------

    private FLinkWebview webViewFragment;
    private SplashscreenFragment splashscreenFragment;
    private UrlNavigation mUrlNav;
    private String mInitialUrl;
    private String mInitialLabel;
    /**
     * When false, init calls preloadingLogic straight away and adds no fragment; when true, init
     * adds the webview fragment instead.
     */
    private Boolean isNeedToPreload = false;
    private boolean mInhibitShareIconOnFirstScreen = true;
    private boolean mInhibitShareIconOnAll = false;
    /**
     * Makes the one-time block in preloadingLogic run once per main-page load; onLoginStateChanged
     * resets it to false after a login so the next finished page runs it again.
     */
    private boolean isPreloadMainPage = false;
    private boolean isSpinnerShowed = false;
    private FileDownloader mFileDownloader;
    private FrameLayout frag_splashscreen_container;
    private View share_overlay;
    /**
     * Read from the intent extra "linkingUrl" in onCreate.
     */
    String linkingUrl = null;

    /**
     * Kept so onDestroy can cancel the pending request; onFailure skips canceled calls, so init is
     * not run for an activity that is gone.
     */
    private Call loginDataHeadersCall;

    // ------------------ INTERFACE ICreateViewFragmentListener ------------------

    @Override
    public void
    onCreateViewFragmentComplete() {
        // Reached in the wait-for-content case of onCreate, after the splash is shown. A root
        // activity with the plugin and a network fetches headers, and one without the plugin runs
        // init. A non-root activity already ran init in onCreate, so it does nothing here.
        if (isOnlyMainPageCase() && AppConfig.instance().general.isMlPluginAvailable && UNetwork.isNetworkAvailable(this)) {
            getLoginDataFromHeaders(this); // ASYNC NON-BLOCKING: fetches header and pumps UI thread instead of this one
        } else if (isOnlyMainPageCase() && !AppConfig.instance().general.isMlPluginAvailable) {
            init();
        } // else we'll init in the callback
    }

    // -------------------------- OVERRIDE METHODS --------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_links);
        this.frag_splashscreen_container = (FrameLayout) findViewById(R.id.a_link_splashscreen_frag_container);
        App.timings.addSplit("Splash screen is shown ");

        mFileDownloader = new FileDownloader(this);

        // This extra is stored here and read nowhere else in this class.
        linkingUrl = getIntent().getStringExtra("linkingUrl");

        // Only the task root with a network defers init. A non-root activity, or any activity
        // without a network, goes to the else branch and runs init immediately.
        if (isOnlyMainPageCase() && UNetwork.isNetworkAvailable(this)) {
            if (!AppConfig.instance().navigation.waitForContentToBeLoaded) {
                // With the plugin, init waits for the header callback; in the wait case
                // onCreateViewFragmentComplete makes the same choice.
                if (AppConfig.instance().general.isMlPluginAvailable)
                    getLoginDataFromHeaders(this); // ASYNC NON-BLOCKING: fetches header data and then calls init() so no blocking
                else
                    init(); // no need to wait for the content, so start straight away
            } else {
                // init is not called on this path; it is left to onCreateViewFragmentComplete.
                showSplashscreen();
                App.timings.addSplit("If it is is available - show welcome screen ");
            }
        } else {
            // avoids the UI locking up if we have no network
            init();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed only to be recreated, so
        // MainPageOpened is cleared only when the root activity really ends.
        if (isFinishing() && isOnlyMainPageCase())
            MainPageOpened.clear(getApplicationContext());
        if (loginDataHeadersCall != null) {
            loginDataHeadersCall.cancel(); // cancel everything if the activity is no longer running
        }
    }

    /**
     * MethodName: onBackPressed
     * Return: void
     * ClassName: LinkActivity
     * Description: Override base onBackPressed() method so that we perform a special action
     */
    @Override
    public void onBackPressed() {
        // The placeholder is hidden before the modals get the press, so it goes away even when a
        // modal consumes the back press.
        if (webViewFragment != null) {
            // make sure the page unavailable placeholder is hidden
            webViewFragment.hidePageUnavailable();
        }
        // give high priority to welcome screen modal first
        if (welcomeScreenModal != null && welcomeScreenModal.isShowing() && welcomeScreenModal.onBackPressed(this)) {
            return;
        }

        // give high priority to login modal first
        if (loginModal != null && loginModal.isShowing() && loginModal.onBackPress())
            return;

        // Webview history takes priority; the default back behaviour, which finishes the activity,
        // runs only when the page cannot go back.
        if (webViewFragment != null && webViewFragment.canGoBack()) {
            webViewFragment.goBack();
        } else
            super.onBackPressed();
    }

    /**
     * MethodName: finish
     * Return: void
     * ClassName: LinkActivity
     * Description: Override finish() method so that we can animate the transition only if
     * enableWebviewTransitionAnimation config flag is set to true.
     */
    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition must follow finish to apply to the exit transition; with the
        // flag off the system default animation is used.
        if (AppConfig.instance().navigation.enableWebviewTransitionAnimation)
            overridePendingTransition(R.anim.anim_still,
                    R.anim.anim_exit);
    }

    @Override
    public void onTabContentProgress(FTabBase destination, String url, ConfTabItem tab, int progressValue) {
        UDebug.log("onTabcontentProgress :: " + progressValue + " | " + url);

        // Splash progress only grows and only tracks the main page: with progress at 40, an update
        // of 30 is ignored, and an update of 60 for a URL whose path and query differ from
        // mainPageURL is ignored too.
        if (splashscreenFragment != null && splashscreenFragment.getProgress() < progressValue) {
            if (UUrl.urlsMatchOnPathAndQuery(url, AppConfig.instance().general.mainPageURL, true))
            {
                splashscreenFragment.setProgress(progressValue);
            }
        }
    }

    @Override
    public void bringToForeground() {
        // we don't care
    }

    @Override
    protected boolean supportsConfigurationSelectionScreenModal() {
        return false;
    }

    @Override
    protected boolean supportsLoginModal() {
        return true;
    }

    @Override
    protected boolean supportsWelcomeScreenModal() {
        return true;
    }

    @Override
    public boolean canDisplayProgressBar() {
        return true;
    }

    @Override
    public boolean canLoadSingleton() {
        return false;
    }

    @Override
    public void onProgressBarFinished() {

    }

    // --------------------- Interface IMainCommunicator ---------------------

    @Override
    public void onReceivedError(ISlideWebView view, int errorCode, String description, String url, Fragment origin) {
        // NOTE: intentionally left blank
    }

    // --------------------- Interface ILinkCommunicator ---------------------

    @Override
    public UrlNavigation getUrlNav() {
        return mUrlNav;
    }

    @Override
    public FileDownloader getFileDownloader(WebView webview) {
        return mFileDownloader.addWebView(webview);
    }

    @Override
    public boolean canLoadUrl(String url, TUrlNavigation type, Fragment origin) {
        // Returns false on every path. A URL the login modal claims stops here; otherwise the
        // config decides, from whether the URL is internal, whether to load it in this webview
        // through loadUrlInWebView.
        if (loginModal.handleCanLoadUrl(url, type, origin)) {
            return false;
        }

        boolean isInternal = UrlNavigation.isInternalUri(Uri.parse(url));
        if (AppConfig.instance().navigation.isOpenLinkInNewScreen(isInternal)) {
            loadUrlInWebView(url);
        }

        return false;
    }

    @Override
    public boolean loadingUrl(String url, TUrlNavigation type, Fragment origin) {

        // With no fragment yet, one is created from the intent extras rather than from this url;
        // an existing fragment is told to load the url. Always returns true.
        if (webViewFragment == null)
            initWebViewFragment();
        else
            webViewFragment.startUrlLoading(url);


        return true;
    }

    @Override
    public void onPageStartedLoading(ISlideWebView slideWebView, String url, Fragment origin) {

        if (loginModal != null) {
            loginModal.onPageStartedLoading(slideWebView, url, getUrlNav(), origin);
        }
    }

    @Override
    public void onPageFinishedLoading(ISlideWebView slideWebView, String url, Fragment origin) {
        App.timings.addSplit("url finished loading");
        // preloadingLogic runs first, so the splash is closed and the modals are chosen before the
        // login modal sees the finished page.
        preloadingLogic(url);
        loginModal.onPageFinishedLoading(slideWebView, url, getUrlNav(), origin);
    }

    @Override
    public void onPageCommitVisible(ISlideWebView slideWebView, String url, Fragment origin) {
        // The spinner is hidden as soon as the page becomes visible, not when it finishes loading.
        if (isSpinnerShowed) {
            LoadingIndicator.hideLoading(origin, true);
        }
    }

    private void preloadingLogic(String url) {
        // Runs only for the task root, only once until isPreloadMainPage is reset, and never for a
        // login-complete URL, so the splash stays up while the login redirect is still finishing.
        if (isOnlyMainPageCase() && !isPreloadMainPage && !MLogin.instance().isLoginCompleteUrl(url)) {

            // stop the display of the splash screen if page is done loading
            // but before it loads the login page
            if (splashscreenFragment != null) {
                splashscreenFragment.finishLoadingImmediately();
                releaseSplashscreen();
                App.timings.addSplit("close splash screen");
            }

            // Set before the modals are shown so that later page finishes skip this whole block.
            isPreloadMainPage = true;
            // for android we don't show login modal if not needed
            if (isOnlyMainPageCase() && AppConfig.instance().login.isEnabled && AppConfig.instance().login.showLoginOnStart && !HUser.instance().isLoggedIn()) {
                loginModal.showModal();
                App.timings.addSplit("show login if needed ");
            }

            // Private-data libraries are set up here only when the welcome modal is disabled;
            // otherwise they are left alone.
            if (MWelcomeScreen.instance().isModalEnabled(this)) {
                welcomeScreenModal.showModal();
                App.timings.addSplit("welcome screen if it is available ");
            } else {
                HLibrariesWithPrivateData.initLibraries(this);
                App.timings.addSplit("welcome screen If it is not available ");
            }
        }

        // Runs on every call, outside the one-time block and for non-root activities too.
        HLibrariesWithPrivateData.promptPushNotifications();
    }

    @Override
    public void onShareStarted(String url) {

        if (share_overlay != null) {
            // The overlay counts as an ongoing share (isShareUndergoing) until the runnable hides
            // it 3500 ms later, or until a failed share removes the runnable and hides the overlay
            // at once.
            share_overlay.setVisibility(View.VISIBLE);
            // schedule hiding the overlay after 3.5 seconds
            mShareOverlayHandler.postDelayed(mShareOverlayRunnable, 3500);
        }
    }

    @Override
    public void onShareFinished(boolean success) {
        // A successful share leaves the overlay visible until the scheduled runnable hides it.
        if (!success && mShareOverlayHandler != null) {
            mShareOverlayHandler.removeCallbacks(mShareOverlayRunnable);
            if (share_overlay != null) {
                share_overlay.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void pageUnavailablePlaceholderDisplayed(IUrlNavigation.AvailabilityStatus status) {

    }

    @Override
    public boolean isExternalBrowserUrlOpeningAllowed(String url) {
        // The page this activity was opened with is never handed to an external browser; any other
        // URL goes outside only when openExternalLinksInApp is false.
        if (UUrl.urlsMatchOnPathAndQuery(mInitialUrl, url)) {
            return false;
        }

        return !AppConfig.instance().navigation.openExternalLinksInApp;
    }

    @Override
    public String getHostOfLastInternalLink() {
        return null;
    }

    @Override
    public void onHTMLObtained(ISlideWebView slideWebView, String html, Fragment origin) {
        loginModal.onHTMLObtained(slideWebView, html, origin);
    }

    @Override
    public boolean isShareUndergoing() {

        // Derived only from the overlay's visibility, so no separate flag needs resetting.
        return share_overlay != null && share_overlay.getVisibility() == View.VISIBLE;
    }

    @Override
    public void sendToBackground() {
        // don't
    }

    @Override
    public View.OnClickListener getTopbarBackClickListener() {

        return mFooterBackClickListener;
    }

    @Override
    public View.OnClickListener getFooterBrowserBackClickListener() {
        return mFooterBrowserBackClickListener;
    }

    @Override
    public View.OnClickListener getFooterBrowserFwClickListener() {
        return mFooterBrowserFwClickListener;
    }

    @Override
    public View.OnClickListener getFooterShareClickListener() {

        return mFooterShareClickListener;
    }

    @Override
    public void onLoginStateChanged(boolean loggedIn) {

        // when this activity is not the task root, hand the result back to the caller
        if (!LinkActivity.this.isOnlyMainPageCase()) {
            LinkActivity.this.setResult(RESULT_OK);
            LinkActivity.this.finish();
        }

        if (webViewFragment == null)
            initWebViewFragment();

        // clear the webview cache
        WebView tempWebView = new WebView(this);
        tempWebView.clearCache(true);
        tempWebView.destroy();
        // After a login, a fresh splash covers the reload and isPreloadMainPage is reset so it
        // will be closed again. After a logout, the libraries are cleared and the login modal
        // opens on the configured login URL.
        if (loggedIn) {
            // release the current splash screen and show a fresh one
            releaseSplashscreen();
            showSplashscreen();
            loginModal.hideModal();
            isPreloadMainPage = false;
        } else {
            HLibrariesWithPrivateData.clearLibraries(this);
            // Show login screen when user logs out
            loginModal.showModal(0, AppConfig.instance().login.loginUrl);
        }
        // Both branches reload the main page; webViewFragment is non-null here because the lines
        // above create it when it is missing.
        webViewFragment.startUrlLoading(AppConfig.instance().general.mainPageURL);
    }

    // --------------------- Interface ISplashscreenCommunicator ---------------------

    @Override
    public void onSplashscreenFlowFinished() {

    }

    @Override
    public void onConfigurationSelected(String configurationId) {
        HGeneralActions.onConfigurationSelected(this, configurationId);
    }

    // -------------------------- PUBLIC METHODS --------------------------

    @Override
    public String getUrlForTabType(TabItemType tabType) {
        return null;
    }

    @Override
    public boolean isUrlInAnotherTab(String url) {
        return false;
    }

    @Override
    public void onMultiConfiguration(String configurationId) {

    }

    @Override
    public void onConfigSingletonSetupFinished(boolean success) {

    }

    @Override
    public void openUrlFromPushOrLinking(String url) {

    }

    @Override
    public boolean isLoginModalShowing() {
        return loginModal.isShowing();
    }

    @Override
    public void onPageChanged(String oldUrl, String newUrl) {
        // intentionally leave blank
    }

    @Override
    public void onToggleFullScreen(boolean requestedFullscreen) {

    }

    // -------------------------- PRIVATE METHODS --------------------------

    public boolean isOnlyMainPageCase() {
        // Being the task root is what counts as the main-page case across the class.
        return this.isTaskRoot();
    }

    private void init() {
        // When the persisted isLogin flag is set, the plugin identifier is overwritten with "-1"
        // before the extras are read.
        if (UPersistent.getBoolean(getApplicationContext(), "isLogin", false)) {
            HUser.instance().setMlPluginIdentifier(getApplicationContext(), "-1");
        }

        share_overlay = findViewById(R.id.share_overlay_content_view);

        mInitialUrl = getIntent().getStringExtra(BUNDLE_URL);
        mInitialLabel = getIntent().getStringExtra(BUNDLE_ROOT_LABEL);
        isNeedToPreload = getIntent().getBooleanExtra(BUNDLE_NEED_TO_PRELOAD, false);
        // Both share-inhibit flags default to false here, overwriting the field initializer of
        // true for the first screen.
        mInhibitShareIconOnFirstScreen = getIntent().getBooleanExtra(BUNDLE_FORCE_INHIBIT_SHARE_ON_FIRST, false);
        mInhibitShareIconOnAll = getIntent().getBooleanExtra(BUNDLE_FORCE_INHIBIT_SHARE_ON_ALL, false);

        // Built here, so getUrlNav returns null until init has run.
        mUrlNav = new UrlNavigation(this);

        // In the non-preload case the fragment is created later, by loadingUrl or
        // onLoginStateChanged, once they find webViewFragment null.
        if (!isNeedToPreload)
            preloadingLogic(mInitialUrl);
        else {
            initWebViewFragment();
        }
    }

    private void initWebViewFragment() {
        //Create the initial fragment to display that points to a URL and add it to the fragment manager

        webViewFragment = new FLinkWebview();
        webViewFragment.setArguments(getIntent().getExtras());

        // The commit is asynchronous, so the fragment is not attached when this method returns,
        // unlike the splash in showSplashscreen.
        getFragmentManager().beginTransaction().add(R.id.a_link_fragment_container, webViewFragment, TAG).commit();
    }

    private void showSplashscreen() {
        try {
            splashscreenFragment = new SplashscreenFragment();
            getFragmentManager().beginTransaction().replace(R.id.a_link_splashscreen_frag_container, splashscreenFragment).commit();
            // Runs the commit at once so the splash fragment is attached before its container is
            // made visible.
            getFragmentManager().executePendingTransactions();
            UViews.makeVisible(frag_splashscreen_container);
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
        }

    }

    private void releaseSplashscreen() {
        try {
            // The null check makes a second release a no-op, and clearing the field stops
            // onTabContentProgress and preloadingLogic from using a removed fragment.
            if (splashscreenFragment != null) {
                getFragmentManager().beginTransaction().remove(splashscreenFragment).commit();
                splashscreenFragment = null;
                UViews.makeGone(frag_splashscreen_container);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
        }

        // Runs even when there was no splash to remove.
        super.setStatusBarVisibility(true); // changing fragment leaves it invisible
    }

    /**
     * Function to get Login Data from the cookie and header of the app.
     *
     * @param context current activity
     */
    private void getLoginDataFromHeaders(final Context context) {

        // The read and connect timeouts share one constant, in seconds, so each phase can take
        // that long on its own.
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.readTimeout(SlideWebviewClient.LOGIN_DATA_HEADER_REQUEST_TIMEOUT, TimeUnit.SECONDS);
        client.connectTimeout(SlideWebviewClient.LOGIN_DATA_HEADER_REQUEST_TIMEOUT, TimeUnit.SECONDS);

        // A plain GET of the server root, with a custom User-Agent header; cookies go through the
        // HCookies cookie jar.
        Request request = new Request.Builder().url(AppConfig.instance().general.remoteServerRootURL).get()
                .header("User-Agent", " Canvas-Android").build();

        loginDataHeadersCall = client.cookieJar(new HCookies()).build().newCall(request);

        // enqueue returns at once and runs the callbacks on an OkHttp worker thread, so every UI
        // step is posted with runOnUiThread.
        loginDataHeadersCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    continueInitOnUiThread();
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, final Response response) {
                App.timings.addSplit("If it is available -  get login data headers, continue ");
                // only the status and headers are read
                response.close();

                // A non-2xx reply still continues startup, but leaves the plugin identifier
                // unchanged.
                if (!response.isSuccessful()) {
                    // no headers came in, failed to get the new login state,

                    continueInitOnUiThread();

                    return;
                }

                // A missing ml_username header gives null, which is passed on as the identifier.
                final String username = response.header("ml_username", null);
                HUser.instance().setMlPluginIdentifier(context.getApplicationContext(), username);

                // Posted before continueInitOnUiThread posts init, so the login state is set
                // before init runs on the main thread.
                LinkActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            // if user is logged in, set the login state straight away
                            if (HUser.instance().isLoggedIn()) {
                                SlideWebviewClient.setLastLoginState(true);
                                HLoginState.setLastKnownStateOfLogin(true);
                            }
                        }
                    }
                });

                continueInitOnUiThread();
            }

            // Both the failure and the success paths end here, so each header fetch that is not
            // canceled runs init exactly once.
            private void continueInitOnUiThread() {
                try {
                    LinkActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            synchronized (this) {
                                init();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * MethodName: loadUrlInWebView
     * Return: void
     * ClassName: LinkActivity
     * Description: logic for urls to be opened in webview
     *
     * @param url the url to open
     */
    protected void loadUrlInWebView(final String url) {
        // Modal mode 2 is used for a logout-complete URL, and modes 0 and 1 for login and other
        // connect URLs while the user is logged out; a URL is loaded normally only when no modal
        // takes it, or while the login modal is already showing.
        if (!isLoginModalShowing() && MLogin.instance().isLogoutCompleteUrl(url)) {
            loginModal.showModal(2, url);
        } else if (!isLoginModalShowing() && MLogin.instance().isConnectUrl(url) && !HUser.instance().isLoggedIn()) {
            // show the connect modal if the user isn't logged in yet
            loginModal.showModal(MLogin.instance().isLoginUrl(url) ? 0 : 1, url);
        } else {
            // load url in normal process
            webViewFragment.startUrlLoading(url);
        }
    }

    public FLinkWebview getWebViewFragment() {
        return webViewFragment;
    }

    @Override
    public void onWebViewStoppedScrolling() {
        // leave blank
    }

    @Override
    public void onWebViewVerticalScrolled(int scrollAmtY) {
        // leave blank
    }

    @Override
    public void onConfirmButtonClicked() {
        welcomeScreenModal.hideModal();
    }

    @Override
    public void onFullscreenToggled(boolean isFullscreen) {

        // leave blank
    }

    // -------------------------- INNER CLASSES --------------------------
    private enum TFragAnimations
    {
        ANIMATE_IN_ANIMATE_OUT, INSTANT_IN_INSTANT_OUT
    }

    private final View.OnClickListener mFooterBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When the login modal is showing, back only hides it and leaves the webview history
            // alone.
            if (loginModal.isShowing()) {

                loginModal.hideModal();
            } else {

                webViewFragment.hidePageUnavailable();
                WebBackForwardList history = webViewFragment.getWebBackForwardList();
                // See if we can find an internal url we can go back to.
                int i = history.getCurrentIndex() - 1;

                // Walks back from the entry before the current one, stopping before index 0, to
                // find the nearest internal URL that is not in the exception list. Index 0 itself
                // is never tested for being internal, so when nothing is found i ends at 0.
                for (; i > 0; i--) {
                    String url = history.getItemAtIndex(i).getUrl();
                    if (UrlNavigation.isInternalUri(Uri.parse(url))) {
                        if( !UUrl.isUrlInExceptionList(url) ) {
                            break;
                        }
                    }

                }

                // With current index 0 the loop is skipped and i is -1; the short-circuit on i < 0
                // stops getItemAtIndex(-1) from being called, and the activity finishes. If i ends
                // at 0, the activity finishes only when entry 0 is in the exception list.
                if (i < 0 || history.getCurrentIndex() == 0 || UUrl.isUrlInExceptionList(history.getItemAtIndex(i).getUrl())) {
                    // There is no URL in the back stack
                    LinkActivity.this.finish();
                } else {
                    //Snapback handling
                    int stepsBack = history.getCurrentIndex() - i;
                    webViewFragment.goBackOrForwardWebViewHistory(-stepsBack);

                }

            }
        }
    };

    /**
     * Listener used for the footers bar - share
     */
    private final View.OnClickListener mFooterShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The overlay is shown before the chooser opens; when no activity can take the send
            // intent, onShareFinished(false) hides it at once.
            String url = webViewFragment.getUrlForWebView();
            onShareStarted(url);
            try {
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null));
            } catch (ActivityNotFoundException e) {
                onShareFinished(false);
            }
        }
    };

    /**
     * Listener used for the browser back of the footers
     */
    private final View.OnClickListener mFooterBrowserBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same path as the hardware back key, including the modal checks.
            onBackPressed();
        }
    };

    /**
     * Listener used for the browser forward of the footers
     */
    private final View.OnClickListener mFooterBrowserFwClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Does nothing at the end of the history.
            if (webViewFragment.canGoForward()) {
                webViewFragment.goForward();
            }
        }
    };

    /**
     * Created during construction, so it posts to the thread that constructs the activity.
     */
    private final Handler mShareOverlayHandler = new Handler();

    private final Runnable mShareOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            // Guards against a null overlay, since init is what looks it up and the runnable may
            // run before init has.
            if (share_overlay != null) {
                share_overlay.setVisibility(View.GONE);
            }
        }
    };
}
