/*
 * Measures page load times through one shared singleton map: a URL's start time is stored on start
 * and removed on stop, and the elapsed milliseconds are logged.
 */
package com.landaria.helpers;

import android.os.SystemClock;
import android.util.Log;

import com.landaria.utils.UString;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures how long a page takes from its (last) start to its finish and logs it.
 */
public class HPerfomance {
    private static final String TAG = UString.makeTag(HPerfomance.class);

    private static HPerfomance sInstance;

    private final Map<String, Long> mStartTimes = new HashMap<>();

    public static synchronized HPerfomance instance() {
        if (sInstance == null)
            sInstance = new HPerfomance();
        return sInstance;
    }

    public synchronized void startUrlTracking(String url) {
        // elapsedRealtime is monotonic, so wall clock changes do not distort durations.
        mStartTimes.put(url, SystemClock.elapsedRealtime());
    }

    public synchronized void stopUrlTracking(String url) {
        Long start = mStartTimes.remove(url);
        // A stop with no matching start logs nothing; for example, a start at 1000 ms and a stop
        // at 1450 ms log 450 ms.
        if (start != null)
            Log.i(TAG, "Page loaded in " + (SystemClock.elapsedRealtime() - start) + " ms :: " + url);
    }
}
