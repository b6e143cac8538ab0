/*
 * Runnable that reloads the given WebView's current page each time it runs.
 */
package unnamed;

import android.webkit.WebView;

public final class WebViewTask implements Runnable {
    private final WebView view;

    public WebViewTask(WebView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.reload();
    }
}
