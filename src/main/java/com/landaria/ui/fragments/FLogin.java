/*
 * Shows the configured login url as a web page, takes the top bar's forced showing and back button
 * from the login config, and sends that back button to the hosting activity.
 */
package com.landaria.ui.fragments;

import com.landaria.config.entities.AppConfig;
import com.landaria.config.entities.ConfTabItem;
import com.landaria.ui.fragments.interfaces.ILinkCommunicator;

/**
 * The web page of the login modal (HLoginModal).
 */
public class FLogin extends FWebViewAbstract {

    public FLogin() {
        // The no-argument constructor used on re-creation always loads the configured login url.
        this(AppConfig.instance().login.loginUrl);
    }

    public FLogin(String url) {
        super(null, pageItem(url));
        // Same flag as hasBackButtonOnTopbar, so the top bar is forced on exactly when it has a
        // back button.
        overrideTopbarShowing = AppConfig.instance().login.showConnectScreenBackBtn;
        shouldStartUrlLoadingOnInit();
    }

    private static ConfTabItem pageItem(String url) {
        ConfTabItem item = new ConfTabItem();
        item.url = url;
        // Validated after the url is set.
        item.validateFields();
        return item;
    }

    @Override
    public void onResume() {
        super.onResume();

        // the top bar back button leaves the modal through the activity's listener
        if (getActivity() instanceof ILinkCommunicator)
            overrideTopbarBackButton(((ILinkCommunicator) getActivity()).getTopbarBackClickListener());
    }

    @Override
    public boolean hasBackButtonOnTopbar() {
        return AppConfig.instance().login.showConnectScreenBackBtn;
    }
}
