/*
 * Static-only helper with a private constructor, for a WebSettings call that exists only from API
 * 26 on.
 */
package unnamed;

import android.webkit.WebSettings;

/**
 * WebView settings of API 26.
 */
public final class SettingsCompat {
    private SettingsCompat() {
    }

    public static void applyOreoSettings(WebSettings settings) {
        settings.setSafeBrowsingEnabled(false);
    }
}
