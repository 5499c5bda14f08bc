/*
 * Lets java.net connections that use this CookieHandler read and store cookies in the WebView
 * cookie store, through one lazily created shared instance. get turns the store's cookie string
 * for a URI into a single Cookie request header. put copies every Set-Cookie and Set-Cookie2
 * response header value into the store for that URI.
 */
package com.landaria.webview.cookies;

import android.webkit.CookieManager;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.net CookieHandler over the web views' cookie store (android.webkit.CookieManager), so
 * plain Java connections share the web views' cookies.
 */
public class WebkitCookieManagerProxy extends CookieHandler {
    private static WebkitCookieManagerProxy sInstance;

    public static synchronized WebkitCookieManagerProxy instance() {
        if (sInstance == null)
            sInstance = new WebkitCookieManagerProxy();
        return sInstance;
    }

    private WebkitCookieManagerProxy() { }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        Map<String, List<String>> res = new HashMap<>();
        String cookies = CookieManager.getInstance().getCookie(uri.toString());
        // A URI without cookies gives an empty map, so no Cookie header is added.
        if (cookies != null && !cookies.isEmpty())
            res.put("Cookie", Collections.singletonList(cookies));
        return res;
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) {
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String key = header.getKey();
            // Header names are compared ignoring case; the null check skips entries without a
            // name, such as the status line's entry in HttpURLConnection's header map.
            if (key != null && (key.equalsIgnoreCase("Set-Cookie") || key.equalsIgnoreCase("Set-Cookie2"))) {
                for (String cookie : header.getValue())
                    CookieManager.getInstance().setCookie(uri.toString(), cookie);
            }
        }
    }
}
