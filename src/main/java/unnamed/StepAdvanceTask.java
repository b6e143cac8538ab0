package unnamed;

import com.pelmezo.mksludo.SplashActivity;

/**
 * Moves the splash on to the step after the given one.
 */
public final class StepAdvanceTask implements Runnable {
    private final SplashActivity activity;
    private final int step;

    public StepAdvanceTask(SplashActivity activity, int step) {
        this.activity = activity;
        this.step = step;
    }

    @Override
    public void run() {
        activity.updateLoadingStep(step + 1);
    }
}
