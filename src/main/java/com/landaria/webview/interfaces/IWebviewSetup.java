/*
 * Configures a web view for the fragment that holds it, given the activity, the parent callbacks
 * and a cache directory.
 */
package com.landaria.webview.interfaces;

import android.app.Activity;
import android.app.Fragment;

import java.io.File;

public interface IWebviewSetup {
    void setupWebView(Activity act, ISlideWebView webview, IWebViewToParentComm parent, File cacheDir, Fragment fragment);
}
