/*
 * Static helpers that change an activity's window chrome and convert dp to pixels. Hiding and
 * re-showing the status bar both work on the FLAG_FULLSCREEN window flag, so each call undoes the
 * other.
 */
package com.landaria.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class UScreen {

    /** Must run before the action bar is created (before setContentView). */
    public static void removeTitleBar(AppCompatActivity activity) {
        activity.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** Hides the status (notification) bar. */
    public static void removeNotificationBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Clears the flag that removeNotificationBar sets; clearing a flag that is not set changes
     * nothing.
     */
    public static void reEnableNotificationBar(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Scales by the display density factor without rounding: 16 dp at density 2.0 gives 32.0
        // px.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
