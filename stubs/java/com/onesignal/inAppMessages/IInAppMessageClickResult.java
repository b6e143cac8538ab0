// Stand-in for the OneSignal SDK (not served by the registries here): the result of an in-app message click.
package com.onesignal.inAppMessages;

public interface IInAppMessageClickResult {
    String getActionId();
}
