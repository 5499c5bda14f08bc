package com.landaria.injecting;

import com.landaria.webview.interfaces.ISlideWebView;

/**
 * Runs code in a web view's page.
 */
public class HCodeInjecting {
    private static HCodeInjecting sInstance;

    public static synchronized HCodeInjecting instance() {
        if (sInstance == null)
            sInstance = new HCodeInjecting();
        return sInstance;
    }

    /**
     * Private, so instance() is the only way to get one.
     */
    private HCodeInjecting() { }

    /** Runs the script as it is given. */
    public void injectRawJS(ISlideWebView view, String js) {
        // The caller must pass complete script; nothing is added or escaped.
        view.runJavascript(js);
    }
}
