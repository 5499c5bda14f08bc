package com.landaria.configuration_selection_screen;

import android.app.Activity;

/**
 * The configuration selection modal.
 */
public interface IConfigurationSelectionScreen {

    /**
     * Fetches the list behind selectionUrl and shows it as a modal.
     */
    void showModal(String selectionUrl);

    /**
     * Dismisses the modal if one is open.
     */
    void hideModal();

    /**
     * True when the back press was taken (the modal was showing; it closes and so does the
     * activity).
     */
    boolean onBackPressed(Activity activity);
}
