// Stand-in for the OneSignal SDK's OSMutableNotification, not the real library.
package com.onesignal;

import androidx.core.app.NotificationCompat;

public class OSMutableNotification extends OSNotification {
    OSMutableNotification(OSNotification notification) {
        super(notification.getTitle(), notification.getBody(), notification.getAdditionalData());
        extender = notification.extender;
    }

    /**
     * Only empties the shown list in this stub; nothing is cancelled in the NotificationManager,
     * unlike the OneSignal SDK, which removes its notifications from the status bar.
     */
    public void setExtender(NotificationCompat.Extender extender) {
        this.extender = extender;
    }
}
