package com.landaria.loginregister;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landaria.R;
import com.landaria.TestSupport;
import com.landaria.config.entities.AppConfig;
import com.landaria.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login (job 12): the `ml_username` header of remoteServerRootURL (a local server here), the
 * configured URL patterns and the login modal of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Counts header requests; start() and the login steps wait for exact counts.
     */
    private final AtomicInteger served = new AtomicInteger();
    /**
     * volatile: the server thread reads it for every response. Empty means signed out.
     */
    private volatile String username = "";
    private String root;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = new MockResponse().setHeader("ml_username", username);
                served.incrementAndGet();
                return response;
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        root = "http://127.0.0.1:" + server.getPort() + "/";
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** With the ML plugin the start asks remoteServerRootURL for the header; without, there is no such URL. */
    private void start(boolean loginOnStart, boolean backButton, boolean mlPlugin) throws Exception {
        // Without the ML plugin remoteServerRootURL is empty, so no header request is made.
        TestSupport.useConfig("{\"general\":{\"mainPageURL\":\"" + root + "\",\"remoteServerRootURL\":\"" + (mlPlugin ? root : "")
                + "\",\"isMlPluginAvailable\":" + mlPlugin + "},\"login\":{\"isEnabled\":true,\"showLoginOnStart\":" + loginOnStart
                + ",\"showConnectScreenBackBtn\":" + backButton + ",\"loginUrl\":\"" + root + "login\","
                + "\"loginPattern\":\".*/login.*\",\"signUpPattern\":\".*/register.*\",\"logoutPattern\":\".*/logged-out\","
                + "\"loginSuccessPattern\":\".*/welcome\"},\"tab\":{\"items\":[{\"label\":\"Home\",\"url\":\"" + root
                + "\"},{\"label\":\"News\",\"url\":\"" + root + "news\"}]}}");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ready once the expected header requests have gone out and the second tab exists. With
        // login on start, the modal must also be showing.
        assertTrue(TestSupport.waitFor(() -> served.get() == (mlPlugin ? 1 : 0) && activity.getTab(1) != null
                && (!loginOnStart || activity.isLoginModalShowing()), 10000));
    }

    private WebView tabWebView(int position) {
        return (WebView) activity.getTab(position).getView().findViewById(R.id.webview);
    }

    private WebView modalWebView() {
        return (WebView) activity.findViewById(R.id.login_modal_container).findViewById(R.id.webview);
    }

    private static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void headerRequestLogsInAndOut() throws Exception {
        // ML plugin and login on start: the modal opens on loginUrl with nobody logged in.
        start(true, false, true);
        assertFalse(HUser.instance().isLoggedIn());
        assertEquals(root + "login", shadowOf(modalWebView()).getLastLoadedUrl());

        // the user signs in on the login page; the next page's commit asks the server
        username = "alice";
        // Moves the tab off root first, so its return to root below shows that it was reloaded.
        tabWebView(0).loadUrl(root + "elsewhere"); // to see the tab reload
        client(modalWebView()).onPageCommitVisible(modalWebView(), root + "account");
        // logged in: the modal hides, the tabs reload behind a new splash screen, which asks again
        assertTrue(TestSupport.waitFor(() -> !activity.isLoginModalShowing() && served.get() == 3, 10000));
        assertEquals("alice", HUser.instance().getMlPluginUserId());
        assertEquals(root, shadowOf(tabWebView(0)).getLastLoadedUrl());

        // signed out elsewhere: the next page's header is empty
        username = "";
        // An empty header on a page commit counts as signed out and brings the modal back.
        client(tabWebView(0)).onPageCommitVisible(tabWebView(0), root);
        assertTrue(TestSupport.waitFor(() -> activity.isLoginModalShowing(), 10000));
        assertFalse(HUser.instance().isLoggedIn());
    }

    @Test
    public void connectUrlsOpenAndCloseTheModal() throws Exception {
        // No ML plugin, so only the URL patterns drive login; the back button is allowed.
        start(false, true, false);
        assertFalse(activity.isLoginModalShowing());
        WebView tab = tabWebView(0);
        // The tab's page is reported finished before links are tried on it, as again after the
        // reload below.
        client(tab).onPageFinished(tab, root);

        // a register link opens the modal with that page; back leaves it
        assertTrue(client(tab).shouldOverrideUrlLoading(tab, TestSupport.request(root + "register?step=1")));
        assertTrue(TestSupport.waitFor(() -> activity.isLoginModalShowing() && modalWebView() != null, 5000));
        assertEquals(root + "register?step=1", shadowOf(modalWebView()).getLastLoadedUrl());
        // With showConnectScreenBackBtn on, back closes the modal.
        activity.onBackPressed();
        assertFalse(activity.isLoginModalShowing());

        // a login link opens the login page; its page reaching the success URL closes it, logged in
        assertTrue(client(tab).shouldOverrideUrlLoading(tab, TestSupport.request(root + "login")));
        assertTrue(TestSupport.waitFor(() -> activity.isLoginModalShowing()
                && (root + "login").equals(shadowOf(modalWebView()).getLastLoadedUrl()), 5000));
        tab.loadUrl(root + "elsewhere"); // to see the tab reload
        // Starting a URL that matches loginSuccessPattern is enough; the page need not finish.
        client(modalWebView()).onPageStarted(modalWebView(), root + "welcome", null);
        // Tab 0 going back to root is the reload that follows the login.
        assertTrue(TestSupport.waitFor(() -> root.equals(shadowOf(tabWebView(0)).getLastLoadedUrl()), 5000));
        assertFalse(activity.isLoginModalShowing());
        assertTrue(HUser.instance().isLoggedIn());

        // once the reloaded page is there, its logout link logs out and shows the login modal again
        client(tab).onPageFinished(tab, root);
        assertTrue(client(tab).shouldOverrideUrlLoading(tab, TestSupport.request(root + "logged-out")));
        assertTrue(TestSupport.waitFor(() -> activity.isLoginModalShowing(), 5000));
        assertFalse(HUser.instance().isLoggedIn());
    }

    @Test
    public void backKeepsTheLoginOnStartWithoutBackButton() throws Exception {
        start(true, false, false);
        // Without a back button, the login modal shown at start stays, and the activity does not
        // finish.
        activity.onBackPressed();
        assertTrue(activity.isLoginModalShowing());
        assertFalse(activity.isFinishing());

        // The flag is read at each back press, so changing it takes effect at once.
        AppConfig.instance().login.showConnectScreenBackBtn = true;
        activity.onBackPressed();
        assertFalse(activity.isLoginModalShowing());
    }
}
