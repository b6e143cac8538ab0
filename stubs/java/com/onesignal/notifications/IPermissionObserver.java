// Stand-in for the OneSignal SDK (not served by the registries here): the notification permission observer.
package com.onesignal.notifications;

public interface IPermissionObserver {
    void onNotificationPermissionChange(boolean permission);
}
