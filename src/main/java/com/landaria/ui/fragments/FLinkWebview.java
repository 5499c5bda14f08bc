/*
 * Sets up a stand-alone web page fragment from its arguments, then lets the hosting activity drive
 * it. onCreate reads the url into mPage and the flags into this class's and the base class's
 * fields, then requests loading. init wires the browser footer to the activity's listeners. After
 * each finished page the share button is checked again, because its visibility depends on whether
 * the history can go back.
 */
package com.landaria.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.landaria.R;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.ui.activities.LinkActivity;
import com.landaria.ui.fragments.interfaces.ILinkCommunicator;
import com.landaria.webview.interfaces.ISlideWebView;

/**
 * A web page of its own (LinkActivity, the alerts tab's web page). The url and flags come from the
 * arguments: url, show_browser_nav, enable_swipe_to_refresh, enable_progress_bar,
 * open_link_new_tab, inhibit_share_icon, inhibit_back_btn and LinkActivity's BUNDLE_ keys. The top
 * bar back and the browser footer (back, forward, share) are handled by the activity as
 * ILinkCommunicator.
 */
public class FLinkWebview extends FWebViewAbstract {

    /**
     * The same ConfTabItem passed to the base constructor; onCreate sets its url from the
     * arguments later.
     */
    private final ConfTabItem mPage;
    /**
     * These defaults match the fallbacks in onCreate, so a fragment with no arguments shows the
     * footer and the share button and keeps the top bar back button.
     */
    private boolean showBrowserNav = true;
    private boolean inhibitShareIcon = false;
    private boolean inhibitShareOnFirst = false;
    private boolean inhibitBackBtn = false;
    /**
     * Stays null unless init built the footer, so updateShareButton checks for it.
     */
    private View mShareBtn;

    /**
     * A public no-argument constructor, which the platform needs to re-create fragments; the page
     * starts empty and gets its url in onCreate.
     */
    public FLinkWebview() {
        this(new ConfTabItem());
    }

    /**
     * The fields are validated before the url is known, since the url is only filled in by
     * onCreate.
     */
    private FLinkWebview(ConfTabItem page) {
        super(null, page);
        page.validateFields();
        mPage = page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, Bundle.EMPTY returns every default, so the page loads an empty url
        // and shows the footer.
        Bundle args = getArguments() == null ? Bundle.EMPTY : getArguments();
        mPage.url = args.getString(LinkActivity.BUNDLE_URL, "");
        showBrowserNav = args.getBoolean("show_browser_nav", true);
        enableSwipeToRefresh = args.getBoolean("enable_swipe_to_refresh", true);
        enableProgressBar = args.getBoolean("enable_progress_bar", true);
        openLinkInNewTab = args.getBoolean("open_link_new_tab", false);
        // Either key hides share on every page; for example, inhibit_share_icon false with
        // force-inhibit-on-all true gives true.
        inhibitShareIcon = args.getBoolean("inhibit_share_icon", false) || args.getBoolean(LinkActivity.BUNDLE_FORCE_INHIBIT_SHARE_ON_ALL, false);
        // Hides share only while the history cannot go back; see updateShareButton.
        inhibitShareOnFirst = args.getBoolean(LinkActivity.BUNDLE_FORCE_INHIBIT_SHARE_ON_FIRST, false);
        inhibitBackBtn = args.getBoolean("inhibit_back_btn", false);
        overrideTopbarShowing = args.getBoolean(LinkActivity.BUNDLE_FORCE_TOPBAR_SHOW, false);

        // Comes after every argument read, so mPage.url and the flags are already set when loading
        // is requested.
        shouldStartUrlLoadingOnInit();
    }

    @Override
    protected void init(View view) {
        super.init(view);

        // If browser nav is off or the activity is not an ILinkCommunicator, the footer stays
        // hidden and mShareBtn stays null.
        if (showBrowserNav && getActivity() instanceof ILinkCommunicator) {
            ILinkCommunicator link = (ILinkCommunicator) getActivity();
            view.findViewById(R.id.browser_nav_footer).setVisibility(View.VISIBLE);
            view.findViewById(R.id.browser_nav_back).setOnClickListener(link.getFooterBrowserBackClickListener());
            view.findViewById(R.id.browser_nav_forward).setOnClickListener(link.getFooterBrowserFwClickListener());
            mShareBtn = view.findViewById(R.id.browser_nav_share);
            mShareBtn.setOnClickListener(link.getFooterShareClickListener());
            // Gives the share button its first state before any page has finished loading.
            updateShareButton();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // the top bar back button goes through the activity's listener
        if (getActivity() instanceof ILinkCommunicator)
            overrideTopbarBackButton(((ILinkCommunicator) getActivity()).getTopbarBackClickListener());
    }

    @Override
    public void onPageFinishedLoading(ISlideWebView webview, String url, Fragment fragment) {
        super.onPageFinishedLoading(webview, url, fragment);
        // Navigating changes canGoBack, so share visibility is checked again after every page.
        updateShareButton();
    }

    @Override
    public boolean hasBackButtonOnTopbar() {
        return !inhibitBackBtn;
    }

    public void startUrlLoading(String url) {
        loadUrl(url);
    }

    /**
     * Gives false while web_view is null.
     */
    public boolean canGoBack() {
        return web_view != null && web_view.canGoBack();
    }

    /**
     * Unlike canGoBack, this has no null check, so callers check canGoBack first.
     */
    public void goBack() {
        web_view.goBack();
    }

    public boolean canGoForward() {
        return web_view != null && web_view.canGoForward();
    }

    public void goForward() {
        web_view.goForward();
    }

    /**
     * copyBackForwardList returns a snapshot of the history, not a live list.
     */
    public WebBackForwardList getWebBackForwardList() {
        return ((WebView) web_view).copyBackForwardList();
    }

    /**
     * Moves steps entries in the history, back when negative.
     */
    public void goBackOrForwardWebViewHistory(int steps) {
        ((WebView) web_view).goBackOrForward(steps);
    }

    /**
     * The share button shows unless inhibited for all pages, or for the first one while on it.
     */
    private void updateShareButton() {
        // For example, with inhibitShareOnFirst set and an empty back history the button is gone;
        // after one link canGoBack is true and the button shows.
        if (mShareBtn != null)
            mShareBtn.setVisibility(inhibitShareIcon || (inhibitShareOnFirst && !canGoBack()) ? View.GONE : View.VISIBLE);
    }
}
