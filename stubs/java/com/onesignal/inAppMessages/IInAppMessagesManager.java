// Stand-in for the OneSignal SDK (not served by the registries here): the in-app messages manager.
package com.onesignal.inAppMessages;

public interface IInAppMessagesManager {
    void addClickListener(IInAppMessageClickListener listener);

    void addLifecycleListener(IInAppMessageLifecycleListener listener);
}
