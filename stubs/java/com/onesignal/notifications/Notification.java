// Stand-in for the OneSignal SDK (not served by the registries here): a plain notification that tests can build.
package com.onesignal.notifications;

import org.json.JSONObject;

public class Notification implements INotification {
    private final String title;
    private final JSONObject additionalData;

    public Notification(String title, JSONObject additionalData) {
        this.title = title;
        this.additionalData = additionalData;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
