/*
 * Runs one call on the main screen, chosen by the integer id given at construction, so that a
 * single Runnable type serves every posted or threaded task. Ids with no case, such as 2, 6, 7 and
 * 13, fall to the default and do nothing.
 */
package unnamed;

import android.net.Uri;

import com.pelmezo.mksludo.MainActivity;

import java.net.InetAddress;

/**
 * The main screen's posted and threaded tasks; the id picks the body.
 */
public final class ActivityTask implements Runnable {
    private final MainActivity activity;
    private final int id;

    public ActivityTask(MainActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void run() {
        switch (id) {
            case 0:
                // Id 0 is a connectivity check. The offline game appears only when there is no
                // network; with a network, nothing happens.
                if (!activity.isNetworkConnected()) {
                    activity.showOfflineGame();
                }
                break;
            case 1:
                activity.showErrorInterface();
                break;
            case 3:
                activity.loadWebsite();
                break;
            case 4:
                activity.fetchRemoteConfig(true);
                break;
            case 5:
                activity.pingBaseUrl();
                break;
            case 8:
                // DNS preload of the base URL's host; a failure only means no warm cache
                try {
                    InetAddress.getByName(Uri.parse(activity.baseUrl).getHost());
                } catch (Exception ignored) {
                }
                break;
            case 9:
                activity.ensureStatusBarVisible();
                break;
            case 10:
            // Ids 10 and 11 share one body, and both show the offline game without checking the
            // network first.
            case 11:
                activity.showOfflineGame();
                break;
            case 12:
                // The flag is cleared before the call, so loadWebsite runs with offlineMode
                // already false.
                activity.offlineMode = false;
                activity.loadWebsite();
                break;
            case 14:
                activity.forceRefreshWebView();
                break;
            case 15:
                activity.setupWebView();
                break;
            case 16:
                activity.checkBanStatus();
                break;
            default:
                break;
        }
    }
}
