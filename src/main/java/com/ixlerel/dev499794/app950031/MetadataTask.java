/*
 * A background task that opens a MediaMetadataRetriever on the URI in doInBackground, reads four
 * tags through read() and always releases the retriever. The result, or null, goes to the listener
 * in onPostExecute. read() and release() are static so other code can use them with its own
 * retriever.
 */
package com.ixlerel.dev499794.app950031;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on the device or at a URL. The listener gets null when the file
 * can't be read or has none of the tags.
 */
final class MetadataTask extends TrackInfoTask<String, TrackMetadata> {

    interface Listener {
        void onMetadataLoaded(TrackMetadata metadata);
    }

    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network URIs use the overload that takes a header map, here empty; everything else
            // is opened as a local path.
            if (uris[0].startsWith("http:") || uris[0].startsWith("https:")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs after the return value is computed, so the retriever is released on both the
            // success and the failure path.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }

    static TrackMetadata read(MediaMetadataRetriever retriever) {
        final TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A file with only some tags still gives metadata, with the missing fields null.
        if (metadata.title == null && metadata.album == null && metadata.artist == null && metadata.year == null) {
            return null;
        }
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        // Catching here keeps a failure in release() from escaping the finally block and replacing
        // the task's result.
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing more to free
        }
    }
}
