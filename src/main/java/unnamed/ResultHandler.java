/*
 * Turns a file chooser result into a Uri array for the WebView's pending file callback, then
 * clears that callback.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.pelmezo.mksludo.MainActivity;

/**
 * Hands the file chooser's result to the page's pending file callback: the chosen Uris on
 * RESULT_OK, else null.
 */
public final class ResultHandler {
    private final MainActivity activity;

    public ResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void onResult(int resultCode, Intent data) {
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            // A multiple selection arrives as ClipData and takes precedence. For example, three
            // picked files give a three-element array, while a single pick read from getData gives
            // one element.
            if (clipData != null) {
                results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < results.length; i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                results = new Uri[]{data.getData()};
            }
        }
        if (activity.fileCallback != null) {
            activity.fileCallback.onReceiveValue(results);
        }
        // Cleared even after a null result, so the next chooser starts with no pending callback. A
        // cancelled or empty pick hands the WebView null.
        activity.fileCallback = null;
    }
}
