/*
 * Converts milliseconds to whole seconds, dropping the remainder, and prints minutes with
 * two-digit seconds.
 */
package com.ixlerel.dev499794.app950031;

import java.util.Locale;

/**
 * Formats a track time in milliseconds as minutes and seconds, such as "3:07".
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int milliseconds) {
        // Negative input shows as "0:00"; 187999 gives 187 s, "3:07", and minutes are not capped,
        // so 3725000 gives "62:05".
        final int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
