/*
 * Builds the intent that opens LauncherActivity from a push notification, marking it as a push
 * launch so the launcher can route to the message URL.
 */
package com.landaria.push;

import android.content.Intent;

import com.landaria.global.App;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.utils.UString;

public class NotificationCommon {
    public static final String AUTHORIZED_IDENTIFIER = "username";
    public static final String PARAM_URL = "url";

    /**
     * Every intent carries FROM_PUSH and NEW_TASK. The fromNotification and url extras are added
     * only when fromNotification is true, and url only when msgUrl passes UString.stringExists.
     */
    static Intent prepareNotificationIntent(final boolean fromNotification, final String msgUrl) {
        Intent notificationLaunchIntent = new Intent(App.get(), LauncherActivity.class);
        notificationLaunchIntent.putExtra(LauncherActivity.FROM_PUSH, true);
        notificationLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (fromNotification) {
            notificationLaunchIntent.putExtra("fromNotification", true);
            if (UString.stringExists(msgUrl)) {
                notificationLaunchIntent.putExtra(NotificationCommon.PARAM_URL, msgUrl);
            }
        }
        return notificationLaunchIntent;
    }
}
