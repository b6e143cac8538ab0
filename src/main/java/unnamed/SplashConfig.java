package unnamed;

import org.json.JSONObject;

/**
 * Splash loader settings taken from app_settings.
 */
public final class SplashConfig {
    public String loaderType;

    public void applySettings(JSONObject appSettings) {
        loaderType = appSettings.optString("loader_type", loaderType);
    }
}
