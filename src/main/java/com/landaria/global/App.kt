/*
 * Sets up process-wide state when the application starts. It stores itself as a static instance
 * returned by get(), clears MainPageOpened state, initialises Realm and then configures OneSignal.
 * A timing split is logged into the shared TimingLogger after each step. It also moves the cache
 * directory into a folder under the app storage.
 */
package com.landaria.global

import android.app.Application
import android.util.TimingLogger
import com.landaria.helpers.HLibrariesWithPrivateData
import com.landaria.push.MainPageOpened
import com.landaria.ws.utils.UFile
import io.realm.Realm
import java.io.File

class App : Application() {

    companion object {
        @JvmField
        var timings = TimingLogger("TIMING", "TIMING")

        @JvmStatic
        fun get(): App? {
            return instance
        }

        private var instance: App? = null
    }

    override fun onCreate() {
        super.onCreate()
        timings.addSplit("firstMethod")
        // get() returns null until this assignment runs.
        instance = this
        MainPageOpened.clear(applicationContext)
        // Realm must be initialised before any Realm.getInstance call, including the one that
        // stores received notifications.
        Realm.init(this)
        timings.addSplit("Realm.init()")

        HLibrariesWithPrivateData.configureOneSignal(this)
        timings.addSplit("OneSignal: initialization, disable authorize and notification tags asynchronously ")
    }

    // the cache lives in the app storage; falls back to the default cache dir if it can't be created
    override fun getCacheDir(): File {
        val myDir =
            File(UFile.getStorage(applicationContext).toString() + File.separator + "webviewCacheGLOBAL")
        if (myDir.exists() || myDir.mkdirs()) {
            return myDir
        }
        return super.getCacheDir()
    }
}
