package unnamed;

import android.view.View;

import com.pelmezo.mksludo.MainActivity;

/**
 * The retry button: hides the error and loads the site again.
 */
public final class RetryClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.hideErrorInterface();
        activity.loadWebsite();
    }
}
