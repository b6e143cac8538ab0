/*
 * Routes the WebView's navigations and load events to the activity. A URL stays in the WebView
 * only when MainActivity.isInAppUrl accepts it and it contains none of the configured external
 * patterns; any other URL goes to an ACTION_VIEW intent. Each finished load hides the loading and
 * error views and saves the login session. For any URL but about:blank, it then measures the
 * body's trimmed HTML length to detect a blank page. Main-frame errors go to the activity's error
 * handler, and main-frame HTTP errors to a short toast.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelmezo.mksludo.MainActivity;

/**
 * Keeps in-app URLs in the WebView and opens the others outside; reports page loads and errors
 * to the activity.
 */
public final class AppWebViewClient extends WebViewClient {
    /**
     * The script's result reaches the callback JSON-serialized, so an empty or missing body
     * arrives as the string "0".
     */
    private static final String BODY_LENGTH_SCRIPT =
            "(function() { return document.body ? document.body.innerHTML.trim().length : 0; })()";

    private final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A pattern can only turn a URL external, never back to in-app; an in-app URL that
        // contains a listed pattern still opens outside.
        boolean external = !MainActivity.isInAppUrl(activity, url);
        if (activity.externalUrlPatterns != null) {
            for (String pattern : activity.externalUrlPatterns) {
                if (url.contains(pattern)) {
                    external = true;
                }
            }
        }
        if (!external) {
            // Returning false lets the WebView load the URL itself.
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No app takes this URL
        }
        // Returns true even when no app could open the URL, so the WebView does not load it either
        // way.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.showLoadingIndicator();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.hideLoadingInterface();
        activity.hideErrorInterface();
        activity.saveLoginSession();
        if (url != null && !url.equals("about:blank")) {
            // The callback runs later, after the script finishes; view and url are the ones
            // captured from this load.
            view.evaluateJavascript(BODY_LENGTH_SCRIPT, length -> {
                if ("0".equals(length)) {
                    activity.handleBlankScreen(view, url);
                }
            });
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failed subresources such as images are ignored; only a failure of the page itself is
        // reported.
        if (request.isForMainFrame()) {
            MainActivity.handleWebViewError(activity, view, request.getUrl().toString(),
                    error.getErrorCode(), String.valueOf(error.getDescription()));
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request.isForMainFrame()) {
            Toast.makeText(activity, MainActivity.getHttpStatusText(errorResponse.getStatusCode()),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
