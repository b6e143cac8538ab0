package unnamed;

import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelmezo.mksludo.MainActivity;

/**
 * Opens the file chooser for the page's file inputs, asking for the media or storage
 * permission first when it is missing.
 */
public final class AppWebChromeClient extends WebChromeClient {
    private final MainActivity activity;

    public AppWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        if (activity.appSettings != null && !activity.appSettings.optBoolean("enable_file_upload", true)) {
            return false;
        }
        if (activity.fileCallback != null) {
            activity.fileCallback.onReceiveValue(null);
        }
        activity.fileCallback = filePathCallback;
        if (activity.hasStoragePermission()) {
            activity.openFileChooser();
        } else {
            // The result (request code 100) opens the chooser
            activity.requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? activity.mediaPermissions : activity.storagePermissions, 100);
        }
        return true;
    }
}
