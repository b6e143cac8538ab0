package unnamed;

import android.app.DownloadManager;
import android.os.Build;

/**
 * Download options of API 24: the update needs neither charging nor an idle device.
 */
public final class DownloadCompat {
    private DownloadCompat() {
    }

    public static void applyChargingOption(DownloadManager.Request request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresCharging(false);
        }
    }

    public static void applyIdleOption(DownloadManager.Request request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresDeviceIdle(false);
        }
    }
}
