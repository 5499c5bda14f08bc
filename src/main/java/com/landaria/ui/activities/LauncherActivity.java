/*
 * Entry screen that shows the splash fragment, waits for configuration, then hands off to the
 * content screen and finishes. onCreate copies any deep-link URI into the APP_LINK_URL extra,
 * stores the Appetize extras in static fields and runs init. init sets up cookies, WebView, user
 * and login state, registers the CONFIG_CONTINUE gate and commits the splash fragment. When the
 * splash reports config setup finished, continueFlow chooses the target from the intent extras.
 * openUrl starts MainActivity when tabs are configured, otherwise LinkActivity, passes on the
 * launch extras and closes the launcher.
 */
package com.landaria.ui.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.landaria.R;
import com.landaria.apprater.HAppRater;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.global.App;
import com.landaria.helpers.HContinueFlow;
import com.landaria.helpers.HGeneralActions;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.MLogin;
import com.landaria.push.MainPageOpened;
import com.landaria.push.NotificationCommon;
import com.landaria.ui.fragments.SplashscreenFragment;
import com.landaria.ui.fragments.bases.FTabBase;
import com.landaria.ui.fragments.interfaces.IMainCommunicator;
import com.landaria.ui.fragments.interfaces.ISplashscreenCommunicator;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.utils.UString;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.UrlNavigation;
import com.landaria.webview.WebviewSetup;
import com.landaria.webview.cookies.HCookies;
import com.landaria.webview.cookies.WebkitCookieManagerProxy;
import com.landaria.webview.download.FileDownloader;
import com.landaria.webview.interfaces.ISlideWebView;

import java.net.CookieHandler;

public class LauncherActivity extends BaseActivity implements ISplashscreenCommunicator, IMainCommunicator {

    private static final String TAG = UString.makeTag(LauncherActivity.class);

    /**
     * Gates continueFlow until every registered initialization is ready; init registers
     * CONFIG_CONTINUE.
     */
    private final HContinueFlow continueFlowHelper = new HContinueFlow();

    public static final String APP_LINK_URL = "app_link_url";
    /**
     * NotificationCommon sets this to true on push launches, and openUrl forwards it to
     * MainActivity.
     */
    public static final String FROM_PUSH = "from_push";
    private SplashscreenFragment splashscreenFragment;
    private static final String APP_RUN_IN_APPETIZE = "isAppetize";
    /**
     * These are static, so values read from a launch intent persist for the process. A later
     * intent without the extra leaves them unchanged.
     */
    public static boolean isAppRunInAppetize = false;

    private static final String BUNDLE_APPETIZE_REMOTE_URL = "Remote_Configuration_URL";
    public static String appetizeRemoteUrlOverride;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The deep-link URI is copied into APP_LINK_URL before anything reads the intent, since
        // continueFlow routes on that extra.
        setIntent(handleAppLinksData(getIntent())); // handles the case when we come from deep linking
        // The layout is set before init so the fragment container exists and BaseActivity builds
        // the modals.
        setContentView(R.layout.a_launcher);
        if(getIntent().hasExtra(APP_RUN_IN_APPETIZE)){
            isAppRunInAppetize = getIntent().getBooleanExtra(APP_RUN_IN_APPETIZE,false);
        }
        if(getIntent().hasExtra(BUNDLE_APPETIZE_REMOTE_URL)){
            appetizeRemoteUrlOverride = getIntent().getStringExtra(BUNDLE_APPETIZE_REMOTE_URL);
        }
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While the splash shows the config-unavailable state, leaving the screen runs
        // BaseActivity's back handling directly and skips this class's modal check. The activity
        // therefore finishes only if exitAppWithBackButton is set.
        if(splashscreenFragment != null && splashscreenFragment.isConfigUnavailableVisible()){
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) { // handling coming from a deep link (If launched from a deep link in background)
        super.onNewIntent(intent);
        setIntent(handleAppLinksData(intent));
        // Reloads config for the new link. splashscreenFragment is assigned in init, so this
        // depends on onCreate having run.
        splashscreenFragment.loadConfig();

    }

    Intent handleAppLinksData(final Intent intent) {
        final Intent intentNew = new Intent(intent);
        intentNew.removeExtra(APP_LINK_URL);
        final Uri uriAppLink = intentNew.getData();
        if(uriAppLink != null){
            intentNew.putExtra(APP_LINK_URL, uriAppLink.toString());
        }

        return intentNew;
    }

