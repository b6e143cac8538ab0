/*
 * Keeps the theme mode and primary colour in the theme_prefs SharedPreferences and turns the mode
 * into the app's night mode. A single process-wide instance is built lazily in getInstance.
 * applyConfig writes both values from a config's app_settings and then calls the static
 * applyTheme. applyTheme does nothing until getInstance has run, or below API 31. isDarkMode and
 * getPrimaryColor read the stored values back, falling back to auto and a fixed default colour.
 */
package unnamed;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;

import org.json.JSONObject;

/**
 * Theme mode (auto | light | dark) and primary colour, stored from the config's app_settings.
 */
public final class ThemeManager {
    private static final int DEFAULT_PRIMARY_COLOR = Color.parseColor("#C62828");
    private static ThemeManager instance;

    public final SharedPreferences prefs;
    private final Context context;

    private ThemeManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("theme_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized ThemeManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the singleton never holds
            // an activity.
            instance = new ThemeManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Sets the app's night mode; auto follows the system. */
    public static void applyTheme(String mode) {
        // UiModeManager.setApplicationNightMode exists only from API 31 (S), so older devices skip
        // it.
        if (instance == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        UiModeManager uiModeManager = instance.context.getSystemService(UiModeManager.class);
        if ("dark".equals(mode)) {
            uiModeManager.setApplicationNightMode(UiModeManager.MODE_NIGHT_YES);
        } else if ("light".equals(mode)) {
            uiModeManager.setApplicationNightMode(UiModeManager.MODE_NIGHT_NO);
        } else {
            // Any other value, including auto, null or an unknown string, hands the choice to the
            // system.
            uiModeManager.setApplicationNightMode(UiModeManager.MODE_NIGHT_AUTO);
        }
    }

    public boolean isDarkMode() {
        String mode = prefs.getString("theme_mode", "auto");
        if ("dark".equals(mode)) {
            return true;
        }
        if ("light".equals(mode)) {
            return false;
        }
        // For auto, and for any value other than dark or light, the answer comes from the current
        // configuration's night bits.
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public int getPrimaryColor() {
        return prefs.getInt("primary_color", DEFAULT_PRIMARY_COLOR);
    }

    /** Stores app_settings.theme_mode and app_settings.primary_color and applies the mode. */
    public void applyConfig(JSONObject config) {
        JSONObject appSettings = config.optJSONObject("app_settings");
        if (appSettings == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (appSettings.has("theme_mode")) {
            editor.putString("theme_mode", appSettings.optString("theme_mode"));
        }
        if (appSettings.has("primary_color")) {
            // Color.parseColor throws on an unreadable string; that escapes before apply, so
            // neither value is saved.
            editor.putInt("primary_color", Color.parseColor(appSettings.optString("primary_color")));
        }
        editor.apply();
        // apply updates the in-memory map at once, so reading prefs right afterwards already sees
        // the new mode.
        applyTheme(prefs.getString("theme_mode", "auto"));
    }
}
