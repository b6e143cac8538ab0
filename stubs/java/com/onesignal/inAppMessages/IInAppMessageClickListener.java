// Stand-in for the OneSignal SDK (not served by the registries here): the in-app message click listener.
package com.onesignal.inAppMessages;

public interface IInAppMessageClickListener {
    void onClick(IInAppMessageClickEvent event);
}
