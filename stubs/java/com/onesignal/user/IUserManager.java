// Stand-in for the OneSignal SDK (not served by the registries here): the user manager.
package com.onesignal.user;

import com.onesignal.user.state.IUserStateObserver;
import com.onesignal.user.subscriptions.IPushSubscription;

public interface IUserManager {
    IPushSubscription getPushSubscription();

    void addObserver(IUserStateObserver observer);
}
