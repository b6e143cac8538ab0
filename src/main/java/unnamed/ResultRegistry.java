/*
 * Maps request codes to launchers so the activity's onActivityResult can route each result to the
 * launcher that started it.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the registered launchers and hands each activity result to the launcher whose
 * request code it carries.
 */
public final class ResultRegistry {
    private final Activity activity;
    private final Map<Integer, ResultLauncher> launchersByCode = new HashMap<>();

    public ResultRegistry(Activity activity) {
        this.activity = activity;
    }

    public ResultLauncher register(String key, Activity owner, ResultContract contract, ResultHandler handler) {
        // Codes come from the current map size plus one: the first launcher gets 1 and the second
        // gets 2. Because entries are never removed, a code is not reused.
        int requestCode = launchersByCode.size() + 1;
        ResultLauncher launcher = new ResultLauncher(activity, requestCode, contract, handler);
        launchersByCode.put(requestCode, launcher);
        return launcher;
    }

    public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        ResultLauncher launcher = launchersByCode.get(requestCode);
        if (launcher == null) {
            // Returning false lets BaseActivity pass an unknown code on to the default
            // onActivityResult.
            return false;
        }
        launcher.onResult(resultCode, data);
        return true;
    }
}
