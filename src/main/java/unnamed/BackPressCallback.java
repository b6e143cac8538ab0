package unnamed;

import com.pelmezo.mksludo.MainActivity;

/**
 * Back: a page mapped in back_button_redirect goes to its target page, else back in the
 * WebView's history, else the activity finishes.
 */
public final class BackPressCallback {
    private final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        this.activity = activity;
    }

    public void handleOnBackPressed() {
        String currentUrl = activity.webView.getUrl();
        String page = currentUrl == null ? "" : MainActivity.extractPageFromUrl(currentUrl);
        if (activity.backButtonConfig != null && !page.isEmpty() && activity.backButtonConfig.has(page)) {
            String target = activity.backButtonConfig.optString(page);
            activity.webView.loadUrl(activity.buildRedirectUrl(target));
        } else if (activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            activity.finish();
        }
    }
}
