/*
 * Contract between AudioCacheService and its bound clients for tracking and downloading tracks by
 * URI. Items are keyed by the URI string; setters change progress, status or the flag, status
 * changes reach a StatusListener, and the cache file methods switch or fold the file that backs
 * that state.
 */
package com.ixlerel.dev499794.app950031;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients: the cache state of each track, keyed by its
 * URI, its download, and the choice of the cache file that keeps that state.
 */
public interface AudioCacheInterface {

    /** Told of every status set on an item. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setItemProgress(String fromUri, int progress);

    void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    void setItemFlag(String fromUri, boolean flag);

    /** Starts the download of fromUri into the cache; false when it can't be started. */
    boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    /** Folds the items of another cache file into the current one, then deletes that file. */
    void mergeAndDeleteCache(String fileName);

    /** Makes fileName the cache file that keeps the state from now on. */
    void selectCache(String fileName);
}
