package unnamed;

import android.webkit.WebView;

public final class ViewUrlTask implements Runnable {
    private final WebView view;
    private final int id;
    private final String url;

    public ViewUrlTask(WebView view, int id, String url) {
        this.view = view;
        this.id = id;
        this.url = url;
    }

    @Override
    public void run() {
        view.loadUrl(url);
    }
}
