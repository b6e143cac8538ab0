// Stand-in for the OneSignal SDK (not served by the registries here): an in-app message.
package com.onesignal.inAppMessages;

public interface IInAppMessage {
    String getMessageId();
}
