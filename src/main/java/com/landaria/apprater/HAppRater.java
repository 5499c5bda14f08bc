/*
 * Counts launches in a private preferences file and shows a rating dialog that cannot be dismissed
 * without a choice, once the activity is resumed and the configured threshold is reached. The host
 * activity calls onFreshLaunch once per launch, onResume and onPause to track whether it is in
 * front, and onDestroy to close a dialog that is still open. showDialogIfPossible reads the
 * threshold from AppConfig on every call. The three buttons write the user's answer back to the
 * same preferences.
 */
package com.landaria.apprater;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.landaria.R;
import com.landaria.config.entities.AppConfig;

/**
 * Counts launches and asks for a rating once the configured number of launches is reached.
 * Rating opens the store page; rating or declining stops it for good, "later" starts counting again.
 */
public class HAppRater {

    private static final String PREFS = "app_rater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DONT_SHOW_AGAIN = "dont_show_again";

    private final Activity mActivity;
    private final SharedPreferences mPrefs;
    private boolean mResumed = false;
    private AlertDialog mDialog;

    public HAppRater(Activity activity) {
        mActivity = activity;
        mPrefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void onFreshLaunch() {
        // The count is read, incremented and written back; apply updates the in-memory value at
        // once and writes to disk later.
        mPrefs.edit().putInt(LAUNCH_COUNT, mPrefs.getInt(LAUNCH_COUNT, 0) + 1).apply();
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPause() {
        mResumed = false;
    }

    public void onDestroy() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Returns true only when it shows a dialog. Example: with appRatingLaunches 5 and launch_count
     * 4 it returns false, and after the fifth onFreshLaunch it shows, unless the user rated or
     * declined earlier.
     */
    public boolean showDialogIfPossible() {
        int launches = AppConfig.instance().general.appRatingLaunches;
        // The isShowing check stops a second call from opening another dialog on top of one that
        // is already open.
        if (!mResumed || launches <= 0 || mPrefs.getBoolean(DONT_SHOW_AGAIN, false)
                || mPrefs.getInt(LAUNCH_COUNT, 0) < launches || (mDialog != null && mDialog.isShowing())) {
            return false;
        }

        mDialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.app_rater_title)
                .setMessage(R.string.app_rater_message)
                .setCancelable(false)
                .setPositiveButton(R.string.app_rater_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPrefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + mActivity.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.app_rater_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPrefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .setNeutralButton(R.string.app_rater_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resetting the count to 0 brings the dialog back after another
                        // appRatingLaunches launches.
                        mPrefs.edit().putInt(LAUNCH_COUNT, 0).apply();
                    }
                })
                .show();
        return true;
    }
}
