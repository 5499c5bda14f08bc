package com.landaria.ui.tabbar;

import com.landaria.R;

/**
 * Where a tab content sits: its slot (the index of its configured item) and its container in
 * a_main. LINKING has no slot and no tab in the bar.
 */
public enum TabItemType {
    FIRST(0, R.id.tab_content_first),
    SECOND(1, R.id.tab_content_second),
    THIRD(2, R.id.tab_content_third),
    FOURTH(3, R.id.tab_content_fourth),
    FIFTH(4, R.id.tab_content_fifth),
    /**
     * The 4 is only a starting value; HTabs replaces it with the alerts item's index.
     */
    ALERTS(4, R.id.tab_content_alerts),
    /**
     * Position 5 lies past the five slots, and HTabs never looks up an item for LINKING.
     */
    LINKING(5, R.id.tab_content_linking);

    /**
     * The alerts item can be at any index of the configuration, so HTabs sets ALERTS' position
     * to it.
     */
    public int position;

    public final int tabContentFrameLayoutId;

    TabItemType(int position, int tabContentFrameLayoutId) {
        this.position = position;
        this.tabContentFrameLayoutId = tabContentFrameLayoutId;
    }
}
