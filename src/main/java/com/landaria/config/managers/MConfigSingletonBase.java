package com.landaria.config.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landaria.config.entities.AppConfig;
import com.landaria.ui.activities.BaseActivity;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.utils.UNetwork;
import com.landaria.utils.UString;
import com.landaria.ws.utils.UPersistent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;
import okio.Okio;

/**
 * Loads the configuration from the remote URL (the launcher's Remote_Configuration_URL extra,
 * else the stored overridden_remote_url, else BaseActivity.CONFIG_URL) and caches it in a file.
 * Without a remote URL the local copy (cached, else the one shipped in assets) is used; when the
 * remote one fails, the cached copy stands in only if a remote one was loaded before.
 */
public class MConfigSingletonBase {

    private static final String TAG = UString.makeTag(MConfigSingletonBase.class);

    /**
     * The same name serves the shipped asset and the cached copy in the files folder.
     */
    private static final String CONFIG_FILE = "config.json";
    private static final String KEY_OVERRIDDEN_URL = "overridden_remote_url";
    private static final String KEY_LOADED_REMOTE = "loaded_remote_at_least_once";
    private static final String KEY_POWERED_BY = "powered_by";

    public enum ConfigErrorType {
        NO_INTERNET_CONNECTION, CONFIG_PARSING_ERROR, WRONG_APP_KEY, UNDEFINED;

        /**
         * A missing connection is the user's side; the others are faults worth reporting.
         */
        public boolean isSevere() {
            return this != NO_INTERNET_CONNECTION;
        }
    }

    public interface IConfigListener {
        /**
         * On the main thread, with error null once AppConfig.instance() holds the configuration;
         * selectionUrl is set when that configuration asks the user to choose another one.
         */
        void onConfigLoaded(ConfigErrorType error, String selectionUrl);
    }

    private final Context mCtx;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public MConfigSingletonBase(final Context context) {
        // The application context keeps the pending request from holding on to an activity.
        mCtx = context.getApplicationContext();
    }

    public void load(final IConfigListener listener) {
        // URL order is the launch extra, then the stored override, then CONFIG_URL.
        final String stored = UPersistent.getString(mCtx, KEY_OVERRIDDEN_URL, null);
        String url = LauncherActivity.appetizeRemoteUrlOverride;
        if (!UString.stringExists(url))
            url = UString.stringExists(stored) ? stored : BaseActivity.CONFIG_URL;
        // a configuration loaded from the stored choice does not offer the selection again
        final boolean chosen = url.equals(stored);

        // With no URL at all, the local copy is used and no error is reported.
        if (!UString.stringExists(url)) {
            done(getLocalConfig(mCtx), null, chosen, listener);
            return;
        }
        // Offline, no request is made. fail may still fall back to the cached copy.
        if (!UNetwork.isNetworkAvailable(mCtx)) {
            fail(ConfigErrorType.NO_INTERNET_CONNECTION, chosen, listener);
            return;
        }
        try {
            // Callbacks run on OkHttp's thread. done moves the result to the main thread.
            new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Config request failed: " + e);
                    fail(ConfigErrorType.NO_INTERNET_CONNECTION, chosen, listener);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    ConfigErrorType error = ConfigErrorType.UNDEFINED;
                    try (Response r = response) {
                        // 401 and 403 count as a wrong app key. Other unsuccessful codes stay
                        // UNDEFINED.
                        if (r.code() == 401 || r.code() == 403) {
                            error = ConfigErrorType.WRONG_APP_KEY;
                        } else if (r.isSuccessful()) {
                            String json = r.body().string();
                            // Set before parsing, so an exception from parse or from writing the
                            // cache reports a parsing error. A failure reading the body stays
                            // UNDEFINED.
                            error = ConfigErrorType.CONFIG_PARSING_ERROR;
                            AppConfig config = AppConfig.parse(json);
                            // The cache is written only after the JSON parsed, so a copy that
                            // failed to parse is never stored.
                            try (FileOutputStream out = new FileOutputStream(cacheFile(mCtx))) {
                                out.write(json.getBytes("UTF-8"));
                            }
                            // This flag is what lets fail fall back to the cache later.
                            UPersistent.setBoolean(mCtx, true, KEY_LOADED_REMOTE);
                            done(config, null, chosen, listener);
                            return;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Config not usable: " + e);
                    }
                    // Reached for every unusable response. A cached copy may still stand in.
                    fail(error, chosen, listener);
                }
            });
        } catch (IllegalArgumentException e) { // not a URL
            // Request.Builder.url throws IllegalArgumentException for a string that is not an http
            // or https URL.
            fail(ConfigErrorType.UNDEFINED, chosen, listener);
        }
    }

    private void fail(final ConfigErrorType error, boolean chosen, final IConfigListener listener) {
        // The cache is used only after a remote load has succeeded once. If reading it throws, the
        // original error goes to the listener.
        if (UPersistent.getBoolean(mCtx, KEY_LOADED_REMOTE, false)) {
            try {
                done(cached(mCtx), null, chosen, listener);
                return;
            } catch (Exception e) {
                Log.e(TAG, "No cached config: " + e);
            }
        }
        done(null, error, chosen, listener);
    }

    private void done(final AppConfig config, final ConfigErrorType error, final boolean chosen, final IConfigListener listener) {
        // Posting keeps setInstance and the listener on the main thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                String selectionUrl = null;
                if (config != null) {
                    AppConfig.setInstance(config);
                    // Persisted so the flag can be read without loading the configuration.
                    UPersistent.setBoolean(mCtx, config.general.isPoweredBy, KEY_POWERED_BY);
                    // The selection is offered only for a configuration not loaded from the stored
                    // choice, and only when that configuration names a selection URL.
                    if (!chosen && UString.stringExists(config.general.configurationSelectionURL))
                        selectionUrl = config.general.configurationSelectionURL;
                }
                // Also called on error. The config is null then and the previous instance stays in
                // place.
                listener.onConfigLoaded(error, selectionUrl);
            }
        });
    }

    /**
     * The cached configuration, else the one shipped in the app, else the defaults.
     */
    public static AppConfig getLocalConfig(final Context context) {
        if (context != null) {
            try {
                // A missing or unparsable cached copy falls through to the shipped one.
                return cached(context);
            } catch (Exception e) {
                // no usable cached copy
            }
            try {
                return AppConfig.parse(read(context.getAssets().open(CONFIG_FILE)));
            } catch (Exception e) {
                Log.e(TAG, "Shipped config not usable: " + e);
            }
        }
        // Defaults come last, so this method never returns null.
        return new AppConfig();
    }

    public static void removeCachedFile(final Context context) {
        // The delete result is not checked. A missing file is the same as no cached copy.
        cacheFile(context).delete();
    }

    /**
     * Whether the last configuration in place said the app shows its powered-by section.
     */
    public static boolean isPoweredByMobiloudFromPersist(final Context context) {
        return UPersistent.getBoolean(context, KEY_POWERED_BY, false);
    }

    private static File cacheFile(final Context context) {
        return new File(context.getFilesDir(), CONFIG_FILE);
    }

    private static AppConfig cached(final Context context) throws Exception {
        return AppConfig.parse(read(new FileInputStream(cacheFile(context))));
    }

    private static String read(final InputStream in) throws IOException {
        // The stream is closed here and its bytes are decoded as UTF-8.
        try (BufferedSource source = Okio.buffer(Okio.source(in))) {
            return source.readUtf8();
        }
    }
}
