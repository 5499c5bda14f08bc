/*
 * Logs an uncaught exception and reports it through HAnalytics, then passes it to the handler that
 * was installed before. That earlier handler's own behaviour still runs afterwards.
 */
package com.landaria.global;

import android.app.Application;
import android.util.Log;

import com.landaria.helpers.HAnalytics;
import com.landaria.utils.UString;

/**
 * Uncaught-exception handler: logs the exception, then hands it on to the handler it replaced.
 */
public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = UString.makeTag(GlobalExceptionHandler.class);

    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    public GlobalExceptionHandler(Application app, Thread.UncaughtExceptionHandler previousHandler) {
        mPreviousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e(TAG, "Uncaught exception in thread " + thread.getName(), e);
        HAnalytics.instance().safeLogException(e);
        // With no previous handler, nothing else happens after logging and reporting.
        if (mPreviousHandler != null)
            mPreviousHandler.uncaughtException(thread, e);
    }
}
