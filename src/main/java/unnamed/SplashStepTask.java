package unnamed;

import com.pelmezo.mksludo.SplashActivity;

/**
 * Splash timeline tasks: id 0 hands over to the main screen, id 1 starts the step messages.
 */
public final class SplashStepTask implements Runnable {
    private final SplashActivity activity;
    private final int id;

    public SplashStepTask(SplashActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void run() {
        if (id == 0) {
            activity.navigateToMain();
        } else {
            activity.updateLoadingStep(SplashActivity.INITIAL_STEP);
        }
    }
}
