/*
 * Fetches the list of configurations with OkHttp off the main thread and shows it in a dialog on
 * the UI thread that cannot be dismissed without a choice. Picking an entry clears the launcher's
 * URL override, hands the id to the activity and finishes it. A network error, a bad URL or an
 * unusable body shows a message instead, whose retry button calls showModal again. Only one dialog
 * exists at a time, kept in mDialog. When supported, the activity must implement
 * ISplashscreenCommunicator, because select casts to it.
 */
package com.landaria.configuration_selection_screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.landaria.R;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ui.fragments.interfaces.ISplashscreenCommunicator;
import com.landaria.utils.UString;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Lists the configurations the selection URL serves (a JSON array of {id, name}) and hands the
 * chosen id to the activity's onConfigurationSelected. Does nothing where the activity does not
 * support it.
 */
public class HConfigurationSelectionScreen implements IConfigurationSelectionScreen {

    private static final String TAG = UString.makeTag(HConfigurationSelectionScreen.class);

    private final Activity mActivity;
    private final boolean mSupported;
    private AlertDialog mDialog;

    private HConfigurationSelectionScreen(Activity activity, boolean supported) {
        mActivity = activity;
        mSupported = supported;
    }

    public static IConfigurationSelectionScreen initialize(Activity activity, boolean supported) {
        return new HConfigurationSelectionScreen(activity, supported);
    }

    @Override
    public void showModal(final String selectionUrl) {
        if (!mSupported)
            return;
        // OkHttp calls these methods off the main thread, so both go through show, which posts its
        // work to the UI thread.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                show(selectionUrl, null, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    // Expects a body such as [{"id":"a","name":"A"}]. A body that is not an array,
                    // or an item missing id or name, throws and falls back to the retry message.
                    JSONArray list = new JSONArray(r.body().string());
                    String[] ids = new String[list.length()];
                    String[] names = new String[list.length()];
                    // ids and names share indexes, so the tapped row's index picks the matching
                    // id.
                    for (int i = 0; i < ids.length; i++) {
                        JSONObject item = list.getJSONObject(i);
                        ids[i] = item.getString("id");
                        names[i] = item.getString("name");
                    }
                    show(selectionUrl, ids, names);
                } catch (Exception e) {
                    Log.e(TAG, "Configuration list not usable: " + e);
                    show(selectionUrl, null, null);
                }
            }
        };
        try {
            new OkHttpClient().newCall(new Request.Builder().url(selectionUrl).build()).enqueue(callback);
        } catch (IllegalArgumentException e) { // not a URL
            show(selectionUrl, null, null);
        }
    }

    /**
     * Shows the list, or with no list a message with a retry.
     */
    private void show(final String selectionUrl, final String[] ids, final String[] names) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the dialog when the activity is finishing, so no window is added to an
                // activity that is going away.
                if (mActivity.isFinishing())
                    return;
                // Closes the previous dialog, for example the retry message, before the next one
                // replaces it.
                hideModal();
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.config_selection_title)
                        .setCancelable(false);
                if (ids == null)
                    builder.setMessage(R.string.config_selection_unavailable)
                            .setPositiveButton(R.string.config_try_again, (dialog, which) -> showModal(selectionUrl));
                else
                    builder.setItems(names, (dialog, which) -> select(ids[which]));
                mDialog = builder.show();
            }
        });
    }

    /**
     * Runs on the UI thread from the list's click handler.
     */
    private void select(String configurationId) {
        // the chosen configuration replaces the one the launch extra named
        LauncherActivity.appetizeRemoteUrlOverride = null;
        ((ISplashscreenCommunicator) mActivity).onConfigurationSelected(configurationId);
        mActivity.finish();
    }

    @Override
    public void hideModal() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    public boolean onBackPressed(Activity activity) {
        // When no dialog is showing, for example while the list is still loading, the back press
        // is left to the caller.
        if (mDialog == null || !mDialog.isShowing())
            return false;
        hideModal();
        activity.finish();
        return true;
    }
}
