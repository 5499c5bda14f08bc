/*
 * Robolectric tests start LinkActivity with the intent extras that the launcher and main screen
 * pass. Each test runs against a minimal configuration installed through TestSupport.useConfig.
 * The tests check how the top-bar back and footer buttons walk the web view history, that with the
 * ML plugin a header request to a local server precedes a single page fragment, and the share
 * chooser together with its timed share state.
 */
package com.landaria.ui.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.landaria.R;
import com.landaria.TestSupport;
import com.landaria.ui.fragments.FLinkWebview;
import com.landaria.webview.TUrlNavigation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Each test starts from a configuration that has only a main page URL. The plugin test
        // replaces it with its own.
        TestSupport.useConfig("{\"general\":{\"mainPageURL\":\"https://example.com/\"}}");
    }

    /** Started as the launcher and the main screen start it. */
    private static LinkActivity start(String url) {
        // need_to_preload is set, so the page loads on setup, as the first test's assertion on the
        // last loaded URL expects.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkActivity.class)
                .putExtra("url", url).putExtra("url_type", TUrlNavigation.INTERNAL)
                .putExtra("need_to_preload", true);
        return Robolectric.buildActivity(LinkActivity.class, intent).setup().get();
    }

    private static void clickTopbarBack(LinkActivity activity) {
        ViewGroup topbar = activity.findViewById(R.id.topbar);
        assertEquals(View.VISIBLE, topbar.getVisibility());
        // Clicks the first ImageButton child of the top bar. The bar must be visible, and the test
        // fails when it has no such button.
        for (int i = 0; i < topbar.getChildCount(); i++) {
            if (topbar.getChildAt(i) instanceof ImageButton) {
                topbar.getChildAt(i).performClick();
                return;
            }
        }
        fail("no back button on the top bar");
    }

    @Test
    public void showsThePageAndWalksBack() {
        LinkActivity activity = start("https://example.com/page");
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://example.com/page", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.browser_nav_footer).getVisibility());

        // History becomes [root, page, other a, other b], with b current. Top-bar back skips a to
        // reach page. Footer forward and back each move one step. Top-bar back from page reaches
        // root, and a further top-bar back finishes the screen.
        for (String url : new String[]{"https://example.com/", "https://example.com/page", "https://other.org/a", "https://other.org/b"})
            shadowOf(web).pushEntryToHistory(url);
        // the top bar back skips external pages to the last internal one
        clickTopbarBack(activity);
        assertEquals("https://example.com/page", web.getUrl());
        activity.findViewById(R.id.browser_nav_forward).performClick();
        assertEquals("https://other.org/a", web.getUrl());
        activity.findViewById(R.id.browser_nav_back).performClick();
        assertEquals("https://example.com/page", web.getUrl());
        clickTopbarBack(activity);
        assertEquals("https://example.com/", web.getUrl());
        assertFalse(activity.isFinishing());
        clickTopbarBack(activity);
        assertTrue(activity.isFinishing());

        // nothing to go back to but a blank page: the top bar back closes the screen
        activity = start("https://other.org/a");
        web = activity.findViewById(R.id.webview);
        // History [about:blank, other a]. The top-bar back finishes the screen instead of going to
        // the blank entry.
        shadowOf(web).pushEntryToHistory("about:blank");
        shadowOf(web).pushEntryToHistory("https://other.org/a");
        clickTopbarBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withThePluginThePageOpensOnceAfterTheHeader() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            // remoteServerRootURL points at the local server, and one empty 200 response answers
            // the header request.
            TestSupport.useConfig("{\"general\":{\"mainPageURL\":\"https://example.com/\",\"isMlPluginAvailable\":true,"
                    + "\"remoteServerRootURL\":\"http://127.0.0.1:" + server.getPort() + "/\"}}");
            server.enqueue(new MockResponse());
            LinkActivity activity = start("https://example.com/page");
            assertTrue(TestSupport.waitFor(() -> activity.findViewById(R.id.webview) != null, 10_000));
            // the header's answer started the page; nothing starts it a second time
            TestSupport.waitFor(() -> pages(activity) > 1, 1000);
            assertEquals(1, pages(activity));
            assertEquals(1, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }

    private static long pages(LinkActivity activity) {
        // Counts FLinkWebview fragments in the platform fragment manager, one per started page.
        return activity.getFragmentManager().getFragments().stream().filter(f -> f instanceof FLinkWebview).count();
    }

    @Test
    public void shareButtonSharesTheCurrentPageUnderTheOverlay() {
        LinkActivity activity = start("https://example.com/page");
        WebView web = activity.findViewById(R.id.webview);
        shadowOf(web).pushEntryToHistory("https://example.com/page");
        // The current entry is now /second, which is what the share should send.
        shadowOf(web).pushEntryToHistory("https://example.com/second");
        activity.findViewById(R.id.browser_nav_share).performClick();

        // A chooser wrapping a plain-text ACTION_SEND whose text is the current URL.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://example.com/second", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isShareUndergoing());
        // Advancing the main looper by 3.5 seconds must clear isShareUndergoing, so the share
        // state ends within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertFalse(activity.isShareUndergoing());
    }
}
