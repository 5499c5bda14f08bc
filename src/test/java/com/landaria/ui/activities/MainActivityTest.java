/*
 * Robolectric tests build MainActivity directly on a configuration from TestSupport.useConfig.
 * Page progress and errors are injected through the shadow web view's registered clients, because
 * no real page loads. The tests check tab labels, which tab web views load during and after the
 * splash, the order of back presses, login-on-start holding the tabs back, an empty status bar
 * color, that no looper tasks remain after destroy, behaviour while the ML plugin header request
 * is pending, and that tab icons are cached to a file and fetched once.
 */
package com.landaria.ui.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.tabs.TabLayout;
import com.landaria.R;
import com.landaria.TestSupport;
import com.landaria.cache.HRemoteImageCache;
import com.landaria.utils.UMisc;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Base64;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Four tabs: the second has preload set, and the fourth is an alerts tab with no URL.
     * waitForContentToBeLoaded keeps the splash up until the tracked pages report done.
     */
    private static final String TABS = "{\"general\":{\"mainPageURL\":\"https://example.com/\"},"
            + "\"navigation\":{\"waitForContentToBeLoaded\":true},\"tab\":{\"items\":["
            + "{\"label\":\"Home\",\"url\":\"https://example.com/\"},"
            + "{\"label\":\"News\",\"url\":\"https://example.com/news\",\"preload\":true},"
            + "{\"label\":\"About\",\"url\":\"https://example.com/about\"},"
            + "{\"tabType\":\"alerts\",\"label\":\"Alerts\"}]}}";

    /**
     * Login is enabled and shown on start with its own URL, over two tabs, the second with preload
     * set.
     */
    private static final String LOGIN_ON_START = "{\"general\":{\"mainPageURL\":\"https://example.com/\"},"
            + "\"navigation\":{\"waitForContentToBeLoaded\":true},\"login\":{\"isEnabled\":true,\"showLoginOnStart\":true,"
            + "\"showConnectScreenBackBtn\":false,\"loginUrl\":\"https://example.com/login\"},\"tab\":{\"items\":["
            + "{\"label\":\"Home\",\"url\":\"https://example.com/\"},"
            + "{\"label\":\"News\",\"url\":\"https://example.com/news\",\"preload\":true}]}}";

    /** A 1x1 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static WebView webView(MainActivity activity, int container) {
        // Each tab container holds its own view with id webview, so the lookup goes through the
        // container.
        return activity.findViewById(container).findViewById(R.id.webview);
    }

    private static String loaded(MainActivity activity, int container) {
        return shadowOf(webView(activity, container)).getLastLoadedUrl();
    }

    /** The engine reports the page's progress; the splash bar animates. */
    private static void progress(WebView webView, int progress) {
        // The registered WebChromeClient is called directly. The main looper then advances one
        // second so animations and work posted within that time run.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, progress);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void showsTabsAndLoadsTheirPages() throws Exception {
        TestSupport.useConfig(TABS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TabLayout bar = activity.findViewById(R.id.tab_bar);
        assertEquals(4, bar.getTabCount());
        String[] labels = {"Home", "News", "About", "Alerts"};
        for (int i = 0; i < labels.length; i++)
            assertEquals(labels[i], bar.getTabAt(i).getText().toString());

        // during the splash: the first tab and the preloaded one load, the third waits
        View splash = activity.findViewById(R.id.splashscreen_frag_container);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // During the splash the first tab and the preloaded second have loaded. The third has no
        // last loaded URL yet.
        assertEquals("https://example.com/", loaded(activity, R.id.tab_content_first));
        assertEquals("https://example.com/news", loaded(activity, R.id.tab_content_second));
        assertNull(loaded(activity, R.id.tab_content_third));

        // the engine reports the tracked pages done: the splash goes after the last, the other tab loads
        progress(webView(activity, R.id.tab_content_first), 100);
        assertEquals(View.VISIBLE, splash.getVisibility());
        progress(webView(activity, R.id.tab_content_second), 100);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals("https://example.com/about", loaded(activity, R.id.tab_content_third));

        bar.getTabAt(2).select();
        // Idling runs the posted tab switch before the visibility checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_content_third).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tab_content_first).getVisibility());

        // back: the web history, then the first tab, then the toast, then out
        shadowOf(webView(activity, R.id.tab_content_third)).pushEntryToHistory("https://example.com/about");
        shadowOf(webView(activity, R.id.tab_content_third)).pushEntryToHistory("https://example.com/about/team");
        activity.onBackPressed();
        assertEquals("https://example.com/about", webView(activity, R.id.tab_content_third).getUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_content_third).getVisibility());
        activity.onBackPressed();
        assertEquals(0, bar.getSelectedTabPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_content_first).getVisibility());
        assertNull(ShadowToast.getLatestToast());
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.please_tap_back), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginOnStartHoldsTheTabsBack() throws Exception {
        TestSupport.useConfig(LOGIN_ON_START);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // no tab loads, not even the first or a preloaded one; the splash waits for the login page
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashscreen_frag_container).getVisibility());
        // Even the first tab and the preloaded one stay empty while the login page loads.
        assertNull(loaded(activity, R.id.tab_content_first));
        assertNull(loaded(activity, R.id.tab_content_second));
        WebView login = activity.findViewById(R.id.login_modal_container).findViewById(R.id.webview);
        assertEquals("https://example.com/login", shadowOf(login).getLastLoadedUrl());
        progress(login, 100);
        assertEquals(View.GONE, activity.findViewById(R.id.splashscreen_frag_container).getVisibility());
        assertTrue(activity.isLoginModalShowing());
        assertNull(loaded(activity, R.id.tab_content_first));
        assertNull(loaded(activity, R.id.tab_content_second));

        // a tab selected with an empty web view loads its page
        ((TabLayout) activity.findViewById(R.id.tab_bar)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://example.com/news", loaded(activity, R.id.tab_content_second));
    }

    @Test
    public void emptyStatusBarColorKeepsTheDefault() throws Exception {
        // Inserts an empty styling.statusBarColor before the tab key. The test passes when
        // onPageStarted returns without throwing and the screen is still open.
        TestSupport.useConfig(TABS.replace("\"tab\":", "\"styling\":{\"statusBarColor\":\"\"},\"tab\":"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = webView(activity, R.id.tab_content_first);
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.com/", null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closedScreenLeavesNothingRunning() throws Exception {
        TestSupport.useConfig(TABS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = webView(controller.get(), R.id.tab_content_first);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // a page is loading when the screen closes; the engine's late error finds no screen
        client.onPageStarted(web, "https://example.com/news", null);
        controller.pause().stop().destroy();
        client.onReceivedError(web, WebViewClient.ERROR_BAD_URL, "bad", "https://example.com/news");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void backAndNotificationWhileTheTabsWaitForTheHeader() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            // the ML plugin's header request holds the tabs back until the server answers
            TestSupport.useConfig("{\"general\":{\"mainPageURL\":\"https://example.com/\",\"isMlPluginAvailable\":true,"
                    + "\"remoteServerRootURL\":\"http://127.0.0.1:" + server.getPort() + "/\"},\"tab\":{\"items\":[{\"label\":\"Home\",\"url\":\"https://example.com/\"}]}}");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            activity.onBackPressed();
            assertEquals(activity.getString(R.string.please_tap_back), ShadowToast.getTextOfLatestToast());
            controller.newIntent(new Intent().putExtra("fromNotification", true));
            assertFalse(activity.isFinishing());

            server.enqueue(new MockResponse());
            // Queuing the response lets the header request finish. getHTabs then becomes non-null
            // and the first tab loads its page.
            assertTrue(TestSupport.waitFor(() -> activity.getHTabs() != null, 10_000));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("https://example.com/", loaded(activity, R.id.tab_content_first));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void tabIconsAreDownloadedOnce() throws Exception {
        MockWebServer server = new MockWebServer();
        // Two no-store PNG responses are queued, so an extra fetch would be answered and counted
        // rather than met by an HTTP cache.
        for (int i = 0; i < 2; i++)
            server.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setHeader("Cache-Control", "no-store")
                    .setBody(new Buffer().write(Base64.getDecoder().decode(PNG))));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            String icon = server.url("/home.png").toString();
            TestSupport.useConfig("{\"general\":{\"mainPageURL\":\"https://example.com/\"},\"tab\":{\"items\":["
                    + "{\"label\":\"Home\",\"url\":\"https://example.com/\",\"iconURL\":\"" + icon + "\"},"
                    + "{\"label\":\"News\",\"url\":\"https://example.com/news\"}]}}");
            // The icon file is named by the MD5 of the icon URL. The first start is expected to
            // write it.
            File file = HRemoteImageCache.getIconFilePath(RuntimeEnvironment.getApplication(), UMisc.md5(icon));
            Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(TestSupport.waitFor(file::exists, 10_000));
            // Dropping Picasso's memory copy leaves only the file for the second start.
            Picasso.with(RuntimeEnvironment.getApplication()).invalidate(icon);

            // the next start shows the icon from the file and asks the server nothing
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TabLayout bar = activity.findViewById(R.id.tab_bar);
            assertNotNull(bar.getTabAt(0).getIcon());
            // Only the first tab has an iconURL. The wait that always times out gives any late
            // request half a second before the count is checked.
            assertNull(bar.getTabAt(1).getIcon());
            TestSupport.waitFor(() -> false, 500);
            assertEquals(1, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }
}