    @Override
    public void onBackPressed() {
        // The configuration selection modal gets first claim on back; otherwise BaseActivity
        // decides.
        if(configurationSelectionScreenModal.onBackPressed(this)) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onConfigSingletonSetupFinished(final boolean setupSuccessful) {
        // Marks the config gate ready; continueFlow runs once every registered gate reports ready.
        continueFlowHelper.setReadyInitialization(HContinueFlow.ContinueInitialization.CONFIG_CONTINUE, null);
        if(continueFlowHelper.isAllInitializationsReady()) {
            continueFlow();
        }
    }

    @Override
    public void onMultiConfiguration(final String url) {
        configurationSelectionScreenModal.showModal(url);
    }

    @Override
    public boolean isExternalBrowserUrlOpeningAllowed(final String url) {
        // external links go to the browser unless configured to open in the app
        return !AppConfig.instance().navigation.openExternalLinksInApp;
    }

    protected void continueFlow() {
        // A plain launch opens only the main page. A push or deep-link launch opens the main page
        // if it is not yet recorded as opened, then the push URL, else the link URL, else nothing
        // more.
        if (!getIntent().hasExtra("fromNotification") && !getIntent().hasExtra(APP_LINK_URL)) {
            // if not coming from notification launch nor from deep linking then open normal path
            openMainPage(getIntent());
        }
        // if coming from notification launch or deep linking do MainPage as well
        else {
            // Both openUrl calls start an activity. A cold start from a notification with url X
            // starts the main page first and then X.
            if(!MainPageOpened.isOpened(getApplicationContext())) {
                openMainPage(getIntent());
            }

            if(getIntent().hasExtra(NotificationCommon.PARAM_URL)) {
                openUrl(getIntent(), getIntent().getStringExtra(NotificationCommon.PARAM_URL));
            } else if(getIntent().hasExtra(APP_LINK_URL)) {
                openUrl(getIntent(), getIntent().getStringExtra(APP_LINK_URL));
            } else {
                // A push without a URL needs nothing beyond the main page handled above, so the
                // launcher just closes.
                this.finish();
            }
        }
    }

    private void openMainPage(final Intent launchIntent) {
        openUrl(launchIntent, AppConfig.instance().general.mainPageURL);
        // Recorded so later push or link launches skip reopening the main page.
        MainPageOpened.opened(getApplicationContext());
    }

    private void openUrl(final Intent launchIntent, final String url) {
        final Intent activityIntent;
        // With tabs configured, MainActivity is opened and the url argument is not put into its
        // intent. Without tabs, LinkActivity receives the url directly.
        if(AppConfig.instance().tab.items.size() != 0) {
            activityIntent = new Intent(this, MainActivity.class);
            activityIntent.putExtra(FROM_PUSH, getIntent().getBooleanExtra(FROM_PUSH, false));
        } else {
            activityIntent = new Intent(this, LinkActivity.class);
            activityIntent.putExtra("url", url);
            activityIntent.putExtra("url_type", TUrlNavigation.INTERNAL);
            activityIntent.putExtra("inhibit_share_on_first", true);
            // The top bar is forced visible for deep-link and notification launches.
            boolean forceShow = getIntent().getStringExtra(APP_LINK_URL) != null || getIntent().getBooleanExtra("fromNotification", false);
            activityIntent.putExtra("topbar_force_show", forceShow);
            boolean hasBeenLoggedIn = HUser.instance().isLoggedIn();
            boolean needLogin = AppConfig.instance().login.showLoginOnStart;
            // Only a logged-out user with showLoginOnStart set gets false; every other combination
            // allows preloading.
            activityIntent.putExtra("need_to_preload", hasBeenLoggedIn || !needLogin);
        }
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(launchIntent != null) {
            // Launch extras are copied last and overwrite same-named keys. That includes "url",
            // which is also NotificationCommon.PARAM_URL, so a push URL replaces the url set
            // above.
            activityIntent.putExtras(launchIntent);
        }

        startActivity(activityIntent);
        // NO_ANIMATION together with overridePendingTransition(0, 0) after finish keeps the
        // hand-off free of a visible transition.
        finish();
        overridePendingTransition(0, 0);
        App.timings.addSplit("content screen (with or without tabs) is opened ");
    }

    @Override
    public void onSplashscreenFlowFinished() {

    }

    private void init() {
        // make sure cookies work throughout the app
        HCookies.enable();
        // Installing this as the default CookieHandler makes java.net HTTP connections use the
        // WebKit cookie proxy for cookies.
        final CookieHandler cookieHandler = WebkitCookieManagerProxy.instance();
        CookieHandler.setDefault(cookieHandler);

        App.timings.addSplit("Webview cookies preparations ");

        WebviewSetup.setupRightOnLaunch(this);
        // User and login state are loaded before the splash starts config loading.
        HUser.instance().syncWithPersist(this);
        MLogin.instance().initialize(this);
        new HAppRater(this).onFreshLaunch(); // update app ratings data
        App.timings.addSplit("App rating updates launches count ");
        /*
            SplashscreenFragment is initialised once activity is launched by LauncherActivity
         */
        splashscreenFragment = new SplashscreenFragment();

        // The flow does not continue until the config initialization is marked ready
        continueFlowHelper.addInitialization(HContinueFlow.ContinueInitialization.CONFIG_CONTINUE);

        /*
            SplashFragment is replaced in Activity container
         */
        try {
            // The gate is registered before the commit, so the config callback always finds
            // CONFIG_CONTINUE registered. commit can throw a runtime exception, for instance after
            // state is saved, and that failure is only logged.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.a_launcher_frag_container, splashscreenFragment).commit();
        }
        catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
        }

        App.timings.addSplit("splash screen is shown ");
    }

