// Stand-in for the OneSignal SDK (not served by the registries here): the notification click listener.
package com.onesignal.notifications;

public interface INotificationClickListener {
    void onClick(INotificationClickEvent event);
}
