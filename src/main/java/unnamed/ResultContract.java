package unnamed;

import android.content.Intent;

/**
 * Contract that starts the given Intent as it is and hands back the result Intent as it is.
 */
public final class ResultContract {
    public Intent createIntent(Intent input) {
        return input;
    }

    public Intent parseResult(int resultCode, Intent data) {
        return data;
    }
}
