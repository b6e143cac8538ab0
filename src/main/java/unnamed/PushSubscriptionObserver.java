/*
 * Copies each non-empty push subscription id into the activity's oneSignalId, which
 * OneSignalBridge then hands to the page.
 */
package unnamed;

import com.onesignal.user.subscriptions.IPushSubscriptionObserver;
import com.onesignal.user.subscriptions.PushSubscriptionChangedState;

import com.pelmezo.mksludo.MainActivity;

public final class PushSubscriptionObserver implements IPushSubscriptionObserver {
    private final MainActivity activity;

    public PushSubscriptionObserver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPushSubscriptionChange(PushSubscriptionChangedState state) {
        String subscriptionId = state.getCurrent().getId();
        // A null or empty id leaves the previously stored id in place.
        if (subscriptionId != null && !subscriptionId.isEmpty()) {
            activity.oneSignalId = subscriptionId;
        }
    }
}
