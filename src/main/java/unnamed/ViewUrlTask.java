/*
 * Runnable that loads one fixed URL into a WebView each time it runs, for example when posted.
 */
package unnamed;

import android.webkit.WebView;

public final class ViewUrlTask implements Runnable {
    private final WebView view;
    private final String url;

    public ViewUrlTask(WebView view, String url) {
        this.view = view;
        this.url = url;
    }

    @Override
    public void run() {
        view.loadUrl(url);
    }
}
