package com.landaria.loginregister;

import android.content.Context;

import com.landaria.utils.UString;
import com.landaria.ws.utils.UPersistent;

import java.util.UUID;

/**
 * The user's login state: the ML plugin identifier (the `ml_username` header), kept in preferences.
 */
public class HUser {

    /**
     * Preference keys. Renaming them loses values already stored.
     */
    private static final String PREF_ML_IDENTIFIER = "ml_plugin_identifier";
    private static final String PREF_ONESIGNAL_IDENTIFIER = "onesignal_user_identifier";

    private static HUser sInstance;

    private String mMlPluginIdentifier;

    /**
     * The user id a login form submitted, kept until the login succeeds.
     */
    public String tmpUserId;

    public static synchronized HUser instance() {
        if (sInstance == null) {
            sInstance = new HUser();
        }
        return sInstance;
    }

    /**
     * Replaces the in-memory identifier with the stored one, null when none is stored.
     */
    public void syncWithPersist(Context ctx) {
        mMlPluginIdentifier = UPersistent.getString(ctx, PREF_ML_IDENTIFIER, null);
    }

    /**
     * An empty or null identifier means logged out.
     */
    public void setMlPluginIdentifier(Context ctx, String identifier) {
        mMlPluginIdentifier = UString.stringExists(identifier) ? identifier : null;
        // UPersistent takes the value first and the key second.
        UPersistent.setString(ctx, mMlPluginIdentifier, PREF_ML_IDENTIFIER);
    }

    public String getMlPluginUserId() {
        return mMlPluginIdentifier;
    }

    public boolean isLoggedIn() {
        return UString.stringExists(mMlPluginIdentifier);
    }

    /**
     * The user id becomes the login identifier, so a non-empty one logs the user in.
     */
    public void setUserId(Context ctx, String userId) {
        setMlPluginIdentifier(ctx, userId);
    }

    /**
     * A random identifier, made once and kept.
     */
    public String getOneSignalUserIdentifierFromPref(Context ctx) {
        String id = UPersistent.getString(ctx, PREF_ONESIGNAL_IDENTIFIER, null);
        // An empty stored value is replaced as well. The new random UUID is kept, so later calls
        // return the same id.
        if (!UString.stringExists(id)) {
            id = UUID.randomUUID().toString();
            UPersistent.setString(ctx, id, PREF_ONESIGNAL_IDENTIFIER);
        }
        return id;
    }
}
