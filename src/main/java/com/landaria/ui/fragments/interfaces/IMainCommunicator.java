package com.landaria.ui.fragments.interfaces;

import android.app.Fragment;
import android.webkit.WebView;

import com.landaria.config.entities.ConfTabItem;
import com.landaria.ui.fragments.bases.FTabBase;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.TUrlNavigation;
import com.landaria.webview.UrlNavigation;
import com.landaria.webview.download.FileDownloader;
import com.landaria.webview.interfaces.ISlideWebView;

/**
 * What the tab contents (FTabBase.activityListener) and the web view clients ask of the activity
 * holding them.
 */
public interface IMainCommunicator {
    UrlNavigation getUrlNav();

    FileDownloader getFileDownloader(WebView webView);

    boolean canLoadUrl(String url, TUrlNavigation navigation, Fragment fragment);

    boolean loadingUrl(String url, TUrlNavigation navigation, Fragment fragment);

    boolean isUrlInAnotherTab(String url);

    boolean isExternalBrowserUrlOpeningAllowed(String url);

    boolean isLoginModalShowing();

    void onPageStartedLoading(ISlideWebView view, String url, Fragment fragment);

    void onPageFinishedLoading(ISlideWebView view, String url, Fragment fragment);

    void onPageCommitVisible(ISlideWebView view, String url, Fragment fragment);

    void onReceivedError(ISlideWebView view, int errorCode, String description, String failingUrl, Fragment fragment);

    void pageUnavailablePlaceholderDisplayed(IUrlNavigation.AvailabilityStatus status);

    /**
     * A tab content left its own url (fromUrl) for toUrl.
     */
    void onPageChanged(String fromUrl, String toUrl);

    void onHTMLObtained(ISlideWebView view, String html, Fragment fragment);

    void onShareStarted(String data);

    void onShareFinished(boolean success);

    boolean isShareUndergoing();

    /**
     * Loading progress (0..100) of a tab content's page.
     */
    void onTabContentProgress(FTabBase tab, String url, ConfTabItem tabItem, int progress);

    /**
     * The web view scrolled by delta pixels (down is positive).
     */
    void onWebViewVerticalScrolled(int delta);

    void onWebViewStoppedScrolling();

    void onToggleFullScreen(boolean fullScreen);

    void onFullscreenToggled(boolean fullscreen);

    void bringToForeground();

    void sendToBackground();

    void openUrlFromPushOrLinking(String url);

    String getUrlForTabType(TabItemType tabType);
}
