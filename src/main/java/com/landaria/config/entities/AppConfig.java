/*
 * Holds the configuration as public fields, grouped into nested section objects and filled from
 * JSON by reflection. parse creates a fresh AppConfig, fill walks it recursively, and then each
 * tab item compiles its regex. Other code reads the shared object through instance(). On first use
 * it falls back to MConfigSingletonBase.getLocalConfig, and setInstance replaces it once a
 * configuration has been loaded.
 */
package com.landaria.config.entities;

import com.landaria.config.managers.MConfigSingletonBase;
import com.landaria.global.App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The app configuration. Its JSON keys are the public fields' names, section by section; a key
 * left out keeps the field's default.
 */
public class AppConfig {

    private static AppConfig instance;

    public General general = new General();
    public ConfStyling styling = new ConfStyling();
    public Navigation navigation = new Navigation();
    public ConfLogin login = new ConfLogin();
    public Tab tab = new Tab();
    public PushNotifications pushNotifications = new PushNotifications();
    public AppPermissions appPermissions = new AppPermissions();

    /**
     * The configuration in use; until one is loaded, the local copy (cached, else shipped).
     */
    public static AppConfig instance() {
        // The first call with nothing set loads the local copy, and later calls return that same
        // object until setInstance replaces it.
        if (instance == null)
            instance = MConfigSingletonBase.getLocalConfig(App.get());
        return instance;
    }

    public static void setInstance(AppConfig config) {
        instance = config;
    }

    public static AppConfig parse(String json) throws Exception {
        AppConfig config = fill(new AppConfig(), new JSONObject(json));
        // This runs after fill, because fill stores urlRegex only as a string. An invalid regex
        // throws PatternSyntaxException out of parse.
        for (ConfTabItem item : config.tab.items)
            item.validateFields();
        return config;
    }

    /**
     * Sets each public field found in the JSON object: strings, booleans, ints, patterns (compiled
     * from a string), lists of objects and nested objects.
     */
    private static <T> T fill(T target, JSONObject json) throws Exception {
        // getFields returns only public fields. Any type not matched below is treated as a nested
        // section: it needs a public no-argument constructor and a JSON object under its key. A
        // JSON value of the wrong type throws and aborts the whole parse.
        for (Field f : target.getClass().getFields()) {
            String n = f.getName();
            Class<?> t = f.getType();
            // A missing key or an explicit null leaves the default from the field initializer.
            if (!json.has(n) || json.isNull(n))
                continue;
            if (t == String.class)
                f.set(target, json.getString(n));
            else if (t == boolean.class)
                f.setBoolean(target, json.getBoolean(n));
            else if (t == int.class)
                f.setInt(target, json.getInt(n));
            else if (t == Pattern.class)
                f.set(target, Pattern.compile(json.getString(n)));
            else if (t == ArrayList.class) {
                // The element type comes from the generic signature, so ArrayList<ConfTabItem>
                // gives ConfTabItem. Every element of the array must be a JSON object.
                Class<?> itemType = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                JSONArray array = json.getJSONArray(n);
                ArrayList<Object> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++)
                    list.add(fill(itemType.newInstance(), array.getJSONObject(i)));
                // The parsed list replaces the default list entirely; the two are not merged.
                f.set(target, list);
            } else
                f.set(target, fill(t.newInstance(), json.getJSONObject(n)));
        }
        return target;
    }

    public static class General {
        public String mainPageURL = "";
        public String remoteServerRootURL = "";
        public String configurationId = "";
        public String configurationSelectionURL = "";
        public boolean isMlPluginAvailable = false;
        public boolean isRTLEnabled = false;
        public boolean isCached = false;
        public boolean isDefaultCacheEnabled = true;
        public boolean isDomStorage = true;
        public boolean isWebviewLoadReportingDisabled = false;
        public boolean isPoweredBy = false;
        public boolean welcomeScreenEnabled = false;
        public String welcomeScreenTitle = "";
        public String welcomeScreenText = "";
        /** Launches before the rating dialog shows; 0 never shows it. */
        public int appRatingLaunches = 0;
    }

    public static class Navigation {
        public boolean isTopbarEnabled = true;
        public boolean isTopbarEnabledForAppLinks = true;
        public boolean openExternalLinksInApp = false;
        public boolean openInternalLinksInNewScreen = true;
        public boolean openExternalLinksInNewScreen = true;
        public boolean waitForContentToBeLoaded = false;
        public boolean enableWebviewTransitionAnimation = false;
        public boolean exitAppWithBackButton = true;
        public boolean androidPullToRefresh = true;

        /**
         * true picks the setting for internal links, false the one for external links.
         */
        public boolean isOpenLinkInNewScreen(boolean internal) {
            return internal ? openInternalLinksInNewScreen : openExternalLinksInNewScreen;
        }
    }

    public static class Tab {
        public ArrayList<ConfTabItem> items = new ArrayList<>();
        public boolean showTabMenu = true;

        /**
         * Returns one url per tab, in tab order, including the empty default for a tab that has no
         * url.
         */
        public ArrayList<String> getAllUrls() {
            ArrayList<String> urls = new ArrayList<>();
            for (ConfTabItem item : items)
                urls.add(item.url);
            return urls;
        }
    }

    public static class PushNotifications {
        public ArrayList<ConfTagItem> tags = new ArrayList<>();
    }

    public static class AppPermissions {
        public boolean enableLocation = false;
    }
}
