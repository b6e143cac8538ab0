// Stand-in for Lottie (com.airbnb.android:lottie, an animation renderer whose AAR also needs
// AppCompat's resources): only the repeat-count constant.
package com.airbnb.lottie;

public final class LottieDrawable {
    /** Repeat count meaning "loop forever". */
    public static final int INFINITE = -1;

    private LottieDrawable() {
    }
}
