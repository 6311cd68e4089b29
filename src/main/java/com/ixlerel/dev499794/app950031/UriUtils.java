/*
 * Static helpers that classify a link by its scheme and shorten its text for display.
 */
package com.ixlerel.dev499794.app950031;

import android.net.Uri;

/**
 * Tests and descriptions of the links a page opens.
 */
final class UriUtils {

    /** Scheme of links to the app's own screens: the scheme-specific part names the screen. */
    static final String APP_SCHEME = "andromo";

    /**
     * Longest shortened text, ellipsis included.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 40;

    private UriUtils() {
    }

    static boolean isAppUri(Uri uri) {
        // equalsIgnoreCase on the constant accepts a null scheme, so a relative URI is not an app
        // URI.
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    static String describe(Uri uri) {
        return uri.toString();
    }

    /** Lower-cases the scheme, so that "TEL:123" is handled as "tel:123". */
    static Uri normalize(Uri uri) {
        return uri.normalizeScheme();
    }

    /** Web pages, the bundled pages and blank pages are shown in the page's own WebView. */
    static boolean shouldLoadInWebView(Uri uri) {
        final String scheme = uri.getScheme();
        // Case-insensitive, so "HTTP:" also loads in the WebView; any other scheme, or none,
        // returns false.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme);
    }

    static String shorten(String text) {
        // Longer text keeps 39 characters plus one ellipsis, e.g. 50 characters become exactly 40;
        // text must not be null.
        return text.length() <= MAX_DESCRIPTION_LENGTH ? text : text.substring(0, MAX_DESCRIPTION_LENGTH - 1) + "\u2026";
    }
}
