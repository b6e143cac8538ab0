package unnamed;

import com.onesignal.OneSignal;
import com.onesignal.user.state.IUserStateObserver;
import com.onesignal.user.state.UserChangedState;

import com.pelmezo.mksludo.MainActivity;

/**
 * On a OneSignal user change, takes the current push subscription id when there is one.
 */
public final class UserStateObserver implements IUserStateObserver {
    private final MainActivity activity;

    public UserStateObserver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUserStateChange(UserChangedState state) {
        String subscriptionId = OneSignal.getUser().getPushSubscription().getId();
        if (subscriptionId != null && !subscriptionId.isEmpty()) {
            activity.oneSignalId = subscriptionId;
        }
    }
}
