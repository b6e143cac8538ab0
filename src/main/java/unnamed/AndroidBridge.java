package unnamed;

import android.webkit.JavascriptInterface;

import com.pelmezo.mksludo.MainActivity;

/**
 * The page's window.Android: a key-value store that outlives the page and the process.
 */
public final class AndroidBridge {
    private final MainActivity activity;

    public AndroidBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setItem(String key, String value) {
        activity.storage.put(key, value);
    }

    @JavascriptInterface
    public String getItem(String key) {
        return activity.storage.get(key);
    }

    @JavascriptInterface
    public void removeItem(String key) {
        activity.storage.remove(key);
    }
}
