/*
 * Describes one tab, filled by AppConfig's reflective parse. AppConfig.parse then calls
 * validateFields, which compiles urlRegex into urlRegexPattern.
 */
package com.landaria.config.entities;

import java.util.regex.Pattern;

/**
 * A tab of the tab bar ("tab.items" in the configuration).
 */
public class ConfTabItem {
    public String tabType = JsonTabItemType.WEB.type;
    public String label = "";
    public String url = "";
    public String iconURL = "";
    /** Any URL matching it counts as showing this tab; empty for none. */
    public String urlRegex = "";
    /**
     * Until validateFields runs, this holds the pattern compiled from the empty string.
     */
    public Pattern urlRegexPattern = Pattern.compile("");
    public boolean preload = false;
    public boolean reloadOnClick = false;
    public String backgroundColor = "";
    public String statusBarColor = "";
    public String tabAlertsLabel = "";
    public String tabAlertsUrl = "";
    public boolean tabAlertsDisplay = true;
    public String tabAlertsInterestsLabel = "";
    public String tabAlertsSettingsLabel = "";
    public String tabAlertsGeneralSwitchLabel = "";
    public String tabSettingsTitle = "";

    public void validateFields() {
        urlRegexPattern = Pattern.compile(urlRegex);
    }

    public enum JsonTabItemType {
        WEB("web"), ALERTS("alerts");

        public final String type;

        JsonTabItemType(String type) {
            this.type = type;
        }

        /**
         * The comparison is exact and case-sensitive, unlike TAndroidTheme.isOfType.
         */
        public boolean isType(String tabType) {
            return type.equals(tabType);
        }
    }
}
