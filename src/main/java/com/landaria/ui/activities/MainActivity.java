/*
 * Hosts the app's main screen: a tab bar whose slots hold web or alerts fragments, a splash screen
 * shown during startup, and the routing of links that arrive from pushes, app links, redirects and
 * webviews. Startup runs init, then onCreateViewFragmentComplete, then continueSplashScreenCreate,
 * which may first issue a header request, then continueInit, and ends in onInitialLoadingFinished,
 * which removes the splash and shows the login or welcome modals. A Checklist of tab URLs and icon
 * URLs feeds the splash progress bar while those items load. Tab fragments live in mTabContents,
 * indexed by TabItemType.position, apart from the linking tab, which is held in mLinkingContent.
 * The static isFirstPreloading flag, together with the login settings, decides whether tabs load
 * before login or wait behind a mandatory login screen.
 */
package com.landaria.ui.activities;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.onesignal.OneSignal;
import com.landaria.R;
import com.landaria.cache.HRemoteImageCache;
import com.landaria.caching.checklist.Checklist;
import com.landaria.caching.checklist.IChecklistListener;
import com.landaria.caching.checklist.TChecklistState;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.global.App;
import com.landaria.global.BaseHandler;
import com.landaria.helpers.HAnalytics;
import com.landaria.helpers.HGeneralActions;
import com.landaria.helpers.HLibrariesWithPrivateData;
import com.landaria.interfaces.ILinkType;
import com.landaria.loginregister.HLoginState;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.MLogin;
import com.landaria.preloading.FPreloadingWebview;
import com.landaria.push.MainPageOpened;
import com.landaria.redirect.IRedirect;
import com.landaria.redirect.TRedirect;
import com.landaria.redirect.TRedirectKey;
import com.landaria.tasks.LinkTypeCheckingTask;
import com.landaria.ui.fragments.FAlertsPushes;
import com.landaria.ui.fragments.FTabAlerts;
import com.landaria.ui.fragments.FTabWebview;
import com.landaria.ui.fragments.FWebViewAbstract;
import com.landaria.ui.fragments.SplashscreenFragment;
import com.landaria.ui.fragments.bases.FTabBase;
import com.landaria.ui.fragments.interfaces.ICreateViewFragmentListener;
import com.landaria.ui.fragments.interfaces.ILinkCommunicator;
import com.landaria.ui.fragments.interfaces.IMainCommunicator;
import com.landaria.ui.fragments.interfaces.ISplashscreenCommunicator;
import com.landaria.ui.tabbar.HTabs;
import com.landaria.ui.tabbar.ITabBarListener;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.utils.UDebug;
import com.landaria.utils.UMisc;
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
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Acts as the listener for the splash fragment, the tab bar, the web tabs, link-type checks,
 * redirects and the checklist, so most of its public methods are callbacks. Many of them
 * null-check mTabs because they can fire before continueInit has built the tabs.
 */
