package com.landaria.ui.fragments.bases;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.landaria.R;
import com.landaria.ui.fragments.interfaces.IMainCommunicator;
import com.landaria.ui.tabbar.TabItemType;
import com.landaria.webview.interfaces.ISlideWebView;

/**
 * Base of every tab content: the tab type it sits in, its activity as IMainCommunicator and the
 * calls the activity and the tab bar make on it.
 */
public abstract class FTabBase extends Fragment {

    protected TabItemType tabItemAnchor;

    protected IMainCommunicator activityListener;

    /**
     * Only held here; this class never sets or reads it itself.
     */
    private boolean tabReloadedStatus = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stays null when the activity is not an IMainCommunicator.
        if (activity instanceof IMainCommunicator)
            activityListener = (IMainCommunicator) activity;
    }

    /**
     * Back within the content: steps back in the web history of the content's web view.
     *
     * @return true when the back press was used here
     */
    public boolean onBackPress() {
        // Without a view, before creation or after destruction, nothing is used and false is
        // returned.
        View webView = getView() == null ? null : getView().findViewById(R.id.webview);
        // Only a view that is an ISlideWebView takes part.
        if (webView instanceof ISlideWebView && ((ISlideWebView) webView).canGoBack()) {
            ((ISlideWebView) webView).goBack();
            return true;
        }
        return false;
    }

    /**
     * Told to every tab content when a tab is selected; the selected one is marked as first.
     */
    public void onNewTabContentSelected(Fragment newTabContent) {
        // Every other content ignores the call.
        if (newTabContent == this)
            markAsFirst();
    }

    /**
     * This content is now the one shown.
     */
    public void markAsFirst() {
    }

    /**
     * Loads the content's url as soon as its view exists.
     */
    public void shouldStartUrlLoadingOnInit() {
    }

    public void startUrlLoading() {
    }

    /**
     * @return the url the content's web view shows, null without one
     */
    public String getUrlForWebView() {
        return null;
    }

    public boolean isTabReloadedStatus() {
        return tabReloadedStatus;
    }

    public void setTabReloadedStatus(boolean tabReloadedStatus) {
        this.tabReloadedStatus = tabReloadedStatus;
    }

    /**
     * The tab bar moved (see ITabBarListener.onTabBarStateChanged); contents that follow it
     * override this.
     */
    public void onTabBarStateChanged(int toIndex, int fromIndex, int diff, int height, boolean animate) {
    }

    public void onLoginStateChanged(boolean isLoggedIn) {
        // Every login change reloads; reloadWebView does nothing unless overridden.
        reloadWebView();
    }

    protected void reloadWebView() {
    }

    public abstract boolean hasTopbar();

    public abstract boolean hasBackButtonOnTopbar();
}
