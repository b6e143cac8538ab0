/*
 * When a clicked notification's additional data has a page key, puts that page on the activity's
 * intent as the notification_page extra and reloads the site on the UI thread.
 */
package unnamed;

import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;

import com.pelmezo.mksludo.MainActivity;

import org.json.JSONObject;

/**
 * A clicked notification whose data names a page opens that page.
 */
public final class NotificationClickHandler implements INotificationClickListener {
    private final MainActivity activity;

    public NotificationClickHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(INotificationClickEvent event) {
        JSONObject data = event.getNotification().getAdditionalData();
        if (data != null && data.has("page")) {
            activity.getIntent().putExtra("notification_page", data.optString("page"));
            // The extra is put on the intent before the reload is posted, so it is already there
            // when loadWebsite runs.
            activity.runOnUiThread(activity::loadWebsite);
        }
    }
}