    @Override
    public void onConfigurationSelected(final String configurationUrl) {
        // The modal is hidden before HGeneralActions applies the chosen configuration URL.
        configurationSelectionScreenModal.hideModal();
        HGeneralActions.onConfigurationSelected(this, configurationUrl);
    }

    @Override
    public void onHTMLObtained(final ISlideWebView webView, final String html, final Fragment frag){}

    @Override
    public void onPageFinishedLoading(final ISlideWebView webView, final String url, final Fragment fragment) {}

    @Override
    public void onPageStartedLoading(final ISlideWebView webView, final String url, final Fragment fragment) {}

    @Override
    public void onPageCommitVisible(final ISlideWebView webView, final String url, final Fragment fragment) {}

    @Override
    public void onWebViewVerticalScrolled(final int scrollY) {}

    @Override
    public void onToggleFullScreen(final boolean isEnterFullScreen) {}

    @Override
    public void pageUnavailablePlaceholderDisplayed(final IUrlNavigation.AvailabilityStatus status) {}

    @Override
    public UrlNavigation getUrlNav() {
        return null;
    }

    @Override
    public boolean canLoadUrl(final String url, final TUrlNavigation urlNav, final Fragment fragment) {
        return false;
    }

    @Override
    public boolean loadingUrl(final String url, final TUrlNavigation urlNav, final Fragment fragment) {
        return false;
    }

    @Override
    public void onTabContentProgress(final FTabBase frag, final String url, final ConfTabItem itemConfig, final int progressPercent) {

    }

    @Override
    public void onWebViewStoppedScrolling() {

    }

    @Override
    public void sendToBackground() {

    }

    @Override
    public boolean canDisplayProgressBar() {
        return false;
    }

    @Override
    public void bringToForeground() {

    }

    @Override
    public void openUrlFromPushOrLinking(final String msgUrl) {

    }

    @Override
    public FileDownloader getFileDownloader(final WebView webView) {
        return null;
    }

    @Override
    public boolean isUrlInAnotherTab(final String url) {
        return false;
    }

    @Override
    public boolean isShareUndergoing() {
        return false;
    }

    @Override
    public void onShareStarted(final String msg) {}

    @Override
    public void onShareFinished(final boolean success) {}

    @Override
    public void onPageChanged(final String prevUrl, final String curUrl) {}

    @Override
    protected boolean supportsLoginModal(){
        return false;
    }

    @Override
    protected boolean supportsWelcomeScreenModal(){
        return false;
    }

    @Override
    protected boolean supportsConfigurationSelectionScreenModal(){
        return true;
    }

    @Override
    public String getUrlForTabType(final TabItemType tabType) {
        return null;
    }

    @Override
    public boolean isLoginModalShowing() {
        return false;
    }

    @Override
    protected boolean shouldCheckLogin() {
        // Login is never checked on the launcher, whatever the plugin setting.
        return false;
    }

    @Override
    public void onConfirmButtonClicked() {

    }

    @Override
    public boolean canLoadSingleton() {
        return true;
    }

    @Override
    public void onProgressBarFinished() {

    }

    @Override
    public void onFullscreenToggled(boolean fullscreen) {

    }

    @Override
    public void onReceivedError(ISlideWebView view, int errorCode, String description, String failingUrl, Fragment fragment) {

    }
}
