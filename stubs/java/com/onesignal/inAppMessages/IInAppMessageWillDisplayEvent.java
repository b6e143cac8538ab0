// Stand-in for the OneSignal SDK (not served by the registries here): the event of an in-app message about to be shown.
package com.onesignal.inAppMessages;

public interface IInAppMessageWillDisplayEvent {
    IInAppMessage getMessage();
}
