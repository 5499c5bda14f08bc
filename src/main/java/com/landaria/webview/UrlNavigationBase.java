package com.landaria.webview;

import android.net.Uri;

import com.landaria.config.entities.AppConfig;

public class UrlNavigationBase {

    /**
     * True for a URL of the configured site: the main page's host or one of its subdomains
     * ("www." left aside).
     */
    public static boolean isInternalUri(Uri uri) {
        String host = uri == null ? null : uri.getHost();
        // Read on every call, so a changed main page URL takes effect at once.
        String siteHost = Uri.parse(AppConfig.instance().general.mainPageURL).getHost();

        if (host == null || siteHost == null)
            return false;

        host = bareHost(host);
        siteHost = bareHost(siteHost);

        return host.equals(siteHost) || host.endsWith("." + siteHost);
    }

    private static String bareHost(String host) {
        host = host.toLowerCase();
        return host.startsWith("www.") ? host.substring(4) : host;
    }
}
