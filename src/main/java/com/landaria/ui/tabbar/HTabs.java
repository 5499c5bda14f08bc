package com.landaria.ui.tabbar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.landaria.R;
import com.landaria.cache.HRemoteImageCache;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfStyling;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.utils.UMisc;
import com.landaria.utils.UString;
import com.landaria.utils.UUrl;
import com.landaria.utils.UViews;

import java.io.File;
import java.util.ArrayList;

/**
 * The tab bar of the main screen (R.id.tab_bar): one tab per configured item, each with a content
 * container in a_main that is shown while its tab is selected. The bar slides out of view as the
 * page scrolls down and back as it scrolls up.
 */
public class HTabs implements TabLayout.OnTabSelectedListener {

    private static final String TAG = UString.makeTag(HTabs.class);

    /**
     * One per content slot of MainActivity.
     */
    private static final int MAX_TABS = 5;

    private final Activity mActivity;
    private final ITabBarListener mListener;
    private TabLayout mBar;

    private TabItemType mCurrent = TabItemType.FIRST;
    private int mLastIndex = 0;
    private boolean mCurrentOnTabUrl = true;
    private boolean mInitialized = false;

    /**
     * Pixels of the bar slid out of view.
     */
    private int mHidden = 0;

    public HTabs(Activity activity, ITabBarListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * Builds the bar from the configured items (labels, cached icons, styling colours), has the
     * listener create each tab's content and the LINKING one, and shows the first tab.
     */
    public void setupTabs(Activity activity) {
        mBar = activity.findViewById(R.id.tab_bar);

        ConfStyling styling = AppConfig.instance().styling;
        // Without configured colours the bar keeps its own.
        if (UString.stringExists(styling.uiTabBckgndColor))
            UViews.parseAndSetBackgroundColor(mBar, styling.uiTabBckgndColor);
        if (UString.stringsExist(styling.uiTabDefaultColor, styling.uiTabSelectedColor)) {
            try {
                int selected = Color.parseColor(styling.uiTabSelectedColor);
                mBar.setTabTextColors(Color.parseColor(styling.uiTabDefaultColor), selected);
                mBar.setSelectedTabIndicatorColor(selected);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        // Icons follow the same default and selected colours as the labels.
        mBar.setTabIconTint(mBar.getTabTextColors());

        ArrayList<ConfTabItem> items = AppConfig.instance().tab.items;
        for (int i = 0; i < items.size() && i < MAX_TABS; i++) {
            ConfTabItem item = items.get(i);
            // Item i goes to slot i, so tab index, item index and slot agree.
            TabItemType type = TabItemType.values()[i];
            // An alerts item takes ALERTS, whose position becomes i; for example, alerts at index
            // 2 gives ALERTS.position 2 and leaves THIRD without a tab.
            if (ConfTabItem.JsonTabItemType.ALERTS.isType(item.tabType)) {
                type = TabItemType.ALERTS;
                type.position = i;
            }
            // Only the first tab is added selected; the listener is added after the loop, so this
            // selection calls no onTabSelected.
            mBar.addTab(mBar.newTab().setText(item.label).setTag(type), i == 0);
            mListener.setTabContentForTabType(type, item, item.preload);
        }
        // The LINKING content has no item and is never preloaded.
        mListener.setTabContentForTabType(TabItemType.LINKING, null, false);
        // Icons not cached yet are picked up later by contentViewChanged.
        loadIcons();

        mBar.setVisibility(AppConfig.instance().tab.showTabMenu ? View.VISIBLE : View.GONE);
        mBar.addOnTabSelectedListener(this);
        // Shows the first content without select, so no onTabSelected and no state report at
        // setup.
        showContent(TabItemType.FIRST);
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * The splash screen is gone and the tabs are in use.
     */
    public void onInitialLoadingFinished() {
        mInitialized = true;
    }

    public TabItemType getCurrentSelectedTab() {
        return mCurrent;
    }

    public String getCurSelectedTabLabel() {
        // A tab without text gives "null".
        return String.valueOf(mBar.getTabAt(mBar.getSelectedTabPosition()).getText());
    }

    public String getUrlForTabType(TabItemType type) {
        ArrayList<ConfTabItem> items = AppConfig.instance().tab.items;
        // "" for LINKING and for a slot past the configured items.
        return type != TabItemType.LINKING && type.position < items.size() ? items.get(type.position).url : "";
    }

    public void jumpToFirstTab() {
        mBar.getTabAt(0).select();
    }

    public void jumpToAlertsTab() {
        for (int i = 0; i < mBar.getTabCount(); i++) {
            // Selecting calls onTabSelected, or onTabReselected when the tab is already selected,
            // and both go through select.
            if (mBar.getTabAt(i).getTag() == TabItemType.ALERTS)
                mBar.getTabAt(i).select();
        }
    }

    /**
     * Shows the LINKING content, which has no tab in the bar.
     */
    public void jumpToLinkingTab() {
        select(TabItemType.LINKING);
    }

    /**
     * Selects the web tab whose url (or url pattern) matches the url.
     *
     * @return true when there was one
     */
    public boolean switchToTabWithUrl(String url) {
        ArrayList<ConfTabItem> items = AppConfig.instance().tab.items;
        for (int i = 0; i < mBar.getTabCount(); i++) {
            // Tab i pairs with item i because the tabs were added in item order.
            ConfTabItem item = items.get(i);
            // The alerts tab never matches by url, and an empty pattern counts as no pattern.
            if (mBar.getTabAt(i).getTag() != TabItemType.ALERTS && UString.stringExists(item.url)
                    && (UUrl.urlsMatchOnPathAndQuery(item.url, url, true)
                    || (!item.urlRegexPattern.pattern().isEmpty() && item.urlRegexPattern.matcher(url).matches()))) {
                mBar.getTabAt(i).select();
                return true;
            }
        }
        return false;
    }

    /**
     * The selected tab's page is (true) or is no longer (false) the tab's own url.
     */
    public void changeTabState(boolean isOnTabUrl, String tabUrl) {
        mCurrentOnTabUrl = isOnTabUrl;
    }

    /**
     * A tab whose page left its own url is brought back to it.
     *
     * @return true when the back press was used
     */
    public boolean onBackPress() {
        // LINKING has no url of its own to go back to.
        if (mCurrentOnTabUrl || mCurrent == TabItemType.LINKING)
            return false;
        mCurrentOnTabUrl = true;
        // The listener hears the tab selected again, which brings its page back; the content shown
        // and the bar stay as they are.
        mListener.onTabSelected(mCurrent);
        return true;
    }

    public void onFullscreenToggled(boolean fullscreen) {
        // Full screen always hides the bar; otherwise the configuration decides.
        mBar.setVisibility(!fullscreen && AppConfig.instance().tab.showTabMenu ? View.VISIBLE : View.GONE);
    }

    public void fullyShowTabBarOnScroll(boolean animate) {
        moveBar(0, animate);
    }

    /**
     * The page scrolled by delta pixels: the bar slides out by as much (down) or back (up).
     */
    public void onWebViewVerticalScrolled(int delta) {
        // Clamped to 0..height; for example, with height 56 and 50 hidden, delta 20 gives 56, and
        // delta -60 from 10 gives 0. A hidden bar ignores scrolling.
        if (mBar.getVisibility() == View.VISIBLE)
            moveBar(Math.max(0, Math.min(mBar.getHeight(), mHidden + delta)), false);
    }

    /**
     * A half slid bar goes all the way out or back, whichever is nearer.
     */
    public void onWebViewStoppedScrolling() {
        int height = mBar.getHeight();
        // Only a partly slid bar moves; with height 56, 20 hidden goes back to 0, and 28 or more
        // goes fully out.
        if (mHidden > 0 && mHidden < height)
            moveBar(mHidden * 2 < height ? 0 : height, true);
    }

    public void contentViewChanged() {
        contentViewChanged(false);
    }

    /**
     * Puts in the icons cached since, then reports the bar's height and state once it is laid out.
     */
    public void contentViewChanged(final boolean animate) {
        loadIcons();
        // Posted so the height is read after layout.
        mBar.post(new Runnable() {
            @Override
            public void run() {
                mListener.onTabBarHeightChanged(mBar.getHeight());
                report(animate);
            }
        });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        select((TabItemType) tab.getTag());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    /**
     * Tapping the selected tab again selects it anew (and leaves LINKING for it).
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // This also brings a tab that left its own url back to it, and leaves LINKING.
        select((TabItemType) tab.getTag());
    }

    private void select(TabItemType type) {
        showContent(type);
        mCurrentOnTabUrl = true;
        // The content is shown before the listener hears of it.
        mListener.onTabSelected(type);
        // The running slide is stopped so it cannot move the bar after it is shown in full.
        mBar.animate().cancel();
        mBar.setTranslationY(mHidden = 0);
        // Reported even when the bar did not move, so the new index reaches the listener.
        report(false);
    }

    private void showContent(TabItemType type) {
        mCurrent = type;
        // Every container, LINKING and ALERTS included, is hidden except the one shown.
        for (TabItemType t : TabItemType.values())
            mActivity.findViewById(t.tabContentFrameLayoutId).setVisibility(t == type ? View.VISIBLE : View.GONE);

        if (type != TabItemType.LINKING) {
            // ALERTS reads the item at the position setupTabs gave it; an item without a colour
            // falls back to the styling's status bar colour.
            String color = AppConfig.instance().tab.items.get(type.position).statusBarColor;
            mListener.setStatusBarColorForTab(UString.stringExists(color) ? color : AppConfig.instance().styling.statusBarColor);
        }
    }

    private void moveBar(int hidden, boolean animate) {
        // Reports only on a change; for example, scrolling up on a fully shown bar stays at 0 and
        // reports nothing.
        boolean moved = hidden != mHidden;
        mHidden = hidden;
        // Stops a running slide from overwriting the new position.
        mBar.animate().cancel();
        if (animate)
            mBar.animate().translationY(hidden);
        else
            mBar.setTranslationY(hidden);
        if (moved)
            report(animate);
    }

    private void report(boolean animate) {
        int index = mBar.getSelectedTabPosition();
        mListener.onTabBarStateChanged(index, mLastIndex, mHidden, mBar.getHeight(), animate);
        // fromIndex is the index at the previous report, so both are equal when the bar only
        // slides.
        mLastIndex = index;
    }

    /**
     * Tab icons from the files HRemoteImageCache keeps; an icon not cached yet is left out.
     */
    private void loadIcons() {
        ArrayList<ConfTabItem> items = AppConfig.instance().tab.items;
        for (int i = 0; i < mBar.getTabCount(); i++) {
            TabLayout.Tab tab = mBar.getTabAt(i);
            String iconURL = items.get(i).iconURL;
            // Tabs that already have an icon are skipped, so repeated calls only add icons that
            // were cached since.
            if (tab.getIcon() == null && UString.stringExists(iconURL)) {
                // The cached file is named after the md5 of the icon url.
                File file = HRemoteImageCache.getIconFilePath(mActivity, UMisc.md5(iconURL));
                if (file != null && file.exists())
                    tab.setIcon(new BitmapDrawable(mActivity.getResources(), file.getAbsolutePath()));
            }
        }
    }
}
