package com.landaria.webview.cookies;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * OkHttp's cookie jar over the web views' cookie store, so the app's own requests carry the
 * cookies the pages got and keep the ones they get.
 */
public class HCookies implements CookieJar {

    /** The web views (and this jar) accept cookies. */
    public static void enable() {
        CookieManager.getInstance().setAcceptCookie(true);
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (Cookie cookie : cookies)
            CookieManager.getInstance().setCookie(url.toString(), cookie.toString());
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> res = new ArrayList<>();
        String cookies = CookieManager.getInstance().getCookie(url.toString());
        if (cookies == null)
            return res;

        // getCookie gives "a=1; b=2"; each pair is parsed against the request url, and pairs that
        // fail to parse are dropped.
        for (String pair : cookies.split(";")) {
            Cookie cookie = Cookie.parse(url, pair.trim());
            if (cookie != null)
                res.add(cookie);
        }
        return res;
    }
}
