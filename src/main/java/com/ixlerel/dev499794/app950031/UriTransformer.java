/*
 * Both methods return the URI they are given unchanged; mode is not read.
 */
package com.ixlerel.dev499794.app950031;

import android.net.Uri;

/**
 * Turns a link from a page into the URI handed to another app. The links go on as given.
 */
final class UriTransformer {

    private UriTransformer() {
    }

    static Uri transform(Uri uri, int mode) {
        return uri;
    }

    static Uri toExternalUri(Uri uri) {
        return uri;
    }
}
