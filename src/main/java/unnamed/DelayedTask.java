package unnamed;

import android.webkit.CookieManager;

/**
 * Flushes the WebView's cookies to storage, off the main thread.
 */
public final class DelayedTask implements Runnable {
    private final int id;

    public DelayedTask(int id) {
        this.id = id;
    }

    @Override
    public void run() {
        try {
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {
        }
    }
}
