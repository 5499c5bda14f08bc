/*
 * Checks that the login header request the main screen sends at start carries the cookies the web
 * view's CookieManager holds for the server root, and that a Set-Cookie in the reply is written
 * back into that cookie store.
 */
package com.landaria.webview.cookies;

import android.webkit.CookieManager;

import com.landaria.TestSupport;
import com.landaria.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HCookiesTest {

    @Test
    public void headerRequestCarriesAndKeepsTheWebViewsCookies() throws Exception {
        TestSupport.reset();
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "token=xyz; Path=/"));
        // Port 0 lets the system choose a free port; root is built from the port actually bound.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String root = "http://127.0.0.1:" + server.getPort() + "/";
        // The cookie is stored before the activity is built, so it is already present when the
        // start-up request goes out.
        CookieManager.getInstance().setCookie(root, "session=abc");
        TestSupport.useConfig("{general:{mainPageURL:'" + root + "',remoteServerRootURL:'" + root
                + "',isMlPluginAvailable:true},tab:{items:[{label:'Home',url:'" + root + "'}]}}");

        // the main screen's start asks the site's root for the login header
        Robolectric.buildActivity(MainActivity.class).setup();
        // takeRequest returns null after 10 seconds without a request, and getHeader then throws,
        // failing the test.
        assertEquals("session=abc", server.takeRequest(10, TimeUnit.SECONDS).getHeader("Cookie"));
        // The reply's cookie reaches CookieManager only after the request completes, so this polls
        // for up to 5000 ms.
        assertTrue(TestSupport.waitFor(() -> String.valueOf(CookieManager.getInstance().getCookie(root)).contains("token=xyz"), 5000));
        server.shutdown();
    }
}
