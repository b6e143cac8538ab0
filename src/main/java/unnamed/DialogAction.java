package unnamed;

import android.content.DialogInterface;

import com.pelmezo.mksludo.MainActivity;

/**
 * Ban and update dialog buttons without a URL of their own; the id picks the action.
 */
public final class DialogAction implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final int id;

    public DialogAction(MainActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (id) {
            case 0:
                // Get Help
                if (activity.helpUrl != null && !activity.helpUrl.isEmpty()) {
                    activity.webView.loadUrl(activity.helpUrl);
                } else {
                    activity.finish();
                }
                break;
            case 1:
                // Exit App
                activity.finishAffinity();
                break;
            case 2:
                // Update Now: this package's store page
                UrlDialogAction.openOutside(activity, "market://details?id=" + activity.getPackageName());
                break;
            case 3:
                // Continue Anyway (debug builds)
                activity.initOneSignal();
                break;
            default:
                break;
        }
    }
}
