// Stand-in for the OneSignal SDK (not served by the registries here): the event of a notification being clicked.
package com.onesignal.notifications;

public interface INotificationClickEvent {
    INotification getNotification();
}
