// Stand-in for the OneSignal SDK (not served by the registries here): the event of an in-app message being clicked.
package com.onesignal.inAppMessages;

public interface IInAppMessageClickEvent {
    IInAppMessageClickResult getResult();
}
