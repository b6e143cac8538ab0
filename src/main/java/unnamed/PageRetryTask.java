package unnamed;

import android.webkit.WebView;

import com.pelmezo.mksludo.MainActivity;

/**
 * A timed retry of a failed page: loads it again when there is a network, else the offline game.
 */
public final class PageRetryTask implements Runnable {
    private final MainActivity activity;
    private final WebView view;
    private final String url;

    public PageRetryTask(MainActivity activity, WebView view, String url) {
        this.activity = activity;
        this.view = view;
        this.url = url;
    }

    @Override
    public void run() {
        if (activity.isNetworkConnected()) {
            view.loadUrl(url);
        } else {
            activity.showOfflineGame();
        }
    }
}
