package unnamed;

import com.pelmezo.mksludo.MainActivity;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answer of the ban check: a banned device gets the ban dialog; any other answer, or none,
 * goes on to the version check.
 */
public final class BanCheckCallback implements Callback {
    private static final String DEFAULT_MESSAGE =
            "Your account has been suspended. Please contact support for more information.";

    private final MainActivity activity;

    public BanCheckCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        activity.runOnUiThread(activity::checkAppVersion);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try (Response answer = response) {
            if (answer.isSuccessful()) {
                JSONObject result = new JSONObject(answer.body().string());
                if (result.optBoolean("banned", false)) {
                    String message = result.optString("message", "");
                    activity.runOnUiThread(() -> {
                        activity.banned = true;
                        activity.showBanDialog(message.isEmpty() ? DEFAULT_MESSAGE : message);
                    });
                    return;
                }
            }
        } catch (Exception e) {
            // An unreadable answer counts as not banned
        }
        activity.runOnUiThread(activity::checkAppVersion);
    }
}
