/*
 * Hosts the alerts tab: a ViewPager with TabLayout holding an optional alerts page and a settings
 * page, labelled from the last configured tab item when it is an alerts tab. init copies those
 * labels into the public statics, which setupPages and FSettings read, so they are set before the
 * pages are built. Child pages call back through IAlertsTabChildrenCommunicator to show or hide
 * the clear-all overlay, which freezes paging, and to open URLs. Login changes are forwarded to
 * the settings page, a pending clear-all is cancelled when another tab is selected, and the active
 * page gets back presses first.
 */
package com.landaria.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.commonsware.cwac.pager.ArrayPagerAdapter;
import com.commonsware.cwac.pager.PageDescriptor;
import com.commonsware.cwac.pager.SimplePageDescriptor;
import com.google.android.material.tabs.TabLayout;
import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfStyling;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.helpers.TopbarHelper;
import com.landaria.ui.customviews.FreezableViewPager;
import com.landaria.ui.fragments.bases.FAlertsBase;
import com.landaria.ui.fragments.bases.FTabBase;
import com.landaria.ui.fragments.interfaces.IAlertsTabChildrenCommunicator;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.utils.UString;

import java.util.ArrayList;
import java.util.List;

public class FTabAlerts
        extends FTabBase
        implements IAlertsTabChildrenCommunicator {
    private static final String TAG = UString.makeTag(FTabAlerts.class);

    // global vars
    public static String TAB_ALERTS_ALERTS_LABEL = "Alerts";
    /**
     * Empty means the native pushes list is used; otherwise the alerts page is a web view of this
     * URL.
     */
    public static String TAB_ALERTS_ALERTS_URL = "";
    public static String TAB_ALERTS_INTERESTS_LABEL = "Interests";
    public static String TAB_ALERTS_SETTINGS_LABEL = "Settings";
    /**
     * Shown on the FSettings master switch; config may replace it, falling back to a string
     * resource when the configured value is empty.
     */
    public static String TAB_ALERTS_GENERAL_SWITCH_LABEL = "Receive alerts";
    public static String TAB_ALERTS_PUSH_SETTINGS_TITLE = "Push settings";
    /**
     * Shared with FSettings: raised whenever the master push switch changes and lowered when the
     * settings list binds its last row.
     */
    public static boolean isSwitchMove = false;
    /**
     * When false, setupPages adds no alerts page and settings is the only page.
     */
    public static boolean isTabAlertsDisplay = true;
    //end

    //region constants
    private int TAB_POS_INTERESTS = 1;
    //endregion

    //region UI
    private Toolbar topbar;
    private View clear_all_items_container;
    private View clear_all_items_border;
    private TextView clear_all_items_text;
    private TextView clear_all_items_icon;
    private FreezableViewPager pager;
    private TabLayout tabs;
    private AlertsViewPagerAdapter mAdapter;
    //endregion

    private List<Pair<Fragment, String>> mPages;

    //region lifecycle
    public FTabAlerts() {
        super();
    }

    public FTabAlerts(TabItemType tabItemAnchor) {
        this.tabItemAnchor = tabItemAnchor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_alerts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init(view);

        configureTopbar();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onLoginStateChanged(boolean isLoggedIn) {
        super.onLoginStateChanged(isLoggedIn);

        // Only FSettings pages are refreshed, so their tag list reapplies the requiresLogin
        // filter.
        for (Pair<Fragment, String> p : mPages)
            if (p != null)
                if (p.first instanceof FSettings) {
                    FSettings tab = ((FSettings) p.first);
                    tab.updateSwitchListOnLoginStateChanged();
                }
    }

    @Override
    public void onNewTabContentSelected(Fragment newTabContent) {
        super.onNewTabContentSelected(newTabContent);
        // Ignores a null selection and reselection of this tab itself.
        if (newTabContent == null || newTabContent.equals(this))
            return;

        // Only while the overlay is showing is the first FAlertsPushes page told to cancel; a
        // web-view alerts page is not notified.
        if (clear_all_items_container != null && clear_all_items_container.getVisibility() == View.VISIBLE) {
            for (Pair<Fragment, String> p : mPages)
                if (p != null)
                    if (p.first instanceof FAlertsPushes) {
                        FAlertsPushes tab = ((FAlertsPushes) p.first);
                        tab.cancelClearAll();
                        break;
                    }
        }
    }

    @Override
    public boolean onBackPress() {
        // Tab positions match page indexes because the tabs were set up from the pager, whose
        // descriptors follow mPages in order.
        int activeTabPos = tabs.getSelectedTabPosition();
        Fragment activeTab = mPages.get(activeTabPos).first;
        // The active page handles back first when it is an FAlertsBase; if it returns false, the
        // base tab handling runs.
        return activeTab instanceof FAlertsBase && ((FAlertsBase) activeTab).onBackPress() ? true : super.onBackPress();
    }
    //endregion

    //region interests communication
    @Override
    public void showClearAllOverlay(View.OnClickListener listener) {
        clear_all_items_container.setVisibility(View.VISIBLE);
        clear_all_items_container.setOnClickListener(listener);
        // Paging stays frozen until hideClearAllOverlay; taps on the overlay go to the listener
        // supplied by the child page.
        pager.setPagingEnabled(false);
    }

    @Override
    public void hideClearAllOverlay() {
        if (clear_all_items_container != null)
            clear_all_items_container.setVisibility(View.GONE);
        pager.setPagingEnabled(true);
    }

    @Override
    public void openUrlFromPush(String url) {
        // Forwards the URL unchanged to activityListener.
        activityListener.openUrlFromPushOrLinking(url);
    }

    @Override
    public void reloadWebView() {
        //do nothing here
    }
    //endregion

    //region geters, setters
    public void setContentBottomMargin(int bottomMargin) {
        // Assumes the pager's layout params are margin params; only the bottom margin changes.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) pager.getLayoutParams();
        params.bottomMargin = bottomMargin;
        pager.setLayoutParams(params);
    }

    public ViewPager getViewPager() {
        return pager;
    }
    //endregion

    //region business logic
    private void init(View view) {
        //region set color
        view.setBackgroundColor(Color.parseColor(AppConfig.instance().styling.viewBackgroundColor));
        //endregion

        topbar = view.findViewById(R.id.topbar);
        pager = view.findViewById(R.id.alerts_viewpager);
        clear_all_items_container = view.findViewById(R.id.alerts_top_tabs_clear_all_dropdown_container);
        clear_all_items_text = view.findViewById(R.id.alerts_top_tabs_clear_all_dropdown_text);
        clear_all_items_icon = view.findViewById(R.id.alerts_top_tabs_clear_all_dropdown_icon);
        clear_all_items_border = view.findViewById(R.id.alerts_top_tabs_clear_all_dropdown_border);
        tabs = view.findViewById(R.id.alerts_top_tabs);

        //region set the settings items
        int lastTabIndex = AppConfig.instance().tab.items.size();
        // Only the last configured tab is checked, at index size - 1. Example: with three tab
        // items, index 2 must be the alerts tab for these labels to apply.
        if (lastTabIndex > 0) {
            ConfTabItem tabConfig = AppConfig.instance().tab.items.get(lastTabIndex - 1);
            if (tabConfig.tabType.equals(ConfTabItem.JsonTabItemType.ALERTS.type)) {
                TAB_ALERTS_ALERTS_LABEL = tabConfig.tabAlertsLabel;
                TAB_ALERTS_ALERTS_URL = tabConfig.tabAlertsUrl;
                isTabAlertsDisplay = tabConfig.tabAlertsDisplay;
                TAB_ALERTS_INTERESTS_LABEL = tabConfig.tabAlertsInterestsLabel;
                TAB_ALERTS_SETTINGS_LABEL = tabConfig.tabAlertsSettingsLabel;
                // An empty configured label falls back to the app's string resource, which needs
                // the fragment to be attached to an activity.
                TAB_ALERTS_GENERAL_SWITCH_LABEL = tabConfig.tabAlertsGeneralSwitchLabel.isEmpty() ? getActivity().getString(R.string.receive_push_notifications) : tabConfig.tabAlertsGeneralSwitchLabel;
                TAB_ALERTS_PUSH_SETTINGS_TITLE = tabConfig.tabSettingsTitle.isEmpty() ? getActivity().getString(R.string.push_settings_title) : tabConfig.tabSettingsTitle;
            }
        }
        //endregion

        setupPages();

        // Each descriptor tag is the page class's simple name, which createFragment matches
        // against mPages; two pages of one class would both resolve to the first.
        ArrayList<PageDescriptor> pageDescriptors = new ArrayList<>();
        for (Pair<Fragment, String> p : mPages)
            pageDescriptors.add(new SimplePageDescriptor(p.first.getClass().getSimpleName(), ""));

        mAdapter = new AlertsViewPagerAdapter(getChildFragmentManager(), pageDescriptors);
        pager.setAdapter(mAdapter);
        // setupPages adds at most two pages, so with a limit of 5 every page stays created while
        // the pager lives.
        pager.setOffscreenPageLimit(5);

        //in RTL mode start on the page at TAB_POS_INTERESTS
        if (AppConfig.instance().general.isRTLEnabled) {
            // In RTL the settings page sits at index 0, so index 1 is the alerts page when it is
            // shown.
            pager.setCurrentItem(TAB_POS_INTERESTS);
        }

        // Tab titles come from getPageTitle, i.e. the labels stored in mPages.
        tabs.setupWithViewPager(pager);

        ConfStyling uiConfig = AppConfig.instance().styling;

        // Each color is parsed in its own try so a malformed string is only logged and the
        // remaining styling still applies.
        if (UString.stringExists(uiConfig.uiTabBckgndColor))
            try {
                int bgColor = Color.parseColor(uiConfig.uiTabBckgndColor);
                tabs.setBackgroundColor(bgColor);
                clear_all_items_container.setBackgroundColor(bgColor);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Log.e(TAG, e.getMessage());
            }

        if (UString.stringsExist(uiConfig.uiTabDefaultColor, uiConfig.uiTabSelectedColor)) {
            // Black is kept when the selected color fails to parse and is still used for the
            // clear-all text, icon and border.
            int selTextColor = Color.BLACK;

            try {
                selTextColor = Color.parseColor(uiConfig.uiTabSelectedColor);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Log.e(TAG, e.getMessage());
            }

            try {
                tabs.setTabTextColors(Color.parseColor(uiConfig.uiTabDefaultColor), selTextColor);
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Log.e(TAG, e.getMessage());
            }

            try {
                // This color is not covered by the stringsExist check, so a missing or bad value
                // is only logged.
                tabs.setSelectedTabIndicatorColor(Color.parseColor(uiConfig.alertsTabBarBottomLineSelector));
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                Log.e(TAG, e.getMessage());
            }

            clear_all_items_text.setTextColor(selTextColor);
            clear_all_items_icon.setTextColor(selTextColor);
            clear_all_items_border.setBackgroundColor(selTextColor);
        }
    }

    protected void configureTopbar() {
        // Nothing is changed unless the topbar is both enabled and fixed in config.
        if(!hasTopbar())
            return;

        topbar.setVisibility(View.VISIBLE); // resets state if it was gone
        topbar.setBackground(new ColorDrawable(Color.parseColor(AppConfig.instance().styling.topbarBackgroundColor)));
        // Consistent with hasBackButtonOnTopbar returning false.
        topbar.setNavigationIcon(null);
        TopbarHelper.setBanner(this);
    }

    @Override
    public boolean hasTopbar() {
        return AppConfig.instance().navigation.isTopbarEnabled && AppConfig.instance().styling.isTopbarFixed ;
    }

    @Override
    public boolean hasBackButtonOnTopbar() {
        return false;
    }

    private void setupPages() {
        // Rebuilt on every init, so a recreated view gets new page fragments.
        mPages = new ArrayList<>();
        if (FTabAlerts.isTabAlertsDisplay)
            mPages.add(new Pair<>(createAlertsPushesFragment(), TAB_ALERTS_ALERTS_LABEL));

        boolean isRTL = AppConfig.instance().general.isRTLEnabled;
        // mPages.size() is never negative, so insertIndex is the end of the list. Example: with
        // the alerts page shown, LTR gives [alerts, settings] and RTL gives [settings, alerts];
        // without it both give [settings].
        int insertIndex = Math.max(mPages.size(), 0);
        // FSettings gets this fragment as its communicator, which its learn-more button uses to
        // open a URL.
        mPages.add(isRTL ? 0 : insertIndex, new Pair<Fragment, String>(new FSettings(this), TAB_ALERTS_SETTINGS_LABEL));
    }

    private Fragment createAlertsPushesFragment() {
        Fragment fragment;

        // An empty URL selects the native list, which receives this fragment as its communicator;
        // otherwise a web view page is configured through the argument bundle.
        if (TAB_ALERTS_ALERTS_URL.isEmpty()) {
            fragment = new FAlertsPushes(this);
        } else {
            Bundle args = new Bundle();
            args.putString("url", TAB_ALERTS_ALERTS_URL);
            args.putBoolean("show_browser_nav", false);
            args.putBoolean("enable_swipe_to_refresh", false);
            args.putBoolean("enable_progress_bar", false);
            args.putBoolean("open_link_new_tab", true);
            args.putBoolean("inhibit_share_icon", true);
            args.putBoolean("inhibit_back_btn", true);
            fragment = new FLinkWebview();
            fragment.setArguments(args);
        }

        return fragment;
    }
    //endregion

    //region adaptors
    public class AlertsViewPagerAdapter extends ArrayPagerAdapter<Fragment> {
        public AlertsViewPagerAdapter(FragmentManager fm, ArrayList<PageDescriptor> descriptors) {
            super(fm, descriptors);
        }

        @Override
        protected Fragment createFragment(PageDescriptor pageDescriptor) {
            // Returns the already-built page whose class name equals the descriptor tag, or null
            // when none matches.
            for (Pair<Fragment, String> p : mPages)
                if (p.first.getClass().getSimpleName().equals(pageDescriptor.getFragmentTag()))
                    return p.first;

            return null;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public String getPageTitle(int position) {
            // Titles are read by index, so positions in mPages and in the adapter must stay in the
            // same order.
            return mPages.get(position).second;
        }
    }
    //endregion
}
