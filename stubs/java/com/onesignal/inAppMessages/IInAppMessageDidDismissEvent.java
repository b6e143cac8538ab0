// Stand-in for the OneSignal SDK (not served by the registries here): the event of an in-app message having been dismissed.
package com.onesignal.inAppMessages;

public interface IInAppMessageDidDismissEvent {
    IInAppMessage getMessage();
}
