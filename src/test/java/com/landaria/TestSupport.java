package com.landaria;

import android.os.Looper;

import com.landaria.config.entities.AppConfig;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.MLogin;
import com.landaria.ui.activities.LauncherActivity;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests. The app keeps its configuration, user and login in statics, which
 * outlive one Robolectric test: each test starts from reset().
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void reset() {
        AppConfig.setInstance(null);
        LauncherActivity.appetizeRemoteUrlOverride = null;
        HUser.instance().syncWithPersist(RuntimeEnvironment.getApplication());
        HUser.instance().tmpUserId = null;
        MLogin.instance().deleteObservers();
    }

    /** Makes the given JSON the configuration in use, as a finished load does. */
    public static AppConfig useConfig(String json) throws Exception {
        AppConfig config = AppConfig.parse(json);
        AppConfig.setInstance(config);
        return config;
    }

    /** Runs the main looper in real time until the condition holds (background work posts to it). */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return true;
    }
}
