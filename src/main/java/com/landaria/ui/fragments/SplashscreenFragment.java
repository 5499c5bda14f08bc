/*
 * Drives the start screen. onCreateView binds the progress bar and the config-unavailable overlay
 * to the activity, which must implement ISplashscreenCommunicator. onViewCreated starts the
 * configuration load when the activity allows it. loadConfig hands this fragment to a new
 * MConfigSingleton as listener. onConfigLoaded then sends an error to the overlay or a selection
 * url to onMultiConfiguration, and otherwise reports success. The overlay's retry runs loadConfig
 * again.
 */
package com.landaria.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landaria.R;
import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.helpers.HActivityAction;
import com.landaria.ui.activities.BaseActivity;
import com.landaria.ui.activities.LauncherActivity;
import com.landaria.ui.config.managers.MConfigSingleton;
import com.landaria.ui.customviews.PageUnavailableOverlayView;
import com.landaria.ui.customviews.SlideProgressBar;
import com.landaria.ui.fragments.interfaces.ICreateViewFragmentListener;
import com.landaria.ui.fragments.interfaces.ISplashscreenCommunicator;

/**
 * The splash screen. Where the activity can load the configuration (the launcher) it loads it and
 * reports the result, or shows the config-unavailable overlay with a retry; elsewhere it shows the
 * loading progress of the first pages.
 */
public class SplashscreenFragment extends Fragment implements MConfigSingletonBase.IConfigListener {

    private ISplashscreenCommunicator mListener;
    private SlideProgressBar mProgressBar;
    private PageUnavailableOverlayView mConfigUnavailable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_splashscreen, container, false);
        // Throws ClassCastException if the activity does not implement ISplashscreenCommunicator.
        mListener = (ISplashscreenCommunicator) getActivity();

        mProgressBar = view.findViewById(R.id.splashscreen_progress);
        // The bar reports to the activity as its ISlideProgressBar listener.
        mProgressBar.setProgressListener(mListener);
        // A hidden bar still takes setProgress calls.
        if (!mListener.canDisplayProgressBar())
            mProgressBar.setVisibility(View.GONE);

        mConfigUnavailable = view.findViewById(R.id.splashscreen_config_unavailable);
        // Retry goes through the same loadConfig path as the first load.
        mConfigUnavailable.setRefreshListener(this::loadConfig);
        mConfigUnavailable.setSendEmailButtonListener(() -> HActivityAction.startSendEmail(getActivity()));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity is told the view exists before any load starts.
        if (getActivity() instanceof ICreateViewFragmentListener)
            ((ICreateViewFragmentListener) getActivity()).onCreateViewFragmentComplete();
        if (mListener.canLoadSingleton())
            loadConfig();
    }

    public void loadConfig() {
        Activity activity = getActivity();
        if (activity == null || mConfigUnavailable == null)
            return; // the view is not there yet: onViewCreated loads it
        // An error overlay left from an earlier attempt disappears at once before the new load.
        mConfigUnavailable.hideImmediately();
        // a deep link's URL opens once the configuration is loaded (getting it drops the cached one)
        if (activity.getIntent().getData() != null)
            activity.getIntent().putExtra(LauncherActivity.APP_LINK_URL, ((BaseActivity) activity).getUrlFromDeepLinking());
        // Each call creates a new MConfigSingleton; its result comes back through onConfigLoaded.
        new MConfigSingleton(activity).load(this);
    }

    @Override
    public void onConfigLoaded(MConfigSingletonBase.ConfigErrorType error, String selectionUrl) {
        // If the fragment was detached during loading, the result is dropped.
        if (getActivity() == null)
            return;
        // An error takes priority over a selection url; setup is reported as successful only when
        // both are null.
        if (error != null)
            mConfigUnavailable.showConfigUnavailable(getActivity(), error);
        else if (selectionUrl != null)
            mListener.onMultiConfiguration(selectionUrl);
        else
            mListener.onConfigSingletonSetupFinished(true);
    }

    public boolean isConfigUnavailableVisible() {
        return mConfigUnavailable != null && mConfigUnavailable.isVisible();
    }

    public void setProgress(int progress) {
        // Before onCreateView sets the bar, the progress methods do nothing, and getProgress gives
        // 0.
        if (mProgressBar != null)
            mProgressBar.setProgress(progress);
    }

    public int getProgress() {
        return mProgressBar == null ? 0 : mProgressBar.getProgress();
    }

    public void finishLoadingImmediately() {
        if (mProgressBar != null)
            mProgressBar.finishLoadingImmediately();
    }
}
