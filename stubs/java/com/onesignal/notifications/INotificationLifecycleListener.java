// Stand-in for the OneSignal SDK (not served by the registries here): the foreground notification listener.
package com.onesignal.notifications;

public interface INotificationLifecycleListener {
    void onWillDisplay(INotificationWillDisplayEvent event);
}
