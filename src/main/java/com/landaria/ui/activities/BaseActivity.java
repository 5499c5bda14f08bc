/*
 * Base for the app's activities: on create it applies the configured status bar and window colors,
 * and it keeps login state in sync. While started, it observes MLogin and passes Boolean updates
 * to HLoginState, with this activity as the ILoginStateChanged listener. A login change shows a
 * blocking loader, and a timer hides it after LOADER_TIMEOUT_MS. setContentView creates the three
 * modals after the layout is set, so those fields stay null until a subclass calls it. Attached
 * fragments are tracked weakly so permission results reach the visible ones, and any state restore
 * restarts the app from LauncherActivity.
 */
package com.landaria.ui.activities;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.landaria.R;
import com.landaria.apprater.HAppRater;
import com.landaria.config.entities.AppConfig;
import com.landaria.configuration_selection_screen.HConfigurationSelectionScreen;
import com.landaria.configuration_selection_screen.IConfigurationSelectionScreen;
import com.landaria.loginregister.HLoginModal;
import com.landaria.loginregister.HLoginState;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.ILoginModal;
import com.landaria.loginregister.ILoginStateChanged;
import com.landaria.loginregister.MLogin;
import com.landaria.ui.config.managers.MConfigSingleton;
import com.landaria.ui.customviews.SlidingMessageBanner;
import com.landaria.utils.UDebug;
import com.landaria.utils.UNetwork;
import com.landaria.utils.UScreen;
import com.landaria.utils.UString;
import com.landaria.utils.UViews;
import com.landaria.webview.bridges.NativeFunctionsJsBridge;
import com.landaria.welcome_screen.HWelcomeScreen;
import com.landaria.welcome_screen.IWelcomeScreen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BaseActivity extends AppCompatActivity implements Observer, ILoginStateChanged,
        NativeFunctionsJsBridge.NativeFunctionsListener {

    private static final String TAG = UString.makeTag(BaseActivity.class);
    public static String CONFIG_URL = "";

    private static int defaultStatusBarColor;

    protected ILoginModal loginModal;
    protected IWelcomeScreen welcomeScreenModal;
    protected IConfigurationSelectionScreen configurationSelectionScreenModal;

    private HAppRater mAppRater;
    protected HLoginState loginStateHandler;
    private MaterialDialog mLoader;

    private SlidingMessageBanner sliding_msg_banner;
    private final int LOADER_TIMEOUT_MS = 4000;

    private List<WeakReference<Fragment>> fragList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UScreen.removeTitleBar(this); //must be before actionbar is created
        // A throwaway WebView is created only to call clearCache(true), which clears the app-wide
        // WebView cache including disk files. This runs only when config caching is on and the
        // network can reload content.
        if(AppConfig.instance().general.isCached && UNetwork.isNetworkAvailable(getApplicationContext())){
            WebView myWebView = new WebView(this);
            myWebView.clearCache(true);
        }
        mAppRater = new HAppRater(this);
        // Captures the login state at creation time for the resume and observer checks below.
        loginStateHandler = new HLoginState(HUser.instance().isLoggedIn());
        setStatusBarColor(AppConfig.instance().styling.statusBarColor);
        try {
            // The dark-text theme check is repeated on the raw string because
            // setStatusBarColor(int) does nothing before Lollipop. This path applies the theme on
            // every version.
            if(this.isColorLight(Color.parseColor(AppConfig.instance().styling.statusBarColor))) {
                setTheme(R.style.StatusBarTextDark);
            }
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            // an empty or malformed color keeps the default theme, as in setStatusBarColor
        }
        setWindowBackground(AppConfig.instance().styling.viewBackgroundColor);
    }


    @Override
    public void onAttachFragment(final Fragment fragment) {
        // The fragment is held weakly so this list never keeps a detached fragment alive.
        // getActiveFragments skips cleared entries.
        fragList.add(new WeakReference<Fragment>(fragment));
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only fragments that are still alive and visible receive the result.
        for(Fragment frag: getActiveFragments()) {
            frag.onRequestPermissionsResult(requestCode, permissions, grantResults); // forward to children
        }
    }

    /**
     * Deletes the cached configuration file before building the URL, so the next config load does
     * not use the cached copy.
     */
    public String getUrlFromDeepLinking() {
        // Removing the cache of configuration if user comes through deep linking
        MConfigSingleton.removeCachedFile(this);
        // The intent must carry a data URI, because getData() is dereferenced here without a null
        // check.
        String urlFromDeepLinking = getIntent().getData().toString();
        if(urlFromDeepLinking.contains("&")){
          return urlFromDeepLinking.substring(0,urlFromDeepLinking.lastIndexOf("&"));
        }else {
            if(getIntent().getData().getQuery() != null){
                return urlFromDeepLinking;
            }else {
                return (getIntent().getData().getScheme() + "://" + getIntent().getData().getAuthority() + getIntent().getData().getPath());
            }
        }
    }

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);

        // Modals are built only after the layout exists. The supports* hooks let subclasses opt
        // out, and closeModal and onLoginStateChanged need loginModal set here.
        loginModal = HLoginModal.initialize(this, this.supportsLoginModal());
        welcomeScreenModal = HWelcomeScreen.initialize(this, this.supportsWelcomeScreenModal());
        configurationSelectionScreenModal = HConfigurationSelectionScreen.initialize(this, this.supportsConfigurationSelectionScreenModal());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // MLogin is observed only between onStart and onStop, so a stopped activity ignores login
        // changes. onStop uses the same condition for removal.
        if(MLogin.instance().isConnectEnabled()){
            MLogin.instance().addObserver(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mAppRater != null) {
            mAppRater.onResume();
        }

        if(loginStateHandler!= null) {
            // Rechecks login state on every resume, passing this activity as both context and
            // listener.
            loginStateHandler.handleStateChangeWithHUserIfNecessary(this, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mAppRater != null) {
            mAppRater.onPause();
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        if(MLogin.instance().isConnectEnabled()){
            MLogin.instance().deleteObserver(this);
        }
    }

    @Override
    protected void onDestroy(){
        // the login loader and its timeout go with the screen
        mLoaderTimeoutHandler.removeCallbacks(mLoaderTimeoutRunnable);
        hideLoader();
        super.onDestroy();
        if(mAppRater != null) {
            mAppRater.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does nothing unless the configuration lets the back button exit.
        if(AppConfig.instance().navigation.exitAppWithBackButton) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Every saved bundle gets this fixed entry before the framework adds its own state.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        UDebug.isDebuggable();
        // Any restore discards this screen and restarts from LauncherActivity in a fresh task, so
        // restored state is never used to rebuild this screen.
        Intent intent = new Intent(this, LauncherActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        finish();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only Boolean notifications from MLogin count as login state. Other observables or
        // payloads are ignored.
        if(o instanceof MLogin && arg instanceof Boolean) {
           if(loginStateHandler != null) {
               loginStateHandler.handleStateChangeIfNecessary(this, (Boolean) arg, this);
           }
        }
    }

    @Override
    public void closeModal() {
        // loginModal is assigned in setContentView, so this needs a subclass that has called it.
        loginModal.hideModal();
    }

    @Override
    public void onLoginStateChanged(boolean isLoggedIn) {
        loginModal.onLoginStateChanged(isLoggedIn);
        MLogin.instance().onLoginStateChanged(this, isLoggedIn);
        try {
            // Each login change shows the loader and posts another timeout. The loader closes
            // after LOADER_TIMEOUT_MS (4000 ms) unless hideLoader runs earlier.
            showLoader();
            if (mLoaderTimeoutHandler != null) { // timeout if loading takes too long
                mLoaderTimeoutHandler.postDelayed(mLoaderTimeoutRunnable, LOADER_TIMEOUT_MS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        UDebug.log("Login state changed to ["+isLoggedIn+"]");
    }

    protected void showLoader() {
        // An open dialog is reused, so repeated calls show a single loader, while a cancelled one
        // is replaced. cancelable(false) keeps the user from dismissing it.
        if (mLoader == null || mLoader.isCancelled()) {
            mLoader = new MaterialDialog.Builder(this)
                    .progress(true, 0)
                    .content(getString(R.string.dialog_loading))
                    .cancelable(false)
                    .show();
        }
    }

    protected void hideLoader() {
        // Cancelling marks the dialog as cancelled, which is what lets showLoader build a new one
        // next time.
        if (mLoader != null && !mLoader.isCancelled()) {
            mLoader.cancel();
        }
    }

    protected void setStatusBarColor(int color) {
        // Window.setStatusBarColor exists from API 21; on older devices the color and text style
        // stay unchanged. The bar-background flag is required for the color to be drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = this.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(color);
            if(isColorLight(color)){
                setTheme(R.style.StatusBarTextDark);
                // A light bar gets dark icons through the light-status-bar flag, which the
                // platform honors from API 23. Passing 0 for a dark bar clears that flag along
                // with every other system UI visibility flag.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                setTheme(R.style.StatusBarTextLight);
                window.getDecorView().setSystemUiVisibility(0);
            }
        }
    }

    private boolean isColorLight(int color){
        // Uses weighted luma, and anything above 127.5 out of 255 counts as light. White gives
        // darkness 0 (light), pure red gives 1 - 76.2/255 ≈ 0.70 (dark), and pure green gives 1 -
        // 149.7/255 ≈ 0.41 (light).
        double darkness = 1-(0.299* Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        if(darkness<0.5){
            return true; // It's a light color
        }else{
            return false; // It's a dark color
        }
    }

    protected void setStatusBarColor(String color){
        // Null or empty strings are skipped silently. A malformed value is logged and leaves the
        // bar as it was.
        if(UString.stringExists(color)) {
            try {
                setStatusBarColor(Color.parseColor(color));
            }
            catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Log.e(TAG, "Could not parse status bar hex color: " + color + "  " + e.getMessage());
                UDebug.printExceptionStackTrace(e);
            }
        }
    }

    protected void setWindowBackground(String color){
        if(UString.stringExists(color)) {
            // Colors the decor view, which covers the whole window. A false return means the
            // string could not be applied.
            boolean isViewBackgroundColorSet = UViews.parseAndSetBackgroundColor(getWindow().getDecorView(),color);
            if(!isViewBackgroundColorSet){
                Log.e(TAG, "Unable to set the window background :: ");
            }
        }
    }

    protected boolean showRaterDialogIfPossible() {
        if(mAppRater != null) {
            // Without a rater, this reports that no dialog was shown.
            return mAppRater.showDialogIfPossible();
        }
        return false;

    }

    /**
     * Subclasses override these three hooks to choose which modals setContentView initializes.
     */
    protected boolean supportsLoginModal(){
        return true;
    }

    protected boolean supportsWelcomeScreenModal(){
        return true;
    }

    protected boolean supportsConfigurationSelectionScreenModal(){
        return true;
    }

    protected boolean shouldCheckLogin()
    {
        // if the plugin is not available then we need to check login.
        return !AppConfig.instance().general.isMlPluginAvailable;
    }

    protected void setStatusBarVisibility(boolean showStatusBar){
        if(!showStatusBar){
            UScreen.removeNotificationBar(this);
        }else{
            UScreen.reEnableNotificationBar(this);
        }
    }

    public void checkNetworkConnectivity() {
        // The banner is looked up on each call and kept in the field. Layouts without
        // R.id.message_banner get no network message.
        if ((sliding_msg_banner = (SlidingMessageBanner) findViewById(R.id.message_banner)) != null) {
            if (!UNetwork.isNetworkAvailable(this)) {
                sliding_msg_banner.showNoNetworkMessage();
            } else {
                sliding_msg_banner.hide();
            }
        }
    }

    private List<Fragment> getActiveFragments() {
        ArrayList<Fragment> ret = new ArrayList<Fragment>();
        for(WeakReference<Fragment> ref : fragList) {
            Fragment f = ref.get();
            if(f != null) {
                if(f.isVisible()) {
                    ret.add(f);
                }
            }
        }
        return ret;
    }


    /**
     * Handler() binds to the looper of the thread creating the activity, the main thread, so the
     * timeout runs there. Both fields are initialized at construction, before onCreate, despite
     * their position.
     */
    private Handler mLoaderTimeoutHandler = new Handler();

    private Runnable mLoaderTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Fires LOADER_TIMEOUT_MS after a login change and closes the loader whether or
                // not loading has finished.
                hideLoader();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
