package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands Back to the last added callback; without one the activity's default runs.
 */
public final class BackDispatcher {
    private final List<BackPressCallback> callbacks = new ArrayList<>();

    public void addCallback(Activity owner, BackPressCallback callback) {
        callbacks.add(callback);
    }

    boolean onBackPressed() {
        if (callbacks.isEmpty()) {
            return false;
        }
        callbacks.get(callbacks.size() - 1).handleOnBackPressed();
        return true;
    }
}
