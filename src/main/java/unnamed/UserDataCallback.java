package unnamed;

import android.content.SharedPreferences;
import android.webkit.ValueCallback;

import org.json.JSONArray;

/**
 * Receives the page's user data (a JavaScript string result), adds it to the login session and
 * saves the session.
 */
public final class UserDataCallback implements ValueCallback<String> {
    private final SharedPreferences.Editor editor;

    public UserDataCallback(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    @Override
    public void onReceiveValue(String value) {
        String userData = "";
        try {
            // The result comes JSON-encoded ("\"text\"" or null)
            userData = new JSONArray("[" + value + "]").optString(0, "");
        } catch (Exception ignored) {
        }
        if (!userData.isEmpty() && !"null".equals(userData)) {
            editor.putString("user_data", userData);
        }
        editor.apply();
    }
}
