package com.landaria.config.entities;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A push tag: its JSON form ("pushNotifications.tags") and its stored form, kept in Realm with
 * the user's choice. mapToRealm and realmToMap copy between the two.
 */
public class ConfTagItem extends RealmObject {
    // JSON form
    public String tag;
    /**
     * These public fields are filled from JSON by AppConfig.fill. The private ones are set only
     * through mapToRealm.
     */
    public String name;
    public boolean selected;
    public boolean loginRequired;

    // stored form
    @PrimaryKey
    private String id;
    private String label;
    private boolean isSelected;
    private boolean requiresLogin;

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Call before storing. The primary key id is taken from tag.
     */
    public void mapToRealm() {
        id = tag;
        label = name;
        isSelected = selected;
        requiresLogin = loginRequired;
    }

    /**
     * Call after reading from Realm, so code that reads tag, name or selected sees the stored
     * values.
     */
    public void realmToMap() {
        tag = id;
        name = label;
        selected = isSelected;
        loginRequired = requiresLogin;
    }
}
