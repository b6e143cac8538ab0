// Stand-in for the OneSignal SDK (not served by the registries here): a change of the OneSignal user.
package com.onesignal.user.state;

public class UserChangedState {
    private final UserState current;

    public UserChangedState(UserState current) {
        this.current = current;
    }

    public UserState getCurrent() {
        return current;
    }
}
