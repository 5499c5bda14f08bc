package com.landaria.ui.fragments.interfaces;

import android.view.View;

/**
 * The top bar and browser footer buttons of a page screen, as the activity handles them.
 */
public interface ILinkCommunicator {
    String getHostOfLastInternalLink();

    /**
     * FLinkWebview and FLogin attach this to the top bar back button in onResume.
     */
    View.OnClickListener getTopbarBackClickListener();

    View.OnClickListener getFooterBrowserBackClickListener();

    View.OnClickListener getFooterBrowserFwClickListener();

    View.OnClickListener getFooterShareClickListener();
}
