/*
 * Tests what a tab's web view does with tapped links and with page failures by calling the clients
 * MainActivity set, as the engine would. Each test gets a fresh MockWebServer on a free loopback
 * port. base is the server's root URL and the first tab's address, and base + news is the second
 * tab's. setUp marks only the first tab's page as finished, which the redirect case depends on,
 * and tearDown shuts the server down. tap returns the client's answer: true when it handled the
 * link itself, false when the web view loads the URL.
 */
package com.landaria.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.android.material.tabs.TabLayout;
import com.landaria.R;
import com.landaria.TestSupport;
import com.landaria.config.entities.AppConfig;
import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.activities.MainActivity;
import com.landaria.webview.download.FileDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Navigation from a tab's web view and the page-unavailable overlay, the engine played by calling
 * the app's SlideWebviewClient on the web view MainActivity built.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideWebviewClientTest {
    /**
     * One server per test instance, started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    private String base;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        base = "http://127.0.0.1:" + server.getPort() + "/";
        TestSupport.useConfig("{general:{mainPageURL:'" + base + "'},tab:{items:["
                + "{label:'Home',url:'" + base + "'},{label:'News',url:'" + base + "news'}]}}");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the first tab's page has loaded; the second's has not
        shadowOf(web(0)).getWebViewClient().onPageFinished(web(0), base);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private WebView web(int tab) {
        // Tab 0 is Home at base, tab 1 is News at base + news.
        return activity.getTab(tab).getView().findViewById(R.id.webview);
    }

    /** A link the user taps in the page: the engine asks the client. */
    private boolean tap(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, TestSupport.request(url));
    }

    private Intent nextStarted() throws InterruptedException {
        // Waits up to the timeout for a started activity, then takes its intent, or null if none
        // came.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10_000);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void internalLinkOpensLinkScreenOrStaysInWebView() throws Exception {
        // The local server answers the tapped link with an HTML response.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html"));
        assertTrue(tap(web(0), base + "page"));
        Intent next = nextStarted();
        assertEquals(LinkActivity.class.getName(), next.getComponent().getClassName());
        // The link screen gets the URL and its type as extras.
        assertEquals(base + "page", next.getStringExtra("url"));
        assertEquals(TUrlNavigation.INTERNAL, next.getSerializableExtra("url_type"));

        // With new screens off for internal links, the client declines the link and nothing
        // starts.
        AppConfig.instance().navigation.openInternalLinksInNewScreen = false;
        assertFalse(tap(web(0), base + "other"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void externalLinkOpensBrowserUnlessKeptInApp() {
        // A web link on another host and a mailto link both go to the system as ACTION_VIEW of the
        // same URI.
        for (String url : new String[]{"https://other.example/x", "mailto:ann@example.com"}) {
            assertTrue(tap(web(0), url));
            Intent outside = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, outside.getAction());
            assertEquals(Uri.parse(url), outside.getData());
        }

        // until its first page has loaded, a tab follows where that page redirects
        assertFalse(tap(web(1), "https://other.example/landing"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Kept in the app and not in a new screen, an external link loads in the same web view.
        AppConfig.instance().navigation.openExternalLinksInApp = true;
        AppConfig.instance().navigation.openExternalLinksInNewScreen = false;
        assertFalse(tap(web(0), "https://other.example/y"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linkToAnotherTabsUrlSwitchesToThatTab() {
        TabLayout bar = activity.findViewById(R.id.tab_bar);
        bar.getTabAt(1).select();
        // base is tab 0's URL, so tapping it from tab 1 selects tab 0 and the client handles the
        // link.
        assertTrue(tap(web(1), base));
        assertEquals(0, bar.getSelectedTabPosition());
        // isShown needs the view and all its parents visible, so it tells which tab's page is on
        // screen.
        assertTrue(web(0).isShown());
        assertFalse(web(1).isShown());
    }

    @Test
    public void fileLinkIsDownloadedAndOpened() throws Exception {
        // the file is named by the server's header, else by the url
        for (String disposition : new String[]{"inline", "attachment; filename=\"report.pdf\""}) {
            // The first round has no filename; the second names report.pdf.
            MockResponse pdf = new MockResponse().setHeader("Content-Type", "application/pdf")
                    .setHeader("Content-Disposition", disposition).setBody("%PDF-test");
            // The same response is queued twice for each tap.
            server.enqueue(pdf);
            server.enqueue(pdf);
            assertTrue(tap(web(0), base + "doc.pdf"));
            Intent open = nextStarted();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals("application/pdf", open.getType());
            // The opened URI is a content URI of FileDownloader's authority, and its path is read
            // relative to the files directory.
            assertEquals(FileDownloader.AUTHORITY, open.getData().getAuthority());
            File saved = new File(activity.getFilesDir(), open.getData().getPath());
            assertEquals("%PDF-test", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            // The name is the stem, a number, then .pdf: for example doc12.pdf in the inline round
            // and report12.pdf in the attachment round.
            assertTrue(saved.getName(), saved.getName().matches((disposition.equals("inline") ? "doc" : "report") + "\\d+\\.pdf"));
        }
    }

    @Test
    public void offlineOrPageErrorShowsTheOverlayWhoseRetryReloads() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, starting tab 1's load shows its overlay at once.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.getTab(1).startUrlLoading();
        assertEquals(View.VISIBLE, overlay(1).getVisibility());
        // Connectivity comes back so later steps are not judged offline.
        shadowOf(cm).setActiveNetworkInfo(online);

        // the tab has loaded, then its web view fails on a page
        WebView view = web(0);
        // Progress 100 marks tab 0's page as loaded.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        shadowOf(view).pushEntryToHistory(base + "broken");
        assertEquals(View.GONE, overlay(0).getVisibility());
        // the page starts: its spinner turns, 40dp wide, until the page fails
        shadowOf(view).getWebViewClient().onPageStarted(view, base + "broken", null);
        ImageView spinner = activity.getTab(0).getView().findViewById(R.id.loading_link_container).findViewById(R.id.progress_background);
        assertTrue(((Animatable) spinner.getDrawable()).isRunning());
        // 40dp in pixels; at density 2.0 that is 80.
        assertEquals((int) (40 * activity.getResources().getDisplayMetrics().density), spinner.getLayoutParams().width);
        // an image of the page fails: the page stays
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://images.example/a.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The failed image is not for the main frame, so the overlay stays hidden.
        shadowOf(view).getWebViewClient().onReceivedError(view, image, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "lookup"; }
        });
        assertEquals(View.GONE, overlay(0).getVisibility());
        // The four-argument error for the page's own URL shows the overlay and stops the spinner.
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_BAD_URL, "bad", base + "broken");
        assertEquals(View.VISIBLE, overlay(0).getVisibility());
        assertFalse(((Animatable) spinner.getDrawable()).isRunning());

        // Try again loads the failed URL once more.
        overlay(0).findViewById(R.id.page_unavailable_overlay_try_again_card).performClick();
        assertEquals(base + "broken", shadowOf(view).getLastLoadedUrl());
    }

    private View overlay(int tab) {
        return activity.getTab(tab).getView().findViewById(R.id.page_unavailable_overlay_content_view);
    }
}
