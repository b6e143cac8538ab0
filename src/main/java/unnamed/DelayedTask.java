package unnamed;

import android.webkit.CookieManager;

/**
 * Flushes the WebView's cookies to storage, off the main thread.
 */
public final class DelayedTask implements Runnable {
    @Override
    public void run() {
        try {
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {
        }
    }
}
