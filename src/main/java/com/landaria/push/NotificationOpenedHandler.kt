package com.landaria.push

import android.content.Context
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OneSignal
import com.landaria.utils.UString
import org.json.JSONObject

class NotificationOpenedHandler(private val context: Context) : OneSignal.OSNotificationOpenedHandler {
    /**
     * Callback to implement in your app to handle when a notification is opened from the Android status bar or
     * a new one comes in while the app is running. Don't assume ready to show UI in this method callback!
     *
     * @param osNotificationOpenedResult Contains payload and notification details.
     */
    override fun notificationOpened(osNotificationOpenedResult: OSNotificationOpenedResult) {
        val deepLink = osNotificationOpenedResult.notification.additionalData
        // The url is null when there is no additional data, when the "url" key is absent, or when
        // the value cannot be read.
        val url = if (deepLink != null) getJsonString(
            deepLink,
            "url"
        ) else null
        // to open a certain page
        val intent =
            NotificationCommon.prepareNotificationIntent(osNotificationOpenedResult.notification.additionalData != null, url)
        context.startActivity(intent)
    }

    private fun getJsonString(json: JSONObject, key: String): String? {
        var value: String? = null
        // A bad or unreadable value is logged and treated as absent, so the open still proceeds.
        try {
            if (json.has(key)) {
                value = json.getString(key)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return value
    }

    companion object {
        private val TAG = UString.makeTag(NotificationOpenedHandler::class.java)
    }
}
