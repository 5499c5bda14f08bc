package com.landaria;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import androidx.core.content.FileProvider;

import com.landaria.config.entities.AppConfig;
import com.landaria.loginregister.HUser;
import com.landaria.loginregister.MLogin;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ui.activities.MainActivity;

import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the tests. The app keeps its configuration, user and login in statics, which
 * outlive one Robolectric test: each test starts from reset().
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Call first in every test. Every field set here is a static that would otherwise carry one
     * test's state into the next in the same JVM.
     */
    public static void reset() {
        AppConfig.setInstance(null);
        LauncherActivity.appetizeRemoteUrlOverride = null;
        HUser.instance().syncWithPersist(RuntimeEnvironment.getApplication());
        HUser.instance().tmpUserId = null;
        MLogin.instance().deleteObservers();
        // the Realm stand-in keeps its data for the whole JVM, the real one in the app's files
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
        // FileProvider caches its roots, which lie in the data directory of the test that first used it
        try {
            // Private fields are reached by reflection; if one is renamed, reset fails with
            // IllegalStateException rather than leaving state behind.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            // a login change ends MainActivity's first preload for the whole process
            Field firstPreloading = MainActivity.class.getDeclaredField("isFirstPreloading");
            firstPreloading.setAccessible(true);
            // Puts the first preload back, so each test sees MainActivity's first preload again.
            firstPreloading.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes the given JSON the configuration in use, as a finished load does. */
    public static AppConfig useConfig(String json) throws Exception {
        // A parse failure throws here, before the configuration in use is replaced.
        AppConfig config = AppConfig.parse(json);
        AppConfig.setInstance(config);
        return config;
    }

    /** Runs the main looper in real time until the condition holds (background work posts to it). */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // A condition that already holds returns at once. Otherwise each round takes about 20 ms,
        // so 5000 ms allows about 250 rounds before false.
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

    /** A main-frame GET of the url by a tap, as the web engine hands it to shouldOverrideUrlLoading. */
    public static WebResourceRequest request(final String url) {
        // A user tap on a top-level page: main frame, gesture, no redirect, GET, no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
