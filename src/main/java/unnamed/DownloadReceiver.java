/*
 * Listens for download completion and starts the install only for the download whose id the
 * activity keeps in downloadId.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelmezo.mksludo.MainActivity;

/**
 * Installs the update once its download has completed.
 */
public final class DownloadReceiver extends BroadcastReceiver {
    private final MainActivity activity;

    public DownloadReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        // Broadcasts for other downloads also arrive here; the id comparison ignores them.
        if (completedId == activity.downloadId) {
            activity.installApk();
        }
    }
}
