package com.landaria.helpers;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.landaria.utils.UString;

/**
 * Analytics front. No analytics service is wired into this app: every call only writes to
 * android.util.Log, and none of them throws (hence "safe").
 */
public class HAnalytics {
    private static final String TAG = UString.makeTag(HAnalytics.class);

    private static HAnalytics sInstance;

    /**
     * Created on first call. Synchronized, so concurrent first calls share one instance.
     */
    public static synchronized HAnalytics instance() {
        if (sInstance == null)
            sInstance = new HAnalytics();
        return sInstance;
    }

    public void initialSetup(Application app) {
        Log.i(TAG, "Analytics set up for " + app);
    }

    public void safeLog(String msg) {
        // String.valueOf turns a null message into the text "null" so Log.i gets no null.
        Log.i(TAG, String.valueOf(msg));
    }

    public void safeLogException(Throwable e) {
        Log.e(TAG, "Logged exception", e);
    }

    public void trackPageOpen(String url) {
        Log.i(TAG, "Page opened :: " + url);
    }

    /**
     * The context is not used; there is no stored data to clear.
     */
    public void clear(Context ctx) {
        Log.i(TAG, "Analytics data cleared");
    }
}
