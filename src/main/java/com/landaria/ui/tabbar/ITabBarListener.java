package com.landaria.ui.tabbar;

import com.landaria.config.entities.ConfTabItem;

/**
 * What HTabs tells the activity about the tab bar.
 */
public interface ITabBarListener {
    /**
     * Creates the content of a tab type (tabItem is null for LINKING).
     */
    void setTabContentForTabType(TabItemType toType, ConfTabItem tabItem, boolean startPreload);

    /**
     * Also called when the selected tab is tapped again and when the back press brings a tab back
     * to its url.
     */
    void onTabSelected(TabItemType selectedTab);

    void setStatusBarColorForTab(String color);

    /**
     * The bar moved: the selected tab index (toIndex) and the one before (fromIndex), the pixels
     * of the bar slid out of view (diff) and its height.
     */
    void onTabBarStateChanged(int toIndex, int fromIndex, int diff, int height, boolean animate);

    /**
     * Called after layout, from a post in HTabs.contentViewChanged.
     */
    void onTabBarHeightChanged(int toHeight);
}
