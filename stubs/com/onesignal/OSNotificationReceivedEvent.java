// Stand-in for the OneSignal SDK's OSNotificationReceivedEvent, not the real library.
package com.onesignal;

import android.app.Notification;

public class OSNotificationReceivedEvent {
    private final OSNotification notification;
    /** What complete() showed: null when not completed or completed with null (not shown). */
    public Notification shownNotification;

    public OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    public void complete(OSNotification notification) {
        if (notification != null)
            shownNotification = OneSignal.show(notification);
    }
}
