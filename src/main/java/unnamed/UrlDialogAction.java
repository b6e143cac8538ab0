package unnamed;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.pelmezo.mksludo.MainActivity;
import com.pelmezo.mksludo.R;

/**
 * Update dialog buttons that act on a URL: download it, open its download page, or view it.
 */
public final class UrlDialogAction implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final String url;
    private final int id;

    public UrlDialogAction(MainActivity activity, String url, int id) {
        this.activity = activity;
        this.url = url;
        this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (id) {
            case 0:
                activity.startDownload(url);
                break;
            case 1:
                activity.openDownloadPage(url);
                break;
            default:
                openOutside(activity, url);
                break;
        }
    }

    /** Opens the URL with ACTION_VIEW; toasts update_failed when no app takes it. */
    static void openOutside(MainActivity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.update_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
