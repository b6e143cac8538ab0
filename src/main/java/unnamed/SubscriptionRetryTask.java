/*
 * Reads the OneSignal push subscription id and stores it in the activity's oneSignalId. While
 * neither has an id, it reposts itself on the handler every 5 s, but only while less than 60 s
 * have passed since startTime.
 */
package unnamed;

import android.os.Handler;

import com.onesignal.OneSignal;

import com.pelmezo.mksludo.MainActivity;

/**
 * Asks OneSignal for the push subscription id every 5 seconds until there is one, for at most
 * 60 seconds.
 */
public final class SubscriptionRetryTask implements Runnable {
    private final MainActivity activity;
    private final long startTime;
    private final Handler handler;

    public SubscriptionRetryTask(MainActivity activity, long startTime, Handler handler) {
        this.activity = activity;
        this.startTime = startTime;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Stops at once if the activity already has an id, whoever set it, so no lookup or repost
        // happens.
        if (activity.oneSignalId != null && !activity.oneSignalId.isEmpty()) {
            return;
        }
        String subscriptionId = OneSignal.getUser().getPushSubscription().getId();
        if (subscriptionId != null && !subscriptionId.isEmpty()) {
            activity.oneSignalId = subscriptionId;
        } else if (System.currentTimeMillis() - startTime < 60000L) {
            handler.postDelayed(this, 5000L);
        }
    }
}
