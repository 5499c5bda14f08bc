package com.landaria.ui.fragments.interfaces;

import android.webkit.WebView;

import com.landaria.config.entities.ConfTabItem;
import com.landaria.ui.fragments.bases.FTabBase;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.webview.IUrlNavigation;
import com.landaria.webview.UrlNavigation;
import com.landaria.webview.download.FileDownloader;

/**
 * What the tab contents (FTabBase.activityListener) and the web view clients ask of the activity
 * holding them.
 */
public interface IMainCommunicator extends IUrlNavigation {
    /**
     * The url navigation this interface also stands for.
     */
    UrlNavigation getUrlNav();

    FileDownloader getFileDownloader(WebView webView);

    /**
     * A tab content left its own url (fromUrl) for toUrl.
     */
    void onPageChanged(String fromUrl, String toUrl);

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

    /**
     * A url from a push notification or a deep link to open.
     */
    void openUrlFromPushOrLinking(String url);

    /**
     * The url configured for the tab type.
     */
    String getUrlForTabType(TabItemType tabType);
}
