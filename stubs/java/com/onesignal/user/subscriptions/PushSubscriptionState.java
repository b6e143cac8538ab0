// Stand-in for the OneSignal SDK (not served by the registries here): the state of the push subscription.
package com.onesignal.user.subscriptions;

public class PushSubscriptionState {
    private final String id;
    private final String token;
    private final boolean optedIn;

    public PushSubscriptionState(String id, String token, boolean optedIn) {
        this.id = id;
        this.token = token;
        this.optedIn = optedIn;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public boolean getOptedIn() {
        return optedIn;
    }
}
