package com.landaria.ws.entities.notifications;

import java.util.List;

/**
 * One page of notifications for the alerts list.
 */
public class RNotifications {
    /**
     * Stays null until setNotifications is called; the setter keeps the very list it is given.
     */
    private List<ENotificationItem> notifications;

    public void setNotifications(List<ENotificationItem> notifications) {
        this.notifications = notifications;
    }
}
