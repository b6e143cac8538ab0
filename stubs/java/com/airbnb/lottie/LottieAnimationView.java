// Stand-in for Lottie (com.airbnb.android:lottie, an animation renderer whose AAR also needs
// AppCompat's resources): an ImageView that checks the animation asset, keeps the animation URL
// and whether it is playing. No rendering.
package com.airbnb.lottie;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

public class LottieAnimationView extends ImageView {
    private String animationUrl;
    private int repeatCount;
    private boolean animating;

    public LottieAnimationView(Context context) {
        super(context);
    }

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Uses the named asset; throws IllegalStateException when the asset cannot be opened. */
    public void setAnimation(String assetName) {
        try {
            getContext().getAssets().open(assetName).close();
        } catch (IOException e) {
            throw new IllegalStateException("Unable to open asset " + assetName, e);
        }
    }

    /** Keeps the url; nothing is fetched. */
    public void setAnimationFromUrl(String url) {
        animationUrl = url;
    }

    public void setRepeatCount(int count) {
        repeatCount = count;
    }

    public void playAnimation() {
        animating = true;
    }

    public boolean isAnimating() {
        return animating;
    }

    public String getAnimationUrl() {
        return animationUrl;
    }
}
