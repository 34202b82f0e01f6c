/*
 * Holds the notification types of the settings reply under the "notificationList" key.
 */
package com.mitevel.intensify.model.settings;

import java.util.List;

public class SettingsData {
    private List<Notification> notificationList;

    public List<Notification> getNotificationList() { return notificationList; }
}
