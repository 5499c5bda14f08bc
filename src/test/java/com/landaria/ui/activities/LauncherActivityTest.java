/*
 * Robolectric tests drive the launcher screen against a local MockWebServer that serves its remote
 * configuration, then check which screen it starts and what that screen loads. The server is bound
 * to loopback on a free port for each test, and the Remote_Configuration_URL extra points the
 * launcher at it. The helpers wait on the launcher's shadow for started intents, match the
 * configuration-unavailable overlay against the expected error text, and poll a web view's last
 * loaded URL. The tests cover tab and single-page configurations, error causes and retry, the
 * shipped and cached configurations, the configuration choice dialog, and deep links.
 */
package com.landaria.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.landaria.R;
import com.landaria.TestSupport;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.push.MainPageOpened;
import com.landaria.ws.utils.UPersistent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Two tab items, so the launcher is expected to open MainActivity. The second item's urlRegex
     * is escaped twice, once for Java and once for JSON, so the parsed pattern holds a backslash
     * before the dot and matches a literal dot.
     */
    private static final String TABS = "{\"general\":{\"mainPageURL\":\"https://site.test/\"},\"tab\":{\"items\":["
            + "{\"label\":\"Home\",\"url\":\"https://site.test/\"},{\"label\":\"News\",\"url\":\"https://site.test/news\",\"urlRegex\":\"https://site\\\\.test/news/.*\"}]}}";
    /**
     * No tab section, only a main page URL, which the tests expect to open LinkActivity on that
     * URL.
     */
    private static final String NO_TABS = "{\"general\":{\"mainPageURL\":\"https://site.test/page\"}}";

    /**
     * The application context, used for string resources, persisted settings and package lookups.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server = new MockWebServer();
        // Port 0 lets the system pick a free port. failuresShowTheirCauseAndRetryContinues reads
        // that port back to restart a server on the same address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        // In the retry test the field holds the replacement server by now, so that is the one shut
        // down here.
        server.shutdown();
    }

    private Intent served(Intent intent) {
        // Every served launch asks this server for /config.json. server.url builds the address
        // from the bound host and port.
        return intent.putExtra("Remote_Configuration_URL", server.url("/config.json").toString());
    }

    private Activity launch(Intent intent) {
        // setup() runs create, start and resume, so the launcher has begun loading its
        // configuration by the time this returns.
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    /** The screens the launcher started, in order, once it started one. */
    private List<Intent> started(Activity launcher) throws Exception {
        // Configuration loading is asynchronous, so this waits up to ten seconds for the first
        // start. getNextStartedActivity hands back the most recent intent first, so inserting each
        // at index 0 restores start order: starts A then B are drained as B, then A, and the list
        // ends as [A, B].
        TestSupport.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null, 10_000);
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(launcher).getNextStartedActivity()) != null; )
            started.add(0, i);
        return started;
    }

    /** The one screen the launcher started. */
    private Intent next(Activity launcher) throws Exception {
        List<Intent> started = started(launcher);
        // Fails when the launcher also started the main page, so only use this where a single
        // start is expected.
        assertEquals(1, started.size());
        return started.get(0);
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private String cause(int endId) {
        // The overlay text is a start string formatted with the app name and a cause-specific
        // ending. The tests compare the whole composed text.
        return app.getString(R.string.config_unavailable_label_error_start, app.getString(R.string.app_name), app.getString(endId));
    }

    /** Waits until the config-unavailable overlay shows the given text. */
    private void assertOverlay(Activity launcher, String text) throws Exception {
        TextView label = launcher.findViewById(R.id.page_unavailable_overlay_label);
        View overlay = launcher.findViewById(R.id.splashscreen_config_unavailable);
        // A retry keeps the same overlay visible, so waiting on visibility alone would pass while
        // the previous failure's text is still shown. Both visibility and text are polled.
        TestSupport.waitFor(() -> overlay.getVisibility() == View.VISIBLE && text.contentEquals(label.getText()), 10_000);
        assertEquals(text, label.getText().toString());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A failed load must not have started any screen.
        assertNull(shadowOf(launcher).peekNextStartedActivity());
    }

    private static void assertLoads(Activity screen, String url) throws Exception {
        WebView web = screen.findViewById(R.id.webview);
        // The started intent is not run by Robolectric, so callers build the screen from it and
        // pass it here.
        TestSupport.waitFor(() -> url.equals(shadowOf(web).getLastLoadedUrl()), 5_000);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void servedConfigurationOpensMainScreenOrPage() throws Exception {
        server.enqueue(new MockResponse().setBody(TABS));
        Intent main = next(launch(served(new Intent(Intent.ACTION_MAIN))));
        assertEquals(MainActivity.class.getName(), screen(main));
        // Confirms the launcher requested exactly the path given in the extra.
        assertEquals("/config.json", server.takeRequest().getPath());
        // Building MainActivity from the launcher's intent shows the first tab loading the main
        // page URL.
        assertLoads(Robolectric.buildActivity(MainActivity.class, main).setup().get(), "https://site.test/");

        server.enqueue(new MockResponse().setBody(NO_TABS));
        Intent page = next(launch(served(new Intent(Intent.ACTION_MAIN))));
        assertEquals(LinkActivity.class.getName(), screen(page));
        assertEquals("https://site.test/page", page.getStringExtra("url"));
        assertLoads(Robolectric.buildActivity(LinkActivity.class, page).setup().get(), "https://site.test/page");
    }

    @Test
    public void failuresShowTheirCauseAndRetryContinues() throws Exception {
        // The port is kept and the server is stopped, so the first load fails to connect and
        // yields the check-connection cause with the email card still INVISIBLE.
        int port = server.getPort();
        server.shutdown();
        Activity launcher = launch(served(new Intent(Intent.ACTION_MAIN)));
        assertOverlay(launcher, cause(R.string.config_unavailable_label_error_end_check_connection));
        View retry = launcher.findViewById(R.id.page_unavailable_overlay_try_again_card);
        View email = launcher.findViewById(R.id.page_unavailable_overlay_try_send_email_card);
        assertEquals(View.INVISIBLE, email.getVisibility());

        server = new MockWebServer();
        // The restart uses the same port because the launcher keeps retrying the URL from its
        // intent.
        server.start(InetAddress.getByName("127.0.0.1"), port);
        server.enqueue(new MockResponse().setResponseCode(403));
        retry.performClick();
        assertOverlay(launcher, cause(R.string.config_unavailable_label_error_end_wrong_app_key));
        // The email card appears once the cause is a wrong app key. 403 and 401 both map to that
        // cause.
        assertEquals(View.VISIBLE, email.getVisibility());

        server.enqueue(new MockResponse().setResponseCode(401));
        retry.performClick();
        assertOverlay(launcher, cause(R.string.config_unavailable_label_error_end_wrong_app_key));

        server.enqueue(new MockResponse().setBody("<html>not a configuration</html>"));
        retry.performClick();
        // A body that is not a configuration maps to the corrupted cause, and a 500 maps to the
        // undefined cause.
        assertOverlay(launcher, cause(R.string.config_unavailable_label_error_end_corrupted_config));

        server.enqueue(new MockResponse().setResponseCode(500));
        retry.performClick();
        assertOverlay(launcher, cause(R.string.config_unavailable_label_error_end_undefined));

        server.enqueue(new MockResponse().setBody(TABS));
        retry.performClick();
        // After a series of failures, a successful retry from the same launcher instance still
        // starts exactly one screen.
        assertEquals(MainActivity.class.getName(), screen(next(launcher)));
    }

    @Test
    public void shippedThenCachedConfigurationStandIn() throws Exception {
        // no remote URL: the configuration shipped in the app
        assertEquals(MainActivity.class.getName(), screen(next(launch(new Intent(Intent.ACTION_MAIN)))));
        // The shipped configuration has this main page and four tab items.
        assertEquals("https://example.com/", AppConfig.instance().general.mainPageURL);
        assertEquals(4, AppConfig.instance().tab.items.size());

        server.enqueue(new MockResponse().setBody(NO_TABS));
        // A successful served load, which the next step expects to find cached.
        next(launch(served(new Intent(Intent.ACTION_MAIN))));
        // the server fails: the copy cached from the last load stands in
        server.enqueue(new MockResponse().setResponseCode(500));
        // Clearing the in-memory configuration makes the launch load again. The 500 then leaves
        // only the cached NO_TABS copy, which opens its page.
        AppConfig.setInstance(null);
        Intent page = next(launch(served(new Intent(Intent.ACTION_MAIN))));
        assertEquals("https://site.test/page", page.getStringExtra("url"));
        // Two requests in total: the successful load and the failing one.
        assertEquals(2, server.getRequestCount());

        AppConfig.setInstance(null);
        // With the instance cleared, instance() returns the cached copy. After the cached file is
        // removed, it falls back to the shipped one.
        assertEquals("https://site.test/page", AppConfig.instance().general.mainPageURL);
        MConfigSingletonBase.removeCachedFile(app);
        AppConfig.setInstance(null);
        assertEquals("https://example.com/", AppConfig.instance().general.mainPageURL);
    }

    @Test
    public void chosenConfigurationIsStoredAndLoadedOnRelaunch() throws Exception {
        // configurationSelectionURL points at /list.json on this server. The second enqueued
        // response answers that request with two entries, whose names the dialog lists in order.
        String offer = "{\"general\":{\"mainPageURL\":\"https://site.test/\",\"configurationSelectionURL\":\""
                + server.url("/list.json") + "\"}}";
        server.enqueue(new MockResponse().setBody(offer));
        server.enqueue(new MockResponse().setBody("[{\"id\":\"42\",\"name\":\"Shop\"},{\"id\":\"7\",\"name\":\"News\"}]"));
        Activity launcher = launch(served(new Intent(Intent.ACTION_MAIN)));
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shop", shadowOf(dialog).getItems()[0].toString());
        assertEquals("News", shadowOf(dialog).getItems()[1].toString());

        // Choosing index 1 (id "7") stores a URL containing "/7?". The lookup for
        // loaded_remote_at_least_once defaults to true, so a false result means false was actually
        // stored. The launcher then restarts itself and finishes.
        shadowOf(dialog).clickOnItem(1);
        assertTrue(UPersistent.getString(app, "overridden_remote_url", "").contains("/7?"));
        assertFalse(UPersistent.getBoolean(app, "loaded_remote_at_least_once", true));
        assertEquals(LauncherActivity.class.getName(), screen(shadowOf(launcher).getNextStartedActivity()));
        assertTrue(launcher.isFinishing());

        // the relaunch loads the stored choice (pointed at this machine) and does not offer the choice again
        UPersistent.setString(app, server.url("/chosen.json").toString(), "overridden_remote_url");
        server.enqueue(new MockResponse().setBody(offer.replace("https://site.test/", "https://site.test/shop")));
        assertEquals("https://site.test/shop", next(launch(new Intent(Intent.ACTION_MAIN))).getStringExtra("url"));
        // takeRequest returns requests in arrival order, so the first two (config and list) are
        // skipped to reach the relaunch's request.
        server.takeRequest();
        server.takeRequest();
        assertEquals("/chosen.json", server.takeRequest().getPath());
        // The latest dialog is still the one from before, so no new choice dialog was shown.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deepLinkOpensItsUrl() throws Exception {
        String link = "https://site.test/article?id=5";
        server.enqueue(new MockResponse().setBody(NO_TABS));
        // A VIEW intent carrying the link's URI. With NO_TABS the launcher is expected to start
        // the main page and then the link, with topbar_force_show set.
        List<Intent> pages = started(launch(served(new Intent(Intent.ACTION_VIEW, Uri.parse(link)))));
        // the main page first, as it is not open yet, then the link
        assertEquals(2, pages.size());
        assertEquals("https://site.test/page", pages.get(0).getStringExtra("url"));
        assertEquals(LinkActivity.class.getName(), screen(pages.get(1)));
        assertEquals(link, pages.get(1).getStringExtra("url"));
        assertTrue(pages.get(1).getBooleanExtra("topbar_force_show", false));

        // main page open: the link alone
        server.enqueue(new MockResponse().setBody(NO_TABS));
        // The previous launch already started the main page, so only the link's page is started.
        assertEquals("https://site.test/b", next(launch(served(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.test/b"))))).getStringExtra("url"));
        // the main page closed, the process lives on: the main page first again
        ActivityController<LinkActivity> page = Robolectric.buildActivity(LinkActivity.class, pages.get(0)).setup();
        page.get().finish();
        page.pause().stop().destroy();
        server.enqueue(new MockResponse().setBody(NO_TABS));
        assertEquals(2, started(launch(served(new Intent(Intent.ACTION_VIEW, Uri.parse(link))))).size());

        // tabs: the link reaches the open main screen (single task) and loads in its linking content
        server.enqueue(new MockResponse().setBody(TABS));
        // Clearing MainPageOpened makes this launch start the main screen again before the link.
        MainPageOpened.clear(app);
        pages = started(launch(served(new Intent(Intent.ACTION_VIEW, Uri.parse(link)))));
        assertEquals(MainActivity.class.getName(), screen(pages.get(1)));
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class), 0);
        // Robolectric does not route the second intent to a running instance, so the singleTask
        // mode is checked in the manifest and newIntent delivers the intent by hand. The link then
        // loads in the tab_content_linking web view.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, pages.get(0)).setup();
        main.newIntent(pages.get(1));
        WebView web = main.get().findViewById(R.id.tab_content_linking).findViewById(R.id.webview);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());

        // a link matching a tab's URL pattern selects that tab
        server.enqueue(new MockResponse().setBody(TABS));
        // This link matches the second tab's urlRegex, so delivering it selects tab index 1.
        main.newIntent(next(launch(served(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.test/news/7"))))));
        assertEquals(1, ((TabLayout) main.get().findViewById(R.id.tab_bar)).getSelectedTabPosition());

        // the main screen closed: a new one, then the link over it
        main.get().finish();
        main.pause().stop().destroy();
        server.enqueue(new MockResponse().setBody(TABS));
        pages = started(launch(served(new Intent(Intent.ACTION_VIEW, Uri.parse(link)))));
        // With the main screen destroyed, the launcher starts a new main screen and then the link,
        // two intents in total.
        assertEquals(2, pages.size());
        main = Robolectric.buildActivity(MainActivity.class, pages.get(0)).setup();
        main.newIntent(pages.get(1));
        web = main.get().findViewById(R.id.tab_content_linking).findViewById(R.id.webview);
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }
}
