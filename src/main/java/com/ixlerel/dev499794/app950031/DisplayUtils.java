package com.ixlerel.dev499794.app950031;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures.
 */
final class DisplayUtils {

    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    private DisplayUtils() {
    }

    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }

    /** Width in px of the screen held upright, which is its shorter side. */
    static int getScreenWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
