package com.landaria.helpers

import android.content.Context
import com.google.firebase.FirebaseApp
import com.onesignal.OneSignal
import com.landaria.config.entities.AppConfig
import com.landaria.global.App
import com.landaria.global.GlobalExceptionHandler
import com.landaria.push.NotificationOpenedHandler

object HLibrariesWithPrivateData {
    private const val ONE_SIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"

    /**
     * The OneSignal library needs to be set up with the
     * initWithContext method call from the Application class onCreate
     */
    @JvmStatic
    fun configureOneSignal(context: Context?) {
        // With an empty app id, OneSignal is never initialised, so every other OneSignal call here
        // must be skipped as well.
        if (ONE_SIGNAL_APP_ID.isEmpty()) {
            return
        }
        // The context must be non-null. A null context throws here, after the id check has passed.
        OneSignal.initWithContext(context!!)
        OneSignal.setAppId(ONE_SIGNAL_APP_ID)
        // The handler keeps this context and starts activities from it, so an application context
        // avoids holding on to an activity.
        OneSignal.setNotificationOpenedHandler(NotificationOpenedHandler(context))
    }

    @JvmStatic
    fun promptPushNotifications() {
        // Prompting without initialisation would call an unconfigured OneSignal, so the same
        // empty-id guard applies.
        if (ONE_SIGNAL_APP_ID.isEmpty()) {
            return
        }
        /**
         * Asks the user to give your app notification permissions.
         */
        OneSignal.promptForPushNotifications()
    }

    @JvmStatic
    fun initLibraries(context: Context?) {
        // should be always the first line of code
        Thread.setDefaultUncaughtExceptionHandler(
            GlobalExceptionHandler(
                App.get(),
                Thread.getDefaultUncaughtExceptionHandler()
            )
        )
        FirebaseApp.initializeApp(context!!)
        App.timings.addSplit("initialize Crashlytics ")

        HAnalytics.instance().initialSetup(App.get())
        App.timings.addSplit("initialize Analytics ")

        HPush.init(context)
        // Stored push items are cleared at startup, so the cached list never outlives a launch.
        HPush.clearAllPushItemsInDb(context)
        App.timings.addSplit("Clear the cached list of push notifications ")

        App.timings.dumpToLog()
    }

    @JvmStatic
    fun clearLibraries(ctx: Context?) {
        // in case ve want to clean the library we do that when we clear the user data
        val clearLibraries = AppConfig.instance().login.clearLibrariesOnLogout
        // Analytics is reset only when the login config asks for it. Push is always cleared, and
        // the flag controls how much.
        if (clearLibraries) {
            HAnalytics.instance().clear(ctx)
        }
        HPush.clear(ctx, clearLibraries)
        HPush.clearAllPushItemsInDb(ctx)
    }
}
