// Stand-in for the OneSignal SDK (not served by the registries here): the in-app message lifecycle listener.
package com.onesignal.inAppMessages;

public interface IInAppMessageLifecycleListener {
    void onWillDisplay(IInAppMessageWillDisplayEvent event);

    void onDidDismiss(IInAppMessageDidDismissEvent event);
}
