package com.landaria.utils;

import android.net.Uri;

public class UUrl {

    /** Prefixes of history entries that are no page of a site, so back navigation skips them. */
    private static final String[] EXCEPTION_LIST = {"about:", "data:"};

    public static boolean urlsMatchOnPathAndQuery(String url1, String url2) {
        return urlsMatchOnPathAndQuery(url1, url2, false);
    }

    /**
     * True when both urls have the same path (a trailing slash ignored) and query. Scheme, host
     * and fragment are not compared, so a relative url matches its absolute form. With matchHost
     * the hosts (case ignored) must be equal as well. A null url matches nothing.
     */
    public static boolean urlsMatchOnPathAndQuery(String url1, String url2, boolean matchHost) {
        if (url1 == null || url2 == null)
            return false;

        Uri uri1 = Uri.parse(url1);
        Uri uri2 = Uri.parse(url2);
        // String.valueOf turns a missing host into "null", so two host-less (relative) urls count
        // as the same host.
        if (matchHost && !String.valueOf(uri1.getHost()).equalsIgnoreCase(String.valueOf(uri2.getHost())))
            return false;

        return path(uri1).equals(path(uri2)) && query(uri1).equals(query(uri2));
    }

    private static String path(Uri uri) {
        // An opaque url such as about:blank has no path; its scheme-specific part stands in, e.g.
        // "blank".
        String path = uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.getPath();
        if (path == null)
            return "";
        // Strips every trailing slash, so "/news//" matches "/news", and "/" becomes "".
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path;
    }

    private static String query(Uri uri) {
        // Null and opaque give "", so a url without a query matches one with an empty query.
        return uri.isOpaque() || uri.getQuery() == null ? "" : uri.getQuery();
    }

    /** The host of the url, e.g. "www.example.com" for "https://www.example.com/news". */
    public static String getDomain(String url) {
        // A url without a host, e.g. a relative one, gives null.
        return Uri.parse(url).getHost();
    }

    public static boolean isUrlInExceptionList(String url) {
        for (String prefix : EXCEPTION_LIST) {
            // Case-sensitive prefix test; url must not be null.
            if (url.startsWith(prefix))
                return true;
        }
        return false;
    }
}
