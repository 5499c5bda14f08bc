package com.landaria.welcome_screen;

import android.app.Activity;

/**
 * Modal shown over an activity; the activity can hand it back presses.
 */
public interface IWelcomeScreen {
    void showModal();

    void hideModal();

    boolean isShowing();

    /**
     * @return true when the welcome screen took the back press
     */
    boolean onBackPressed(Activity activity);
}
