package com.landaria.push;

import android.content.Context;

import com.landaria.ws.utils.UPersistent;

/**
 * The persisted "main page is open" flag, cleared at each app start and when the main page screen
 * is closed.
 */
public class MainPageOpened {

    private static final String KEY = "main_page_opened";

    public static void clear(Context context) {
        UPersistent.setBoolean(context, false, KEY);
    }

    public static void opened(Context context) {
        UPersistent.setBoolean(context, true, KEY);
    }

    public static boolean isOpened(Context context) {
        // False when never stored, the same as after clear.
        return UPersistent.getBoolean(context, KEY, false);
    }
}
