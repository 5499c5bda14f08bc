/*
 * Handles OneSignal remote notifications as they arrive. It restyles a mutable copy of the
 * notification, stores an alert item in Realm and then hands the copy back through complete(). The
 * extender runs when the notification is built: it colours the whole title red and the body blue
 * and sets an auto-dismiss timeout.
 */
package com.landaria.push

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import com.onesignal.OSNotificationReceivedEvent
import com.onesignal.OneSignal
import com.landaria.ws.entities.notifications.ENotificationItem
import io.realm.Realm
import io.realm.RealmConfiguration
import java.math.BigInteger

class NotificationServiceExtension : OneSignal.OSRemoteNotificationReceivedHandler {
    override fun remoteNotificationReceived(
        context: Context?,
        notificationReceivedEvent: OSNotificationReceivedEvent?
    ) {
        val notification = notificationReceivedEvent!!.notification
        val mutableNotification = notification.mutableCopy()
        mutableNotification.setExtender { builder ->
            builder.setColor(BigInteger("FF00FF00", 16).toInt())
            val title = SpannableString(notification.title)
            title.setSpan(ForegroundColorSpan(Color.RED), 0, notification.title.length, 0)
            builder.setContentTitle(title)
            val body = SpannableString(notification.body)
            body.setSpan(ForegroundColorSpan(Color.BLUE), 0, notification.body.length, 0)
            builder.setContentText(body)
            // setTimeoutAfter takes milliseconds, so the notification is dismissed after 30
            // seconds.
            builder.setTimeoutAfter(30000)
            builder
        }
        Log.i("OneSignalExample", "Received Notification Data: " + notification.additionalData)

        // Stored for the alerts list, received now (in seconds).
        val data = notification.additionalData
        // This uses the default RealmConfiguration, which relies on Realm.init having already run
        // in App.onCreate.
        val realm = Realm.getInstance(RealmConfiguration.Builder().build())
        realm.beginTransaction()
        realm.insert(ENotificationItem(notification.title, notification.body, data?.optString(NotificationCommon.PARAM_URL),
            data?.optString("largeIcon"), System.currentTimeMillis() / 1000))
        realm.commitTransaction()
        realm.close()

        // Completing with the mutable copy makes OneSignal show it with the extender applied, and
        // this happens only after the Realm write has been committed.
        notificationReceivedEvent.complete(mutableNotification)
    }
}
