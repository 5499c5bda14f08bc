package com.landaria.ui.fragments.bases;

import android.app.Fragment;

/**
 * Base of the alerts tab's pages: FTabAlerts hands the back press to the page shown.
 */
public abstract class FAlertsBase extends Fragment {

    /**
     * @return true when the page used the back press itself
     */
    public boolean onBackPress() {
        // By default the back press is left to the tab.
        return false;
    }
}
