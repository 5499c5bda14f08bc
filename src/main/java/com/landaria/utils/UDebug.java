/*
 * Debug logging and stack traces, written only when the running App's ApplicationInfo has
 * FLAG_DEBUGGABLE set.
 */
package com.landaria.utils;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.landaria.global.App;

/**
 * Debug output, written only when the app is built debuggable.
 */
public class UDebug {
    private static final String TAG = UString.makeTag(UDebug.class);

    public static boolean isDebuggable() {
        App app = App.get();
        // Gives false when App.get() returns null, so nothing is written before the app exists.
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void log(String msg) {
        // String.valueOf writes a null msg as the text null.
        if (isDebuggable())
            Log.d(TAG, String.valueOf(msg));
    }

    public static void printExceptionStackTrace(Throwable e) {
        if (isDebuggable())
            e.printStackTrace();
    }
}
