package com.landaria.ui.fragments.interfaces;

import android.view.View;

/**
 * What the alerts tab's pages ask of the tab holding them.
 */
public interface IAlertsTabChildrenCommunicator {
    void showClearAllOverlay(View.OnClickListener listener);

    void hideClearAllOverlay();

    /**
     * Opens a push notification's url in the alerts tab.
     */
    void openUrlFromPush(String url);

    void reloadWebView();
}
