package com.landaria.ui.fragments.interfaces;

/**
 * Told once the splash screen's view exists.
 */
public interface ICreateViewFragmentListener {
    /**
     * SplashscreenFragment calls this from onViewCreated, before loading the configuration.
     */
    void onCreateViewFragmentComplete();
}
