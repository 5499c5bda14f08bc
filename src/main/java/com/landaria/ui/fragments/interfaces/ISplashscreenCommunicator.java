package com.landaria.ui.fragments.interfaces;

import com.landaria.ui.customviews.SlideProgressBar;

/**
 * What the splash screen and the start flow ask of their activity; onProgressBarFinished comes
 * from the splash screen's progress bar.
 */
public interface ISplashscreenCommunicator extends SlideProgressBar.ISlideProgressBar {

    /**
     * True where the splash screen loads the configuration (the launcher).
     */
    boolean canLoadSingleton();

    /**
     * When false, the splash screen hides its progress bar.
     */
    boolean canDisplayProgressBar();

    /**
     * SplashscreenFragment passes true once the configuration has loaded with no error and no
     * selection url.
     */
    void onConfigSingletonSetupFinished(boolean setupSuccessful);

    /**
     * The configuration asks the user to choose one from those the URL lists.
     */
    void onMultiConfiguration(String selectionUrl);

    /**
     * The id of the configuration the user chose.
     */
    void onConfigurationSelected(String configurationId);

    void onSplashscreenFlowFinished();

    /**
     * The welcome screen's confirm button.
     */
    void onConfirmButtonClicked();
}
