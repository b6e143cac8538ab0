// Stand-in for the OneSignal SDK (not served by the registries here): the notifications manager.
package com.onesignal.notifications;

import com.onesignal.Continue;

public interface INotificationsManager {
    /** Whether the app may post notifications, as last read by requestPermission. */
    boolean getPermission();

    void requestPermission(boolean fallbackToSettings, Continue.Callback<Boolean> callback);

    void addClickListener(INotificationClickListener listener);

    void addForegroundLifecycleListener(INotificationLifecycleListener listener);

    void addPermissionObserver(IPermissionObserver observer);
}
