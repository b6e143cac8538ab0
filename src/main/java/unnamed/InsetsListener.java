/*
 * Sets the view's padding to the system bars' insets each time insets are dispatched. It uses the
 * Insets API on API 30 and above, and the per-side system window getters below that.
 */
package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.pelmezo.mksludo.MainActivity;

/**
 * Pads the layout by the system bars, so the page stays clear of them.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    private final MainActivity activity;

    public InsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("deprecation")
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        } else {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
        // The insets are returned unconsumed, so child views still receive them after this padding
        // is applied.
        return insets;
    }
}
