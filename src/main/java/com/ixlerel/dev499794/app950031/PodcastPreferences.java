/*
 * Reads the podcast mode from the default shared preferences under KEY_PODCAST_MODE, parsing the
 * stored name back into a PodcastMode.
 */
package com.ixlerel.dev499794.app950031;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings, kept in the app's default preferences.
 */
final class PodcastPreferences {

    static final String KEY_PODCAST_MODE = "podcast_mode";

    private PodcastPreferences() {
    }

    /** The chosen mode; STREAM unless another has been chosen. */
    static PodcastMode getPodcastMode(Context context) {
        // valueOf throws IllegalArgumentException when the stored string is not a PodcastMode
        // name.
        return PodcastMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PODCAST_MODE, PodcastMode.STREAM.name()));
    }
}
