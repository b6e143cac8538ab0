// Stand-in for the OneSignal SDK (not served by the registries here): the state of the OneSignal user.
package com.onesignal.user.state;

public class UserState {
    private final String onesignalId;
    private final String externalId;

    public UserState(String onesignalId, String externalId) {
        this.onesignalId = onesignalId;
        this.externalId = externalId;
    }

    public String getOnesignalId() {
        return onesignalId;
    }

    public String getExternalId() {
        return externalId;
    }
}
