// Stand-in for the OneSignal SDK (not served by the registries here): the user state observer.
package com.onesignal.user.state;

public interface IUserStateObserver {
    void onUserStateChange(UserChangedState state);
}
