/*
 * Static wrappers over PreferenceManager's default SharedPreferences for the given context. The
 * getters return the caller's default when the key is missing. Each setter writes one value with
 * apply, which updates the in-memory preferences at once and saves to disk in the background, so a
 * read right after a set already sees the new value.
 */
package com.landaria.ws.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Values kept in the app's default shared preferences. The setters take the value before the key.
 */
public class UPersistent {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static void setBoolean(Context context, boolean value, String key) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setString(Context context, String value, String key) {
        prefs(context).edit().putString(key, value).apply();
    }
}
