// Stand-in for the OneSignal SDK (not served by the registries here): the push subscription observer.
package com.onesignal.user.subscriptions;

public interface IPushSubscriptionObserver {
    void onPushSubscriptionChange(PushSubscriptionChangedState state);
}
