// Stand-in for Lottie (com.airbnb.android:lottie, not served by the registries here): only the
// repeat-count constant.
package com.airbnb.lottie;

public final class LottieDrawable {
    /** Repeat count meaning "loop forever". */
    public static final int INFINITE = -1;

    private LottieDrawable() {
    }
}
