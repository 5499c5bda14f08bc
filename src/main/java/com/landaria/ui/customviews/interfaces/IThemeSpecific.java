package com.landaria.ui.customviews.interfaces;

/**
 * A view that colours itself for the configured light or dark Android theme.
 */
public interface IThemeSpecific {
    /**
     * Colours for the light theme; setDarkTheme does the same for the dark one.
     */
    void setLightTheme();

    void setDarkTheme();
}
