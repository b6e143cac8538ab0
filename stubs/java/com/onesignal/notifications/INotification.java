// Stand-in for the OneSignal SDK (not served by the registries here): a received notification.
package com.onesignal.notifications;

import org.json.JSONObject;

public interface INotification {
    String getTitle();

    /** The custom data sent with the notification, or null. */
    JSONObject getAdditionalData();
}
