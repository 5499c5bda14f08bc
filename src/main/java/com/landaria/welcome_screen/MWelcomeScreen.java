/*
 * Combines the configuration's welcomeScreenEnabled flag with a confirmation flag in the default
 * shared preferences through a lazily created shared instance. After setConfirmed stores true,
 * isModalEnabled returns false whatever the configuration says.
 */
package com.landaria.welcome_screen;

import android.content.Context;

import com.landaria.config.entities.AppConfig;
import com.landaria.ws.utils.UPersistent;

/**
 * Whether the welcome screen is due: enabled by the configuration and not yet confirmed.
 */
public class MWelcomeScreen {

    private static final String PREF_CONFIRMED = "welcome_screen_confirmed";

    private static MWelcomeScreen sInstance;

    public static synchronized MWelcomeScreen instance() {
        if (sInstance == null) {
            sInstance = new MWelcomeScreen();
        }
        return sInstance;
    }

    public boolean isModalEnabled(Context ctx) {
        // A missing preference reads as false, so before any confirmation only the configuration
        // decides.
        return AppConfig.instance().general.welcomeScreenEnabled && !UPersistent.getBoolean(ctx, PREF_CONFIRMED, false);
    }

    public void setConfirmed(Context ctx) {
        UPersistent.setBoolean(ctx, true, PREF_CONFIRMED);
    }
}
