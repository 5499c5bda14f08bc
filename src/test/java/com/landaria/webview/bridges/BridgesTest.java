/*
 * Robolectric tests that build the main screen from a one-tab configuration with login enabled,
 * then drive the bridge objects registered on that tab's web view as page script would. The login
 * checks live in one helper, which runs against the tab screen and then against the single-page
 * screen of a configuration without tabs. Each bridge call goes through fromPage, which runs it on
 * a worker thread and then drains the UI thread. The download test fires the web view's download
 * listener with a blob URL, waits for the injected script, feeds the bridge a data URL and
 * inspects the viewer intent and the saved file.
 */
package com.landaria.webview.bridges;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.landaria.R;
import com.landaria.TestSupport;
import com.landaria.loginregister.HUser;
import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.activities.MainActivity;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.download.FileDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The JS bridges WebviewSetup adds to a tab's web view, called as the page would call them.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private WebView view;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The configuration is set before buildActivity so MainActivity's setup reads it; its
        // single tab is what makes getTab(0) valid below.
        TestSupport.useConfig("{general:{mainPageURL:'https://example.com/'},"
                + "login:{isEnabled:true,loginUrl:'https://example.com/login'},"
                + "tab:{items:[{label:'Home',url:'https://example.com/'}]}}");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        // setup() has already run create, start and resume, so tab 0's view exists and holds the
        // web view the bridges are registered on.
        view = activity.getTab(0).getView().findViewById(R.id.webview);
    }

    /** Calls the bridge as a page does, on the web engine's bridge thread, then lets the UI thread run. */
    private static void fromPage(Runnable call) throws Exception {
        // A null result makes this a plain wrapper; get() rethrows anything the call threw as an
        // ExecutionException, so a failing bridge method fails the test.
        FutureTask<Void> task = new FutureTask<>(call, null);
        new Thread(task).start();
        task.get();
        // Work the bridge posts to the main looper runs only when the looper is idled, so asserts
        // made before this line would not see it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertNativeFunctionsChangeTheLoginState(Activity screen, WebView web) throws Exception {
        // The bridge is looked up by the interface name page script uses; the cast fails if
        // another type is registered under that name.
        NativeFunctionsJsBridge bridge = (NativeFunctionsJsBridge) shadowOf(web).getJavascriptInterface("nativeFunctions");
        View modal = screen.findViewById(R.id.login_modal_container);
        fromPage(bridge::login);
        assertTrue(HUser.instance().isLoggedIn());
        fromPage(bridge::logout);
        assertTrue(modal.isShown());
        // syncWithPersist reloads the login state from storage, so the following assertFalse shows
        // the logout was stored and not only held in memory.
        HUser.instance().syncWithPersist(screen); // as after a restart
        assertFalse(HUser.instance().isLoggedIn());
        fromPage(bridge::closeModal);
        assertFalse(modal.isShown());
    }

    @Test
    public void nativeFunctionsLoginLogoutAndCloseModal() throws Exception {
        assertNativeFunctionsChangeTheLoginState(activity, view);

        // the single page screen of a configuration without tabs
        main.pause().stop().destroy();
        TestSupport.useConfig("{general:{mainPageURL:'https://example.com/'},login:{isEnabled:true,loginUrl:'https://example.com/login'}}");
        // With no tabs in this configuration, the same bridges must work on the page screen's own
        // web view, which the extras point at the main page.
        Intent intent = new Intent().putExtra("url", "https://example.com/").putExtra("url_type", TUrlNavigation.INTERNAL)
                .putExtra("need_to_preload", true);
        LinkActivity page = Robolectric.buildActivity(LinkActivity.class, intent).setup().get();
        assertNativeFunctionsChangeTheLoginState(page, page.findViewById(R.id.webview));
    }

    @Test
    public void blobDownloadIsSavedAndOpened() throws Exception {
        DownloadListener downloads = shadowOf(view).getDownloadListener();
        // The content length 9 is the byte count of "%PDF-blob", the data the bridge receives
        // later; the content disposition is empty.
        downloads.onDownloadStart("blob:https://example.com/1f2e", "UA", "", "application/pdf", 9);
        // The blob is fetched by loading script into the web view that calls back
        // Android.getBase64FromBlobData; that load is not synchronous, so this polls for up to
        // 5000 ms.
        assertTrue(TestSupport.waitFor(() -> String.valueOf(shadowOf(view).getLastLoadedUrl()).contains("Android.getBase64FromBlobData"), 5000));

        // the page's script hands the blob's data to the "Android" bridge
        BlobDownloadInterface bridge = (BlobDownloadInterface) shadowOf(view).getJavascriptInterface("Android");
        // NO_WRAP keeps line breaks out of the base64 text inside the data URL.
        bridge.getBase64FromBlobData("data:application/pdf;base64," + Base64.encodeToString("%PDF-blob".getBytes(), Base64.NO_WRAP));

        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        // The authority shows the file is shared through the app's provider rather than as a plain
        // file path.
        assertEquals(FileDownloader.AUTHORITY, open.getData().getAuthority());
        // The URI path is resolved under the files directory, so reading these bytes back shows
        // the decoded data was saved unchanged.
        File saved = new File(activity.getFilesDir(), open.getData().getPath());
        assertEquals("%PDF-blob", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }
}