public class MainActivity extends BaseActivity implements ISplashscreenCommunicator,
        IMainCommunicator, ITabBarListener, IRedirect, ILinkCommunicator, ICreateViewFragmentListener,
        IChecklistListener, ILinkType {

    private static final String TAG = UString.makeTag(MainActivity.class);

    /**
     * Created lazily by setUpTabs, either from continueInit or from openUrlInNewScreen, whichever
     * runs first; it stays null until then.
     */
    private HTabs mTabs;

    /**
     * Makes the exit a two-step back press. The first back press that reaches the root shows a
     * toast, and any later one finishes the activity, because nothing in this class sets the flag
     * back to false.
     */
    private boolean exitMessageShowed = false;

    private FileDownloader mFileDownloader;

    /**
     * Request code for LinkActivity. onActivityResult re-applies the login state only for this
     * code and only when the result is RESULT_OK.
     */
    private static final int ACTIVITY_RESULT_LOGIN_CODE = 8989;

    /**
     * One slot per TabItemType.position, used by FIRST to FIFTH and ALERTS; LINKING has no slot. A
     * slot stays null until setTabContentForTabType fills it, so readers check for null or use
     * instanceof.
     */
    private final FTabBase[] mTabContents = new FTabBase[5];

    /**
     * Content of the LINKING tab, created as an FTabWebview by setTabContentForTabType;
     * openLinkInLinkingTab and onTabSelected cast it to FTabWebview.
     */
    private FTabBase mLinkingContent;

    /**
     * Keeps onInitialLoadingFinished, which can run more than once, from opening the login modal a
     * second time.
     */
    private boolean isLoginShowed = false;

    private View share_overlay;

    /**
     * Used together with mShareOverlayRunnable to hide the share overlay 3500 ms after
     * onShareStarted; onShareFinished removes the pending hide when the share fails.
     */
    private Handler mShareOverlayHandler = new Handler();

    private static final int MSG_COMMIT_FRAGMENT = BaseHandler.getMessageId();

    private Runnable mShareOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            if (share_overlay != null)
                share_overlay.setVisibility(View.GONE);
        }
    };

    /**
     * Returned as the top bar back listener. A top bar back tap closes the login modal instead of
     * navigating.
     */
    private View.OnClickListener mFooterBrowserBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loginModal.hideModal();
        }
    };

    /**
     * Hooks read by the base activity. This screen hosts the welcome and login modals but not the
     * configuration selection modal.
     */
    @Override
    protected boolean supportsWelcomeScreenModal() {
        return true;
    }

    @Override
    protected boolean supportsLoginModal() {
        return true;
    }

    @Override
    protected boolean supportsConfigurationSelectionScreenModal() {
        return false;
    }

    /**
     * A non-null value means startup is still showing the splash. continueReleaseSplashscreen sets
     * it to null, and onHtmlPage uses it to decide whether startup must be finished early.
     */
    private SplashscreenFragment mFragSplashscreen;

    private FrameLayout frag_container;

    /**
     * Static, so it keeps its value across activity instances in the same process. While it is
     * true and login is required on start without a back button, only the login URL is preloaded
     * and the other tabs wait. Login paths set it to false.
     */
    private static boolean isFirstPreloading = true;

    /**
     * Holds the startup items (tab URLs, icon URLs) and their progress, whose totals drive the
     * splash progress bar. Set to null in onDestroy and replaced after a login, so callbacks check
     * it for null.
     */
    private Checklist mChecklist;

    private UrlNavigation mUrlNav;

    /**
     * Kept so onDestroy can cancel the header request; onFailure skips its continuation for a
     * cancelled call.
     */
    private Call loginDataHeadersCall;

    /**
     * Strong references to Picasso icon targets. Picasso holds targets only weakly, so without
     * this list a target could be garbage-collected before its download callback runs.
     */
    private ArrayList<Target> mTargets;

    private final int REMOTE_DOWNLOAD_SUCCESS_SET_FLAG_MS = 3000;

    /**
     * init looks up views by id, so it has to run after setContentView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_main);
        init();
    }

    /**
     * On every resume the tab bar is brought back fully into view and told that its content
     * changed, in case a scroll left it hidden; then the rater dialog is offered.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mTabs != null) {
            mTabs.fullyShowTabBarOnScroll(false);

            mTabs.contentViewChanged(true);
        }
        super.showRaterDialogIfPossible();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * MainPageOpened is cleared only when the activity is really finishing, not when it is
     * recreated. Cancelling the header call makes its failure callback skip continueInit.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing())
            MainPageOpened.clear(getApplicationContext());

        if(loginDataHeadersCall != null) {
            loginDataHeadersCall.cancel();
        }

        mChecklist = null;
        if (mTargets != null) {
            mTargets.clear();
            mTargets = null;
        }
    }

    /**
     * getIntent() keeps returning the launching intent because setIntent is not called here. The
     * new intent is acted on at once, while onInitialLoadingFinished and onHtmlPage still read the
     * original extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Notification intents with no url open the alerts tab once mTabs exists.
        if (intent.hasExtra("fromNotification")) {
            if (intent.hasExtra("url")) {
                openUrlFromPushOrLinking(intent.getStringExtra("url"));
            } else if (mTabs != null) {
                mTabs.jumpToAlertsTab();
            }
        } else if (intent.hasExtra("app_link_url")) {
            openUrlFromPushOrLinking(intent.getStringExtra("app_link_url"));
        }
    }

    /**
     * Back handling runs in a fixed order, and the first handler that consumes the press wins:
     * welcome modal, login modal, the current tab's content, the tab bar, a jump back to the first
     * tab, and finally the two-step exit.
     */
    @Override
    public void onBackPressed() {
        if (welcomeScreenModal.isShowing()) {
            if (welcomeScreenModal.onBackPressed(this)) {
                return;
            }
        }

        // A login modal can be dismissed by back only when login is not required on start;
        // otherwise the modal gets its own back handling next.
        if (loginModal.isShowing() && !AppConfig.instance().login.showLoginOnStart) {
            loginModal.hideModal();
            return;
        }

        if (loginModal.onBackPress()) {
            return;
        }

        FTabBase fcurrentTabContent = null;
        // LINKING content lives outside the array because LINKING has no position slot. Before
        // the tabs exist there is no content to ask.
        boolean isForLinking = mTabs != null && mTabs.getCurrentSelectedTab() == TabItemType.LINKING;
        if (isForLinking) {
            fcurrentTabContent = mLinkingContent;
        } else if (mTabs != null) {
            fcurrentTabContent = mTabContents[mTabs.getCurrentSelectedTab().position];
        }

        if (fcurrentTabContent != null) {
            if (fcurrentTabContent.onBackPress()) {
                return;
            }
        }

        // From any tab other than FIRST, back returns to the first tab before the exit toast is
        // considered.
        if (mTabs != null) {
            if (mTabs.onBackPress()) {
                return;
            } else if (mTabs.getCurrentSelectedTab() != TabItemType.FIRST) {
                mTabs.jumpToFirstTab();
                return;
            }
        }

        if (exitMessageShowed) {
            super.onBackPressed();
        } else {
            exitMessageShowed = true;
            // Show message
            Toast.makeText(this, R.string.please_tap_back, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callable before tabs exist; in that case the NullPointerException from the null mTabs is
     * caught and printed.
     */
    public void navigateToFirstTab() {
        try {
            mTabs.jumpToFirstTab();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only records a timing split. Removing the splash is driven by onProgressBarFinished and
     * continueInit instead.
     */
    @Override
    public void onChecklistCompleted() {
        App.timings.addSplit("network If is available ");
    }

    @Override
    public UrlNavigation getUrlNav() {
        return mUrlNav;
    }

    @Override
    public boolean canLoadSingleton() {
        return false;
    }

    @Override
    public boolean canDisplayProgressBar() {
        return true;
    }

    @Override
    public void setStatusBarColorForTab(String color) {
        setStatusBarColor(color);

        super.setStatusBarVisibility(true);
    }

    /**
     * This screen supplies no footer browser or share handlers; only the top bar back listener is
     * provided.
     */
    @Override
    public View.OnClickListener getFooterBrowserBackClickListener() {
        return null;
    }

    @Override
    public View.OnClickListener getFooterBrowserFwClickListener() {
        return null;
    }

    @Override
    public View.OnClickListener getFooterShareClickListener() {
        return null;
    }

    @Override
    public View.OnClickListener getTopbarBackClickListener() {
        return mFooterBrowserBackClickListener;
    }

    @Override
    public void bringToForeground() {
    }

    @Override
    public void sendToBackground() {
    }

    /**
     * The activity is passed as both listener arguments, so tab events come back to the
     * ITabBarListener methods below.
     */
    private void setUpTabs() {
        mTabs = new HTabs(this, this);
        mTabs.setupTabs(this);
    }

    /**
     * Decides how a URL that leaves the current page is opened. Login-related URLs open the login
     * modal, and every other URL goes to LinkTypeCheckingTask, which runs on the thread pool with
     * this activity as its listener.
     */
    private void openUrlInNewScreen(String url, TUrlNavigation type) {
        if (mTabs == null) {
            setUpTabs(); // To avoid NPE
        }

        // Read only for the analytics log line and may be null. A failure while building the log
        // is caught so routing continues.
        FTabBase fCurrentTab = mTabContents[mTabs.getCurrentSelectedTab().position];
        try {
            StringBuilder s = new StringBuilder();
            for (FTabBase f : mTabContents) {
                s.append(f).append(" ");
            }
            HAnalytics.instance().safeLog("openUrlInNewScreen :: fCurrentTab = [" + fCurrentTab + "] tabs = [" + s + "] type = [" + type + "] url = [" + url + "]");
        } catch (Exception e) {
            e.printStackTrace(); // Analytics
        }

        // A logout-complete URL opens the login modal in mode 2 at that URL.
        if(MLogin.instance().isLogoutCompleteUrl(url)) {
            loginModal.showModal(2, url);
            return;
        }

        // Modal mode for connect URLs: a connect URL that is also the login URL opens mode 0, and
        // any other connect URL opens mode 1.
        if(MLogin.instance().isConnectUrl(url)) {
            boolean registerType = true;
            if(MLogin.instance().isLoginUrl(url)) {
                registerType = false;
            }
            loginModal.showModal(registerType ? 1 : 0, url);
            return;
        }

        new LinkTypeCheckingTask(url, type, getApplicationContext(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens an HTML link in LinkActivity, marked for preloading. CLEAR_TOP with SINGLE_TOP reuses
     * a LinkActivity already on top of the stack instead of stacking another one.
     */
    @Override
    public void onHtmlPage(String url, TUrlNavigation type) {
        String rootLabel;
        // Without tabs, getCurSelectedTabLabel throws, and the label falls back to "root_label".
        try {
            rootLabel = mTabs.getCurSelectedTabLabel();
        } catch (Exception e) {
            e.printStackTrace(); // Analytics
            rootLabel = "root_label";
        }

        Intent intent = new Intent(getApplicationContext(), LinkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("url", url);
        intent.putExtra("url_type", type);
        intent.putExtra("need_to_preload", true);
        intent.putExtra("root_label", rootLabel);

        String appLinkUrl = getIntent().getStringExtra("app_link_url");
        // The top bar is forced on when the app was started from a notification, or from a
        // non-empty app link while the navigation config enables the top bar for app links.
        intent.putExtra("topbar_force_show", (appLinkUrl != null && !appLinkUrl.isEmpty() && AppConfig.instance().navigation.isTopbarEnabledForAppLinks) || getIntent().hasExtra("fromNotification"));

        startActivityForResult(intent, ACTIVITY_RESULT_LOGIN_CODE);

        if (AppConfig.instance().navigation.enableWebviewTransitionAnimation) {
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_still);
        }

        // If the splash is still up, startup is finished now, because LinkActivity covers this
        // screen and nothing else would remove the splash.
        if (mFragSplashscreen != null) {
            onInitialLoadingFinished();
        }
    }

    @Override
    public void onFilePage(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        mFileDownloader.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength);
    }

    /**
     * Prefers switching to a tab that already shows the URL, then the linking tab.
     */
    @Override
    public void openUrlFromPushOrLinking(String url) {
        if (isUrlInAnotherTab(url)) {
            return;
        }
        if (openLinkInLinkingTab(url)) {
            return;
        }

        UrlNavigation.isInternalUri(Uri.parse(url));
        openUrlInNewScreen(url, TUrlNavigation.INTERNAL);
    }

    /**
     * Fullscreen reported by content reaches the tab bar unconditionally. onToggleFullScreen below
     * passes it on only when the tab menu is enabled in the config.
     */
    @Override
    public void onFullscreenToggled(boolean fullscreen) {
        if (mTabs != null) {
            mTabs.onFullscreenToggled(fullscreen);
        }
    }

    @Override
    public void onToggleFullScreen(boolean fullscreen) {
        if (mTabs != null && AppConfig.instance().tab.showTabMenu) {
            mTabs.onFullscreenToggled(fullscreen);
        }
    }

    @Override
    public void onConfirmButtonClicked() {
        welcomeScreenModal.hideModal();
    }

    /**
     * Callback for a fragment's finished view creation; startup continues from here.
     */
    @Override
    public void onCreateViewFragmentComplete() {
        continueSplashScreenCreate();
    }

    @Override
    public void onMultiConfiguration(String configName) {
    }

    @Override
    public void onConfigurationSelected(String configName) {
        HGeneralActions.onConfigurationSelected(this, configName);
    }

    @Override
    public void onConfigSingletonSetupFinished(boolean canLoadConfig) {
    }

    @Override
    public void onPageCommitVisible(ISlideWebView view, String url, Fragment fragment) {

    }

    @Override
    public void pageUnavailablePlaceholderDisplayed(IUrlNavigation.AvailabilityStatus availabilityStatus) {

    }

    /**
     * The splash progress bar reaching its end is one of the paths that finishes startup.
     */
    @Override
    public void onProgressBarFinished() {
        onInitialLoadingFinished();
    }

    /**
     * Web content scrolling drives showing and hiding the tab bar.
     */
    @Override
    public void onWebViewVerticalScrolled(int delta) {
        if (mTabs != null) {
            mTabs.onWebViewVerticalScrolled(delta);
        }
    }

    @Override
    public void onWebViewStoppedScrolling() {
        if (mTabs != null) {
            mTabs.onWebViewStoppedScrolling();
        }
    }

    /**
     * The login modal watches every page load in the tabs, so it can react to login pages.
     */
    @Override
    public void onPageStartedLoading(ISlideWebView view, String url, Fragment fragment) {
        loginModal.onPageStartedLoading(view, url, getUrlNav(), fragment);
    }

    @Override
    public void onPageFinishedLoading(ISlideWebView view, String url, Fragment fragment) {
        loginModal.onPageFinishedLoading(view, url, getUrlNav(), fragment);
    }

    @Override
    public void onReceivedError(ISlideWebView view, int errorCode, String description, String failingUrl, Fragment fragment) {
    }

    /**
     * The URL navigator, the downloader and the checklist have to exist before the splash is
     * shown, since later startup steps and webview callbacks use them.
     */
    private void init() {
        share_overlay = findViewById(R.id.share_overlay_content_view);
        frag_container = findViewById(R.id.splashscreen_frag_container);

        mUrlNav = new UrlNavigation(this);
        mFileDownloader = new FileDownloader(this);
        mChecklist = new Checklist();
        mChecklist.setListener(this);

        showSplashscreen();
        App.timings.addSplit("splash screen is shown ");
    }

    /**
     * When the plugin flag is on and the network is up, continueInit is deferred until the header
     * request answers or fails; otherwise it runs at once.
     */
    private void continueSplashScreenCreate() {
        if(AppConfig.instance().general.isMlPluginAvailable && UNetwork.isNetworkAvailable(MainActivity.this)) {
            // request the remote root to read the login data from its headers
            getLoginDataFromHeaders(MainActivity.this);
        }
        else {
            App.timings.addSplit("remote login method. If is not available ");
            continueInit();
        }
    }

    /**
     * Sends a GET to the remote server root, with a fixed user agent and an HCookies cookie jar,
     * and reads only the response headers. Both timeouts use
     * SlideWebviewClient.LOGIN_DATA_HEADER_REQUEST_TIMEOUT in seconds. OkHttp runs the callbacks
     * on a background thread, so each continuation is posted to the UI thread.
     */
    private void getLoginDataFromHeaders(final Context context) {


        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.readTimeout(SlideWebviewClient.LOGIN_DATA_HEADER_REQUEST_TIMEOUT, TimeUnit.SECONDS);
        builder.connectTimeout(SlideWebviewClient.LOGIN_DATA_HEADER_REQUEST_TIMEOUT, TimeUnit.SECONDS);

        Request request = new Request.Builder()
                .url(AppConfig.instance().general.remoteServerRootURL)
                .get()
                .header("User-Agent", " Canvas-Android")
                .build();

        HCookies cookies = new HCookies();

        loginDataHeadersCall = builder.cookieJar(cookies)
                .build()
                .newCall(request);

        loginDataHeadersCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancel from onDestroy lands here; startup is then not continued, because the
                // activity is going away.
                if(!call.isCanceled()) {
                    continueInitOnUiThread();
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                App.timings.addSplit("remote login method. If is available ");
                // only the status and headers are read
                response.close();
                // A non-2xx response just continues startup with no user data from headers.
                if(!response.isSuccessful()) {
                    continueInitOnUiThread();
                }
                else {
                    // The "ml_username" header is passed on as read, null when it is missing.
                    String headerUsername = response.header("ml_username", null);

                    HUser.instance().setMlPluginIdentifier(context.getApplicationContext(), headerUsername);

                    // Posted before continueInitOnUiThread from the same thread, so the UI queue
                    // runs it first. That way isFirstPreloading is already false when continueInit
                    // builds the checklist, and a logged-in user is not held at the login-only
                    // preload.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (this) {
                                if (HUser.instance().isLoggedIn()) {
                                    SlideWebviewClient.setLastLoginState(true);
                                    HLoginState.setLastKnownStateOfLogin(true);
                                    isFirstPreloading = false;
                                }
                            }
                        }
                    });

                    continueInitOnUiThread();
                }
            }

            // Shared by all three outcomes, so continueInit always runs on the UI thread, except
            // for a cancelled call.
            private void continueInitOnUiThread() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (this) {
                                continueInit();
                            }
                        }
                    });
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * A persisted "isLogin" flag counts as a known login: the login-only preload is skipped and
     * the plugin identifier is set to "-1". The checklist is filled before the tabs are created,
     * and the checklist size then decides whether startup ends now or waits for the progress bar.
     */
    private void continueInit() {
        final Context context = getApplicationContext();
        boolean isLogin = UPersistent.getBoolean(context, "isLogin", false);
        if (isLogin) {
            isFirstPreloading = false;

            HUser.instance().setMlPluginIdentifier(getApplicationContext(), "-1");
        }

        // Offline, nothing is added to the checklist and the splash is told to finish loading
        // immediately.
        if (UNetwork.isNetworkAvailable(this)) {
            setupChecklist();
        } else {
            mFragSplashscreen.finishLoadingImmediately();
            App.timings.addSplit("network If is not available ");
        }


        if (mTabs == null) {
            setUpTabs();
            App.timings.addSplit("setUpTabs ");
        }

        ArrayList<ConfTabItem> tabItems = AppConfig.instance().tab.items;
        boolean needToContinueChecks = true;
        // A single alerts tab has no web content to wait for, which counts the same as having no
        // tabs.
        if(tabItems.size() == 1 && ConfTabItem.JsonTabItemType.ALERTS.isType(tabItems.get(0).tabType)) {
            needToContinueChecks = false;
        }

        // Startup finishes here when there is nothing to wait for: no tabs, a lone alerts tab, no
        // checklist or an empty one, or a config that does not wait for content. For example, two
        // web tabs with URLs and waitForContentToBeLoaded on leave this method waiting for
        // onProgressBarFinished.
        if (tabItems.size() == 0 || !needToContinueChecks) {
            onInitialLoadingFinished();
        } else if (mChecklist == null || mChecklist.getCount() == 0 ||
                !AppConfig.instance().navigation.waitForContentToBeLoaded) {
            onInitialLoadingFinished();
        }
    }

    /**
     * Can run more than once (from continueInit, onProgressBarFinished, onHtmlPage and the login
     * path). Releasing the splash does nothing once it is gone, and isLoginShowed keeps the login
     * modal from opening twice.
     */
    private void onInitialLoadingFinished() {
        Log.d(TAG, "Finished initial setup");

        App.timings.addSplit("finish loading tabs that need to be preloaded ");

        continueReleaseSplashscreen();
        App.timings.addSplit("close splash screen ");

        // Locally stored login flag, read from the "login_state_prefs" preferences; missing means
        // false.
        boolean isLoggedInLocally = getSharedPreferences("login_state_prefs", Context.MODE_PRIVATE).getBoolean("login_state",false);

        boolean shouldShowLogin = MLogin.instance().isModalEnabled() && !HUser.instance().isLoggedIn();
        // The login modal opens when login is needed and either no URL came with the launch or the
        // user is not logged in locally. A launch with a URL and a local login skips it.
        if (shouldShowLogin && (!getIntent().hasExtra("url") || !isLoggedInLocally) && !isLoginShowed) {
            isLoginShowed = true;
            loginModal.showModal();

            App.timings.addSplit("show login if needed ");
        }

        // The welcome modal takes precedence. Libraries holding private data are started here only
        // when no welcome modal is shown.
        if (MWelcomeScreen.instance().isModalEnabled(this)) {
            welcomeScreenModal.showModal();

            App.timings.addSplit("welcome screen if it is available ");
        } else {
            HLibrariesWithPrivateData.initLibraries(this);
        }

        if (mTabs != null) {
            mTabs.contentViewChanged();
            mTabs.onInitialLoadingFinished();
        }

        boolean hasOpenedAppByTappingNotification = getIntent().hasExtra("fromNotification");

        // A notification launch is acted on only when login is not forced on start, or the user is
        // already logged in; otherwise it waits behind the login modal.
        if (hasOpenedAppByTappingNotification) {
            if(!AppConfig.instance().login.isEnabled || !AppConfig.instance().login.showLoginOnStart || HUser.instance().isLoggedIn()) {
                // Pass the URL from notification
                if (getIntent().hasExtra("url")) {
                    final String url = getIntent().getStringExtra("url");
                    openUrlFromPushOrLinking(url);
                } else {
                    // Jump to the push notifications tab
                    mTabs.jumpToAlertsTab();
                }
            }
        }

        // Runs after the splash is gone, so tabs that were not preloaded start loading only once
        // the user can see the app.
        loadTabsWhichWereNotLoadedPreviously();

        if(shouldCheckLogin()) {
            MLogin.instance().checkLoginStateIfNotAlreadyChecking();
        }

        HLibrariesWithPrivateData.promptPushNotifications();
    }

    /**
     * Starts loading the tabs (after the first one) that were not preloaded.
     */
    private void loadTabsWhichWereNotLoadedPreviously() {
        // Mirrors the condition in addWebsitesToChecklist: on a first run with mandatory login and
        // no back button, nothing loads behind the login screen. The loop starts at 1 because slot
        // 0, the first tab, is always set to load on init in setTabContentForTabType.
        if (!(isFirstPreloading && !AppConfig.instance().login.showConnectScreenBackBtn && AppConfig.instance().login.isEnabled && AppConfig.instance().login.showLoginOnStart)) {
            for (int i = 1; i < mTabContents.length; i++) {
                if (mTabContents[i] instanceof FTabWebview) {
                    FTabWebview tabWebview = (FTabWebview) mTabContents[i];
                    if (!tabWebview.isTabPreload()) {
                        // loading webview of tabs which weren't loaded previously
                        tabWebview.startUrlLoading();
                    }
                }
            }
        }
    }

    /**
     * executePendingTransactions attaches the fragment synchronously before its container becomes
     * visible. A RuntimeException is logged and leaves the splash unshown.
     */
    private void showSplashscreen() {
        try {
            mFragSplashscreen = new SplashscreenFragment();
            getFragmentManager().beginTransaction().replace(R.id.splashscreen_frag_container, mFragSplashscreen).commit();
            getFragmentManager().executePendingTransactions();
            UViews.makeVisible(frag_container);
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Committing after the state has been saved throws IllegalStateException. In that case
     * mFragSplashscreen keeps its value, so a later call can try again.
     */
    private void continueReleaseSplashscreen() {
        if (mFragSplashscreen != null) {
            try {
                mFragSplashscreen.finishLoadingImmediately();
                getFragmentManager().beginTransaction().remove(mFragSplashscreen).commit();
                mFragSplashscreen = null;
                UViews.makeGone(frag_container);
            } catch (IllegalStateException e) {
                Log.e(TAG, Objects.requireNonNull(e.getMessage()));
            }
        }
    }

    /**
     * Tab URLs are registered before icons, and both are added before continueInit compares the
     * checklist size against zero.
     */
    private void setupChecklist() {
        addWebsitesToChecklist();
        cacheTabBarIcons();
    }

    /**
     * Each non-empty icon URL becomes a checklist item, and its download or cache hit marks it
     * done.
     */
    private void cacheTabBarIcons() {
        ArrayList<ConfTabItem> confTabItems = AppConfig.instance().tab.items;
        if (confTabItems.size() > 0) {
            for (ConfTabItem confTabItem : confTabItems) {
                if (confTabItem != null) {
                    if (UString.stringExists(confTabItem.iconURL)) {
                        mChecklist.set(confTabItem.iconURL);
                        downloadAndCachedTabIcon(confTabItem.iconURL);
                    }
                }
            }
        }
    }

    /**
     * Registers a "Preloading" item, then hands the checklist and the splash to
     * FPreloadingWebview, which inflates the preloading view stub.
     */
    private void preloadTabs() {
        mChecklist.set("Preloading");
        FPreloadingWebview.initialSetup(getFragmentManager(), (ViewStub) findViewById(R.id.preloading_viewstub), mChecklist, mFragSplashscreen);
    }

    /**
     * Chooses which tab URLs the splash waits for. On a first run with mandatory login only the
     * login URL is added. A lone alerts tab or an empty tab list adds nothing.
     */
    private void addWebsitesToChecklist() {
        if(isFirstPreloading && !AppConfig.instance().login.showConnectScreenBackBtn && AppConfig.instance().login.isEnabled && AppConfig.instance().login.showLoginOnStart) {
            mChecklist.set(AppConfig.instance().login.loginUrl);
        }
        else {
            ArrayList<ConfTabItem> tabItems = AppConfig.instance().tab.items;
            boolean addPreloadTabs = true;
            if (tabItems.size() == 0) {
                addPreloadTabs = false;
            } else if (tabItems.size() == 1) {
                if (ConfTabItem.JsonTabItemType.ALERTS.isType(tabItems.get(0).tabType)) {
                    addPreloadTabs = false;
                }
            }


            if (!addPreloadTabs) {
                return;
            }


            // The first item in the list, whatever its type, is the one counted as first, and it
            // is added even without the preload flag. For example, items [alerts, web
            // preload=false, web preload=true] add only the third item's URL, because the alerts
            // item used up "first".
            boolean first = true;
            for (ConfTabItem tabItem : tabItems) {
                if (tabItem != null) {
                    if (!ConfTabItem.JsonTabItemType.ALERTS.isType(tabItem.tabType)) {
                        if (UString.stringExists(tabItem.url)) {
                            if (tabItem.preload || first) {
                                mChecklist.set(tabItem.url);
                            }
                        }
                    }
                }

                first = false;
            }
        }
    }

    /**
     * The MD5 of the icon URL names the cached file. A cached icon is marked DONE_SUCCESS at 100
     * right away; otherwise it is downloaded, and the result marks it DONE_SUCCESS or DONE_FAIL at
     * 100. Splash progress is updated only while both the checklist and the splash exist.
     */
    private void downloadAndCachedTabIcon(final String iconURL) {
        if (UString.stringExists(iconURL)) {
            String webpageHash = UMisc.md5(iconURL);
            File iconFile = HRemoteImageCache.getIconFilePath(this, webpageHash);
            if (mChecklist != null) {
                mChecklist.set(iconURL);
            }
            if ((iconFile == null) || (!iconFile.exists())) {
                final Target target = HRemoteImageCache.downloadAndCachedIcon(this, iconURL, iconFile, new HRemoteImageCache.IRemoteImageCacheListener() {
                    @Override
                    public void onFinished(Target target, File iconFile, String finalURL, boolean isSuccess) {
                        // The target is released first so the list does not keep finished
                        // downloads.
                        releaseTargetReference(target);

                        if (mChecklist != null && mFragSplashscreen != null) {
                            mFragSplashscreen.setProgress(mChecklist.set(iconURL, isSuccess ? TChecklistState.DONE_SUCCESS : TChecklistState.DONE_FAIL, 100));
                        }
                    }
                });
                keepTargetReference(target);
            } else {
                if (mChecklist != null && mFragSplashscreen != null) {
                    mFragSplashscreen.setProgress(mChecklist.set(iconURL, TChecklistState.DONE_SUCCESS, 100));
                    Log.d(TAG, "Icon already cached :: " + iconURL);
                }
            }
        }
    }

    /**
     * Null targets are ignored, and the list is created on first use.
     */
    private void keepTargetReference(final Target target) {
        Log.d(TAG, "Target added :: " + target);
        if (target != null) {
            if (mTargets == null) {
                mTargets = new ArrayList<Target>();
            }
            mTargets.add(target);
        }
    }

    private void releaseTargetReference(final Target target) {
        Log.d(TAG, "Target removed :: " + target);
        if (target != null && mTargets != null) {
            mTargets.remove(target);
        }
    }

    /**
     * True for the same cases continueInit and addWebsitesToChecklist test: no tabs, or a single
     * alerts tab.
     */
    private boolean soloPageExists() {
        ArrayList<ConfTabItem> tabItems = AppConfig.instance().tab.items;
        return tabItems.size() == 0 || (tabItems.size() == 1 && ConfTabItem.JsonTabItemType.ALERTS.isType(tabItems.get(0).tabType));
    }

    /**
     * Every webview registers with the single shared downloader created in init.
     */
    @Override
    public FileDownloader getFileDownloader(WebView webView) {
        return mFileDownloader.addWebView(webView);
    }

    /**
     * Login URLs never switch tabs, so they reach the login handling. For other URLs, a true
     * result from switchToTabWithUrl means the tab bar has already switched to the matching tab.
     */
    @Override
    public boolean isUrlInAnotherTab(String url) {
        if (url != null && !url.isEmpty()) {
            if (MLogin.instance().isLoginUrl(url)) return false;

            if(mTabs != null && mTabs.switchToTabWithUrl(url)) {
                return true;
            }
        }
        return false;
    }

    public boolean openLinkInLinkingTab(String url) {
        // mTabContents is a fixed five-slot array, so this test holds whenever the method runs.
        // mTabs must already exist, and mLinkingContent must be set, for the jump and the load to
        // work.
        if (mTabContents != null && mTabContents.length > 0) {
            mTabs.jumpToLinkingTab();

            ((FTabWebview) mLinkingContent).loadUrlInWebview(url);
            return true;
        }
        return false;
    }

    /**
     * fromSelectedTab is used as the tab now being shown. Every content hears about the change,
     * web tabs that drifted from their own URL are reloaded, and the shown tab reloads unless its
     * webview already matches it.
     */
    @Override
    public void onTabSelected(TabItemType fromSelectedTab) {
        if(mTabContents != null && mTabContents.length > 0) {
            FTabBase fCurrentTab;
            if(fromSelectedTab == TabItemType.LINKING) {
                fCurrentTab = mLinkingContent;
            }
            else {
                fCurrentTab = mTabContents[fromSelectedTab.position];
            }

            for (FTabBase f : mTabContents) {
                if (f != null) {
                    f.onNewTabContentSelected(fCurrentTab);
                }
            }

            // Selecting the linking tab blanks its webview with about:blank.
            if (fromSelectedTab == TabItemType.LINKING) {
                if(mLinkingContent != null) {
                    ((FTabWebview)mLinkingContent).loadUrlInWebview("about:blank");
                }
            }

            // Each web tab whose webview has moved away from its tab URL is reloaded once and
            // flagged. The flag is cleared when that tab's URL matches the shown tab's URL, so
            // later selections can trigger a reload again.
            if (fCurrentTab instanceof FWebViewAbstract) {
                for (FTabBase f : mTabContents) {
                    if (f != null && f.getUrlForWebView() != null) {
                        FWebViewAbstract fWebviewToCheck = (FWebViewAbstract) f;
                        String currentURLForTab = fWebviewToCheck.getUrlForTab();
                        String currentURLForWV = fWebviewToCheck.getUrlForWebView();

                        if (!f.isTabReloadedStatus()) {
                            if (!UUrl.urlsMatchOnPathAndQuery(currentURLForTab, currentURLForWV)) {
                                fWebviewToCheck.startUrlLoading();
                                f.setTabReloadedStatus(true);
                            }
                        }
                        if (f.isTabReloadedStatus()) {
                            if (UUrl.urlsMatchOnPathAndQuery(currentURLForTab, ((FWebViewAbstract) fCurrentTab).getUrlForTab())) {
                                f.setTabReloadedStatus(false);
                            }
                        }
                    }
                }

                FWebViewAbstract fCurrentTabWebview = (FWebViewAbstract) fCurrentTab;

                fCurrentTabWebview.checkShouldReloadTab();

                String currentTabUrl = fCurrentTabWebview.getUrlForTab();

                boolean isInternal = fromSelectedTab == TabItemType.LINKING || UrlNavigation.isInternalUri(Uri.parse(currentTabUrl));

                // Load the tab if its webview is empty or shows another page
                String url = fCurrentTabWebview.getUrlForWebView();
                // The shown tab reloads when its webview is empty, or when links of this kind do
                // not open in a new screen. With a URL pattern configured, any webview URL that
                // matches the pattern counts as the tab's page. Without a pattern, path and query
                // are compared: tab /news?p=1 with webview /news?p=1 stays, and webview /about
                // reloads.
                if (url == null || !AppConfig.instance().navigation.isOpenLinkInNewScreen(isInternal)) {
                    Pattern tabUrlPattern;
                    if (fromSelectedTab == TabItemType.LINKING) {
                        // The linking tab has no config item, so an empty pattern sends it to the
                        // path-and-query comparison.
                        tabUrlPattern = Pattern.compile("");
                    } else {
                        tabUrlPattern = AppConfig.instance().tab.items.get(fromSelectedTab.position).urlRegexPattern;
                    }
                    if (!tabUrlPattern.pattern().isEmpty()) {
                        if (url == null || !tabUrlPattern.matcher(url).matches()) {
                            fCurrentTabWebview.startUrlLoading();
                        }
                    } else {
                        // Check relative URLs comparison
                        if (url == null || !UUrl.urlsMatchOnPathAndQuery(url, currentTabUrl)) {
                            fCurrentTabWebview.startUrlLoading();
                        }
                    }
                }
            }
        }

        // Only an alerts tab without an alerts URL shows native pushes; for it, OneSignal
        // notifications are cleared and the push list fragment, if attached, is refreshed.
        if (fromSelectedTab.equals(TabItemType.ALERTS)) {
            // clear the notifications and refresh the push list
            if (AppConfig.instance().tab.items.get(TabItemType.ALERTS.position).tabAlertsUrl.isEmpty()) {
                OneSignal.clearOneSignalNotifications();
                if (getFragmentManager().findFragmentByTag("FAlertsPushes") != null) {
                    ((FAlertsPushes) getFragmentManager().findFragmentByTag("FAlertsPushes")).refreshPushList();
                }
            }
        }
    }

    /**
     * Returns an empty string before the tabs exist.
     */
    @Override
    public String getUrlForTabType(TabItemType fromType) {
        if (mTabs != null) {
            return mTabs.getUrlForTabType(fromType);
        }
        return "";
    }

    /**
     * Turns webview progress into splash progress. If the tab has a URL pattern and the loaded URL
     * matches it, progress is stored under the tab's configured URL, which is the checklist key,
     * even when the loaded URL differs. Otherwise progress counts only when the loaded URL is
     * itself a checklist key.
     */
    @Override
    public void onTabContentProgress(FTabBase tab, String url, ConfTabItem tabItem, int progress) {
        UDebug.log("onTabcontentProgress :: " + progress + " | " + url);
        if (mChecklist != null && mFragSplashscreen != null && UString.stringExists(url)) {
            if (!tabItem.urlRegexPattern.pattern().isEmpty() && tabItem.urlRegexPattern.matcher(url).matches()) {
                mFragSplashscreen.setProgress(mChecklist.set(tabItem.url, TChecklistState.PROCESSING, progress));
            } else if (mChecklist.contains(url)) {
                mFragSplashscreen.setProgress(mChecklist.set(url, TChecklistState.PROCESSING, progress));
            }
        }
    }

    /**
     * Called back for each tab type with its config. Numbered tabs and LINKING get an FTabWebview,
     * and ALERTS gets an FTabAlerts. The fragment is stored in its slot before the commit, so the
     * slot is set even when the commit fails.
     */
    @Override
    public void setTabContentForTabType(TabItemType toType, ConfTabItem tabItem, boolean startPreload) {
        if (toType != null) {
            FTabBase fragment = null;
            switch (toType) {
                case FIRST:
                case SECOND:
                case THIRD:
                case FOURTH:
                case FIFTH:
                case LINKING:
                    fragment = new FTabWebview(toType, tabItem);
                    break;
                case ALERTS:
                    fragment = new FTabAlerts(toType);
                    break;
            }
            if (fragment != null) {
                // Numbered tabs load on init when they are marked preload or are FIRST, except on
                // a first run with mandatory login. Alerts and linking tabs never load on init
                // through this rule.
                boolean shouldPreload = true;
                if(isFirstPreloading && !AppConfig.instance().login.showConnectScreenBackBtn && AppConfig.instance().login.isEnabled && AppConfig.instance().login.showLoginOnStart) {
                    shouldPreload = false;
                }

                if (!(!shouldPreload || toType == TabItemType.ALERTS || toType == TabItemType.LINKING) && (tabItem.preload || TabItemType.FIRST == toType)) {
                    fragment.shouldStartUrlLoadingOnInit();
                }

                boolean isLoggedInLocally = getSharedPreferences("login_state_prefs", Context.MODE_PRIVATE).getBoolean("login_state",false);

                // load the tab when launched with a url and logged in locally
                if(getIntent().hasExtra("url") && isLoggedInLocally) {
                    fragment.shouldStartUrlLoadingOnInit();
                }

                if(toType == TabItemType.LINKING) {
                    mLinkingContent = fragment;
                }
                else {
                    // ALERTS has its own position in the array; only LINKING is kept outside it.
                    mTabContents[toType.position] = fragment;
                }
                try {
                    getFragmentManager().beginTransaction().replace(toType.tabContentFrameLayoutId, fragment).commit();
                } catch (IllegalStateException e) {
                    Log.e(TAG,"Probably Activity has been destroyed :: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Tab bar movement is forwarded only to the shown content, so it can adjust its layout.
     */
    @Override
    public void onTabBarStateChanged(int toIndex, int fromIndex, int diff, int height, boolean animate) {
        TabItemType currentTabType = mTabs.getCurrentSelectedTab();
        if(currentTabType == TabItemType.LINKING ) {
            mLinkingContent.onTabBarStateChanged(toIndex, fromIndex, diff, height, animate);
        }
        else {
            mTabContents[currentTabType.position].onTabBarStateChanged(toIndex, fromIndex, diff, height, animate);
        }
    }

    /**
     * Only the first alerts tab in the array gets a bottom margin equal to the bar height, and
     * only once its view exists. A height of zero leaves margins unchanged.
     */
    @Override
    public void onTabBarHeightChanged(int toHeight) {
        if (toHeight > 0) {
            for (int i = 0; i < mTabContents.length; i++) {
                if (mTabContents[i] instanceof FTabAlerts) {
                    FTabAlerts fragmentTab = (FTabAlerts) mTabContents[i];
                    if (fragmentTab.getView() != null) {
                        fragmentTab.setContentBottomMargin(toHeight);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Every path returns false; the paths differ only in their side effects. The login modal may
     * consume the URL, and otherwise a URL the config sends to a new screen goes through
     * openUrlInNewScreen.
     */
    @Override
    public boolean canLoadUrl(String url, TUrlNavigation navigation, Fragment fragment) {

        if (loginModal.handleCanLoadUrl(url, navigation, fragment)) {
            return false;
        }

        boolean isInternal = UrlNavigation.isInternalUri(Uri.parse(url));
        if (AppConfig.instance().navigation.isOpenLinkInNewScreen(isInternal)) {
            openUrlInNewScreen(url, navigation);
            return false;
        }

        return false;
    }

    @Override
    public boolean loadingUrl(String url, TUrlNavigation navigation, Fragment fragment) {
        return false;
    }

    /**
     * Acts only when the page being left is the current tab's own URL. The tab state then follows
     * whether the new page still matches that tab URL.
     */
    @Override
    public void onPageChanged(String fromUrl, String toUrl) {
        if (mTabs != null && mTabs.isInitialized()) {
            //1. check tab with url
            String urlTab = getUrlForTabType(mTabs.getCurrentSelectedTab());
            if (UUrl.urlsMatchOnPathAndQuery(urlTab, fromUrl)) {
                //2. if same
                //3. if tab url has not match changeState
                mTabs.changeTabState(UUrl.urlsMatchOnPathAndQuery(urlTab, toUrl, true), fromUrl);
            }
        }
    }

    /**
     * External browser opening is never allowed from the linking tab. Elsewhere it is allowed only
     * when the config does not keep external links in the app.
     */
    @Override
    public boolean isExternalBrowserUrlOpeningAllowed(String url) {

        if(mTabs != null) {
            TabItemType selectedTab = mTabs.getCurrentSelectedTab();
            if (selectedTab == TabItemType.LINKING) {
                return false;
            }
        }

        final boolean openLinksInApp = AppConfig.instance().navigation.openExternalLinksInApp;
        return !openLinksInApp;
    }

    @Override
    public void onSplashscreenFlowFinished() {

    }

    @Override
    public String getHostOfLastInternalLink() {
        return null;
    }

    @Override
    public void onHTMLObtained(ISlideWebView view, String html, Fragment fragment) {
        loginModal.onHTMLObtained(view, html, fragment);
    }

    /**
     * The overlay hides itself 3500 ms after showing, through mShareOverlayRunnable.
     */
    @Override
    public void onShareStarted(String iconText) {
        if (share_overlay != null) {
            share_overlay.setVisibility(View.VISIBLE);
            mShareOverlayHandler.postDelayed(mShareOverlayRunnable, 3500);
        }
    }

    @Override
    public void onShareFinished(boolean isSuccess) {
        // A failed share hides the overlay at once and drops the pending hide; a successful one
        // leaves the timer to hide it.
        if (!isSuccess) {
            if (mShareOverlayHandler != null) {
                mShareOverlayHandler.removeCallbacks(mShareOverlayRunnable);
                if (share_overlay != null) {
                    share_overlay.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Overlay visibility doubles as the "share in progress" flag.
     */
    @Override
    public boolean isShareUndergoing() {
        return share_overlay != null && share_overlay.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isLoginModalShowing() {
        return this.loginModal.isShowing();
    }

    @Override
    public void onRedirectRequired(TRedirect redirectType, Map<String, String> redirectParamsMap) {
        if (redirectType != null) {
            // Only URL redirects are handled. A missing URL key leaves the empty string, which
            // still passes the null check; only a key mapped to null is skipped. The link type
            // decides between INTERNAL and EXTERNAL navigation.
            switch (redirectType) {
                case URL:
                    String url = "";
                    //Try to grab "url" from redirectParamsMap - this can be null or empty so we need to avoid NPE
                    if(redirectParamsMap.containsKey(TRedirectKey.URL.key)) {
                        url = redirectParamsMap.get(TRedirectKey.URL.key);
                    }
                    if(url != null) {
                        Uri uri = Uri.parse(url);
                        TUrlNavigation type;
                        if(UrlNavigation.isInternalUri(uri)) {
                            type = TUrlNavigation.INTERNAL;
                        }
                        else {
                            type = TUrlNavigation.EXTERNAL;
                        }
                        openUrlInNewScreen(url, type);
                    }
                    break;
            }
        }
    }

    /**
     * Returns null both for positions past the last slot and for slots not yet filled.
     */
    public FTabBase getTab(int position) {
        if (position >= mTabContents.length) {
            return null;
        }
        return mTabContents[position];
    }

    public HTabs getHTabs() {
        return this.mTabs;
    }

    /**
     * When LinkActivity returns RESULT_OK, the current login state is re-applied, since a login or
     * logout may have happened there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == ACTIVITY_RESULT_LOGIN_CODE) {
                onLoginStateChanged(HUser.instance().isLoggedIn());
            }
        }
    }

    /**
     * Clearing isFirstPreloading first makes addWebsitesToChecklist and setTabContentForTabType
     * treat later setup as a normal run. The work is posted to the UI thread because WebView must
     * be created there.
     */
    @Override
    public void onLoginStateChanged(final boolean isLoggedIn) {
        isFirstPreloading = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // clearCache(true) on a throwaway WebView clears the cache that all of the app's
                // WebViews share, so pages cached under the old login state are not shown again.
                WebView cacheWebView = new WebView(MainActivity.this);
                cacheWebView.clearCache(true);
                cacheWebView.destroy();

                // After a login the checklist is rebuilt with the tab URLs and the splash is shown
                // again while the tabs reload. If nothing was added to the checklist, startup
                // finishes at once.
                if (isLoggedIn) {
                    mChecklist = new Checklist();
                    mChecklist.setListener(MainActivity.this);
                    addWebsitesToChecklist();

                    continueReleaseSplashscreen();

                    showSplashscreen();

                    loginModal.hideModal();

                    // Load the first tab and the preloaded tabs
                    for (int i = 0; i < mTabContents.length; i++) {
                        // Slot 0 is reloaded even when it holds an alerts tab, as long as it is
                        // not empty.
                        FTabBase tab = mTabContents[i];
                        // Index 0 always reloads, like the first tab during the initial preload,
                        // when there is a first tab.
                        if ((tab instanceof FTabWebview && ((FTabWebview) tab).isTabPreload()) || (i == 0 && tab != null)) {
                            tab.startUrlLoading();
                        }
                    }

                    if(mChecklist == null || mChecklist.getCount() == 0) {
                        onInitialLoadingFinished();
                    }
                } else {
                    // After a logout the login modal opens in mode 0 at the login URL,
                    // private-data libraries are cleared, and every web tab reloads under the
                    // logged-out state.
                    loginModal.showModal(0, AppConfig.instance().login.loginUrl);

                    HLibrariesWithPrivateData.clearLibraries(MainActivity.this);

                    for (FTabBase tab : mTabContents) {
                        if (tab instanceof FTabWebview) {
                            tab.startUrlLoading();
                        }
                    }
                }

                // the web tabs hear of the change through MLogin; the alerts tab is told here
                for (FTabBase tab : mTabContents) {
                    if (tab instanceof FTabAlerts) {
                        tab.onLoginStateChanged(isLoggedIn);
                    }
                }
            }
        });
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
