/*
 * Background task that reads the tags of one asset file through MediaMetadataRetriever and hands
 * the result to a listener on completion. Only the first descriptor passed to execute is read.
 * Whatever happens, the retriever is released and the descriptor closed before the result is
 * returned.
 */
package com.ixlerel.dev499794.app950031;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file bundled in the app's assets. The listener gets null when the
 * file can't be read or has none of the tags.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

    private final MetadataTask.Listener listener;

    AssetMetadataTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor points into the packaged
            // app file, where the track starts partway in.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return MetadataTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            MetadataTask.release(retriever);
            try {
                // Closing here means the caller hands ownership of the descriptor to this task.
                files[0].close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
