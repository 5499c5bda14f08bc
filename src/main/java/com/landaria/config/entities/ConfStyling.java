/*
 * Holds the styling section's defaults, which AppConfig's reflective parse overwrites key by key.
 * Colours and the overlay opacity are kept as text.
 */
package com.landaria.config.entities;

/**
 * The "styling" section: colours as Color.parseColor strings.
 */
public class ConfStyling {
    public String androidTheme = "light";
    public String statusBarColor = "#303F9F";
    public String externalLinksStatusBarColor = "#303F9F";
    public String viewBackgroundColor = "#FFFFFF";
    public String topbarBackgroundColor = "#3F51B5";
    public String topbarBackButtonColor = "#FFFFFF";
    public String topbarLoadingSpinnerColor = "#FFFFFF";
    public String topbarLogoUrl = "";
    public boolean isTopbarFixed = true;
    public boolean spinnerShowingState = true;
    /** "top", "bottom", "top_right" or anything else for centred. */
    public String spinnerPosition = "center";
    public String spinnerColor = "#3F51B5";
    public boolean spinnerOverlayState = false;
    public String spinnerOverlayColor = "#FFFFFF";
    /**
     * Kept as text. JSONObject.getString also accepts a JSON number here and returns its string
     * form.
     */
    public String spinnerOverlayOpacity = "0.5";
    public String webPageUnavailableBtnColor = "#3F51B5";
    public String uiTabBckgndColor = "";
    public String uiTabDefaultColor = "";
    public String uiTabSelectedColor = "";
    public String alertsTabBarBottomLineSelector = "#3F51B5";

    public enum TAndroidTheme {
        LIGHT("light"), DARK("dark");

        public final String type;

        TAndroidTheme(String type) {
            this.type = type;
        }

        /**
         * The match ignores case, so "Dark" matches DARK. A null theme returns false.
         */
        public boolean isOfType(String theme) {
            return type.equalsIgnoreCase(theme);
        }
    }
}
