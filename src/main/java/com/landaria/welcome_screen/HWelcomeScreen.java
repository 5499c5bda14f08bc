/*
 * initialize returns one of two things: an overlay inflated into the activity's root content view
 * or, when the screen is unsupported, an IWelcomeScreen whose methods do nothing and which never
 * reports itself as showing. The overlay's visibility is its only state: showModal and hideModal
 * set it, and isShowing reads it back. A click on confirm records the confirmation, notifies the
 * activity and then initialises the libraries, in that order.
 */
package com.landaria.welcome_screen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;
import com.landaria.helpers.HLibrariesWithPrivateData;
import com.landaria.ui.fragments.interfaces.ISplashscreenCommunicator;

/**
 * The welcome screen: the configured title and text over the activity's content, with a confirm
 * button; confirming is remembered, then the libraries are initialised.
 */
public class HWelcomeScreen implements IWelcomeScreen {

    private final View mView;

    private HWelcomeScreen(final Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // attachToRoot is false, so the content's layout params are applied while the view itself
        // is added explicitly below.
        mView = LayoutInflater.from(activity).inflate(R.layout.v_welcome_screen, content, false);
        ((TextView) mView.findViewById(R.id.welcome_screen_title)).setText(AppConfig.instance().general.welcomeScreenTitle);
        ((TextView) mView.findViewById(R.id.welcome_screen_text)).setText(AppConfig.instance().general.welcomeScreenText);
        mView.findViewById(R.id.welcome_screen_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation is stored before the activity is told. The activity must
                // implement ISplashscreenCommunicator, or the click fails with ClassCastException.
                MWelcomeScreen.instance().setConfirmed(activity);
                ((ISplashscreenCommunicator) activity).onConfirmButtonClicked();
                HLibrariesWithPrivateData.initLibraries(activity);
            }
        });
        // Appended last, so the overlay is drawn over the views already in the content.
        content.addView(mView);
    }

    public static IWelcomeScreen initialize(Activity activity, boolean supported) {
        if (supported) {
            return new HWelcomeScreen(activity);
        }
        // Used when the screen is unsupported. isShowing is always false, and onBackPressed
        // returns false so the back press stays with the caller.
        return new IWelcomeScreen() {
            public void showModal() { }
            public void hideModal() { }
            public boolean isShowing() { return false; }
            public boolean onBackPressed(Activity activity) { return false; }
        };
    }

    @Override
    public void showModal() {
        mView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideModal() {
        mView.setVisibility(View.GONE);
    }

    @Override
    public boolean isShowing() {
        return mView.getVisibility() == View.VISIBLE;
    }

    /**
     * The welcome screen can only be left by confirming it; back leaves the app.
     */
    @Override
    public boolean onBackPressed(Activity activity) {
        // Finishes the activity whatever the overlay's visibility, then reports the back press as
        // handled.
        activity.finish();
        return true;
    }
}
