/*
 * Exposes the push and device identifiers, and OneSignal's setup state, to the page's JavaScript.
 */
package unnamed;

import android.webkit.JavascriptInterface;

import com.onesignal.OneSignal;

import com.pelmezo.mksludo.MainActivity;
import com.pelmezo.mksludo.MyApplication;

/**
 * The page's window.OneSignalInterface.
 */
public final class OneSignalBridge {
    private final MainActivity activity;

    public OneSignalBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getOneSignalId() {
        // The id held by the activity wins. Only when it is null or empty is the current push
        // subscription id read from OneSignal.
        if (activity.oneSignalId != null && !activity.oneSignalId.isEmpty()) {
            return activity.oneSignalId;
        }
        return OneSignal.getUser().getPushSubscription().getId();
    }

    @JavascriptInterface
    public String getDeviceId() {
        return activity.deviceId;
    }

    @JavascriptInterface
    public boolean isOneSignalInitialized() {
        // Initialization state and the app id come from MyApplication, not from the activity.
        return MyApplication.isOneSignalInitialized();
    }

    @JavascriptInterface
    public String getOneSignalAppId() {
        return MyApplication.getCurrentOneSignalAppId();
    }
}
