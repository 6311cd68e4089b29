/*
 * Static helpers that read screen size from the context's resources and colours from its theme or
 * from a given style. They also pick readable control colours from a background colour. Each
 * TypedArray is read and then recycled before the value is returned.
 */
package com.ixlerel.dev499794.app950031;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen measures and the colours of a screen's theme.
 */
final class DisplayUtils {

    /**
     * The smallest width does not change with rotation, so a device counts as a tablet or not in
     * both orientations.
     */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    /** Colours that read on a dark or on a light background. */
    static final int LIGHT_CONTROL_COLOR = 0xdfffffff;
    static final int DARK_CONTROL_COLOR = 0xde000000;

    private DisplayUtils() {
    }

    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }

    /** Width in px of the screen held upright, which is its shorter side. */
    static int getScreenWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller side gives the same answer in portrait and landscape, e.g. 1080x1920
        // and 1920x1080 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /** The colour that a theme attribute names, or 0 when the theme has none. */
    static int themeColor(Context context, int attr) {
        final TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // The default of 0 is what comes back when the attribute resolves to no colour.
        final int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource (such as a style) that a theme attribute names, or 0 when the theme has none. */
    static int findThemeRes(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs true follows references, so resourceId names the final resource rather than
        // another attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The toolbar colour (colorPrimary) of a toolbar style. */
    static int getToolbarColor(Context context, int styleRes) {
        final TypedArray values = context.obtainStyledAttributes(styleRes, new int[]{R.attr.colorPrimary});
        final int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** A control colour that reads on the given background: light on dark, dark on light. */
    static int autoContrast(int backgroundColor) {
        // Weighted luma scaled to 0..1. White (255,255,255) gives 1.0, so dark controls are used;
        // pure red (255,0,0) gives 0.299, so light controls are used; exactly 0.5 still counts as
        // a dark background.
        final double luminance = (0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor)) / 255;
        return luminance > 0.5 ? DARK_CONTROL_COLOR : LIGHT_CONTROL_COLOR;
    }

    /** The colour of an inactive control: the active colour halfway to the background. */
    static int contrastWith(int backgroundColor, int activeColor) {
        // Each channel is the integer mean of the two colours, e.g. active 255 over background 0
        // gives 127. Alpha is taken from the active colour alone.
        return Color.argb(Color.alpha(activeColor),
                (Color.red(activeColor) + Color.red(backgroundColor)) / 2,
                (Color.green(activeColor) + Color.green(backgroundColor)) / 2,
                (Color.blue(activeColor) + Color.blue(backgroundColor)) / 2);
    }
}
