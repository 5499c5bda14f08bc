package com.landaria.ws.entities.notifications;

import com.landaria.utils.UString;

import io.realm.RealmObject;

/**
 * A received push notification as stored for the alerts list. timeStampReceived is in seconds; a
 * null userId shows the item to every user.
 */
public class ENotificationItem extends RealmObject {
    private String title;
    private String description;
    private String url;
    private String largeIcon;
    private long timeStampReceived;
    private String userId;

    /**
     * Realm needs a no-argument constructor to build stored objects.
     */
    public ENotificationItem() {
    }

    /**
     * userId is left null here, so an item made this way shows to every user.
     */
    public ENotificationItem(String title, String description, String url, String largeIcon, long timeStampReceived) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.largeIcon = largeIcon;
        this.timeStampReceived = timeStampReceived;
    }

    public boolean hasUrl() {
        return UString.stringExists(url);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getLargeIcon() {
        return largeIcon;
    }

    public long getTimeStampReceived() {
        return timeStampReceived;
    }
}
