// Stand-in for the OneSignal SDK (not served by the registries here): the event of a notification about to be shown in the foreground.
package com.onesignal.notifications;

public interface INotificationWillDisplayEvent {
    INotification getNotification();
}
