package unnamed;

import android.webkit.WebView;

public final class WebViewTask implements Runnable {
    private final WebView view;
    private final int id;

    public WebViewTask(WebView view, int id) {
        this.view = view;
        this.id = id;
    }

    @Override
    public void run() {
        view.reload();
    }
}
