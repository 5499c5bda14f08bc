/*
 * Web page tab with extra behaviour for LINKING tabs: the topbar is forced on, and both the topbar
 * back button and the system back go through onBackLinkingListener. That listener steps back in
 * web history and, once no usable previous page is left, returns to the first tab.
 */
package com.landaria.ui.fragments;

import android.view.View;

import com.landaria.config.entities.ConfTabItem;
import com.landaria.ui.activities.MainActivity;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.utils.UDebug;

public class FTabWebview extends FWebViewAbstract {

    //region constructors and lifecycle
    public FTabWebview() {
        super();
    }

    public FTabWebview(TabItemType tabItemType, ConfTabItem tabConfig) {
        super(tabItemType, tabConfig);

        // Only linking tabs force the topbar to show.
        overrideTopbarShowing = tabItemType == TabItemType.LINKING;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (tabItemAnchor == TabItemType.LINKING)
            overrideTopbarBackButton(onBackLinkingListener);
    }

    @Override
    public boolean onBackPress() {
        if (tabItemAnchor == TabItemType.LINKING) {
            // System back is always consumed for linking tabs; the listener ignores its view
            // argument, so null is passed.
            onBackLinkingListener.onClick(null);
            return true;
        }

        return super.onBackPress();
    }
    //endregion

    @Override
    public void markAsFirst() {
        super.markAsFirst();

        // bring the webview to the front
        if (web_view != null)
            web_view.bringToForeground();
    }

    @Override
    protected void reloadWebView() {
        UDebug.log("REFRESHING PAGE :: FTabWebview :: Original url :: " + super.getUrlForTab());

        web_view.clearHistory();
        // History and atLeastOneSiteLoaded are reset before reloading the tab's configured URL.
        atLeastOneSiteLoaded = false;
        web_view.loadUrl(super.getUrlForTab());
    }

    //region on back press listeners
    private final View.OnClickListener onBackLinkingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A blank previous page is not a back target; the fallback cast requires the host
            // activity to be MainActivity.
            if (web_view.canGoBack() && !web_view.isPreviousPageBlank()) {
                web_view.goBack();
                return;
            }

            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.navigateToFirstTab();
        }
    };
    //endregion
}
