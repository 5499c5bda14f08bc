/*
 * A single callback, run when a send-email button is tapped.
 */
package com.landaria.ui.customviews.interfaces;

public interface SendEmailButtonListener {
    void onSendEmailButtonClicked();
}
