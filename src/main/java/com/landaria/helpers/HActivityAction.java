/*
 * Opens the platform's mail composer addressed to the support address from resources, and logs
 * instead of crashing when no app handles mailto links.
 */
package com.landaria.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.landaria.R;
import com.landaria.utils.UString;

public class HActivityAction {
    private static final String TAG = UString.makeTag(HActivityAction.class);

    /** Opens a mail app with a new message to the support address. */
    public static void startSendEmail(Activity activity) {
        // ACTION_SENDTO with a mailto URI is offered only to apps that handle mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.support_email)));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No mail app found");
        }
    }
}
