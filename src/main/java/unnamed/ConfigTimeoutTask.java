package unnamed;

import com.pelmezo.mksludo.MainActivity;

/**
 * Runs when the config request has not answered in time; then it counts as failed.
 */
public final class ConfigTimeoutTask implements Runnable {
    private final MainActivity activity;
    private final boolean[] responded;
    private final boolean isBackgroundUpdate;

    public ConfigTimeoutTask(MainActivity activity, boolean[] responded, boolean isBackgroundUpdate) {
        this.activity = activity;
        this.responded = responded;
        this.isBackgroundUpdate = isBackgroundUpdate;
    }

    @Override
    public void run() {
        if (ConfigResponseCallback.claim(responded)) {
            ConfigResponseCallback.onConfigFailure(activity, isBackgroundUpdate);
        }
    }
}
