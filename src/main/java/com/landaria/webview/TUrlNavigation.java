package com.landaria.webview;

/**
 * Whether a URL belongs to the configured site (INTERNAL) or not (EXTERNAL).
 */
public enum TUrlNavigation {
    /**
     * The host is the main page's or one of its subdomains; see isInternalUri.
     */
    INTERNAL,
    EXTERNAL
}
