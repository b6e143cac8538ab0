// Stand-in for the OneSignal SDK (not served by the registries here): the device's push subscription.
package com.onesignal.user.subscriptions;

public interface IPushSubscription {
    /** The subscription id, or "" before initWithContext. */
    String getId();

    String getToken();

    boolean getOptedIn();

    void addObserver(IPushSubscriptionObserver observer);
}
