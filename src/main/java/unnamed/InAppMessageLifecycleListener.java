package unnamed;

import com.onesignal.inAppMessages.IInAppMessageDidDismissEvent;
import com.onesignal.inAppMessages.IInAppMessageLifecycleListener;
import com.onesignal.inAppMessages.IInAppMessageWillDisplayEvent;

/**
 * In-app message lifecycle events; like the application's other OneSignal listeners, it only
 * reads them.
 */
public final class InAppMessageLifecycleListener implements IInAppMessageLifecycleListener {
    @Override
    public void onWillDisplay(IInAppMessageWillDisplayEvent event) {
        String messageId = event.getMessage().getMessageId();
    }

    @Override
    public void onDidDismiss(IInAppMessageDidDismissEvent event) {
        String messageId = event.getMessage().getMessageId();
    }
}
