/*
 * Small static helpers for view visibility and colours. The background setter parses the colour
 * string first and touches the view only when parsing succeeds; otherwise it logs under the
 * class's simple name.
 */
package com.landaria.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

public class UViews {
    private static final String TAG = UString.makeTag(UViews.class);

    public static void makeVisible(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void makeGone(View view) {
        view.setVisibility(View.GONE);
    }

    /** Sets the parsed colour as the view's background; false (background untouched) if it does not parse. */
    public static boolean parseAndSetBackgroundColor(View view, String color) {
        int parsed;
        try {
            // Color.parseColor throws IllegalArgumentException for an unknown colour; catching
            // RuntimeException covers that and any other runtime failure of the parse.
            parsed = Color.parseColor(color);
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not parse color: " + color);
            return false;
        }
        view.setBackgroundColor(parsed);
        return true;
    }

    /**
     * Resolves a colour resource id through ContextCompat, which works on API levels where
     * Context.getColor is missing.
     */
    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }
}
