/*
 * Settles one remote config request between OkHttp's answer and a posted timeout. The callback and
 * its ConfigTimeoutTask share one single-element responded array and both go through claim.
 * Whichever claims first handles the outcome, and the other then does nothing. A failed or
 * unsuccessful answer ends in onConfigFailure. A successful start-up fetch caches and applies the
 * body; a background fetch caches it and applies it only when it differs from the stored config.
 */
package unnamed;

import android.os.Handler;

import com.pelmezo.mksludo.MainActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answer of the remote config request. Only the first of answer and timeout counts: the one
 * that sets responded[0] first.
 */
public final class ConfigResponseCallback implements Callback {
    private final MainActivity activity;
    /**
     * Shared with the timeout task; its element is read and set only under a lock on the array
     * itself.
     */
    private final boolean[] responded;
    private final Handler timeoutHandler;
    private final Runnable timeoutRunnable;
    private final boolean isBackgroundUpdate;

    public ConfigResponseCallback(MainActivity activity, boolean[] responded, Handler timeoutHandler,
                                  Runnable timeoutRunnable, boolean isBackgroundUpdate) {
        this.activity = activity;
        this.responded = responded;
        this.timeoutHandler = timeoutHandler;
        this.timeoutRunnable = timeoutRunnable;
        this.isBackgroundUpdate = isBackgroundUpdate;
    }

    /** Sets responded[0]; false when it was already set. */
    static boolean claim(boolean[] responded) {
        // Locking the array makes the test and the set one step, so an answer and the timeout
        // racing on different threads cannot both claim.
        synchronized (responded) {
            if (responded[0]) {
                return false;
            }
            responded[0] = true;
            return true;
        }
    }

    /** A start-up fetch without a config falls back to the bundled one; a background one keeps what it has. */
    static void onConfigFailure(MainActivity activity, boolean isBackgroundUpdate) {
        if (!isBackgroundUpdate) {
            activity.loadFallbackConfig();
            activity.configLoaded = true;
            // Start-up goes on to the ban check even without a remote config, after configLoaded
            // has been set.
            activity.checkBanStatus();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (claim(responded)) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            activity.runOnUiThread(() -> onConfigFailure(activity, isBackgroundUpdate));
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body;
        // The body is read and the response closed before claiming, so an answer that lost to the
        // timeout is still closed.
        try (Response answer = response) {
            body = answer.isSuccessful() ? answer.body().string() : null;
        }
        if (!claim(responded)) {
            return;
        }
        // The timeout is cancelled here on OkHttp's thread; the work that touches the activity
        // then moves to the UI thread.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        activity.runOnUiThread(() -> {
            if (body == null) {
                onConfigFailure(activity, isBackgroundUpdate);
            } else if (!isBackgroundUpdate) {
                activity.cacheConfig(body);
                activity.applyConfig(body, true);
            } else {
                String stored = activity.configPrefs.getString("config_data", null);
                // The stored value is read before cacheConfig overwrites anything, so the
                // comparison is against the previous config; with no stored config, the answer
                // counts as changed.
                boolean changed = stored == null || MainActivity.configsDiffer(stored, body);
                activity.cacheConfig(body);
                if (changed) {
                    if (MainActivity.isAppActive(activity)) {
                        activity.applyBackgroundConfig(body);
                    } else {
                        activity.applyNewConfig(body);
                    }
                }
            }
        });
    }
}
