/*
 * Plain mutable holder of one track's cache state, with public fields that are written directly.
 * copy() hands out a snapshot of all four fields, so later writes to the original do not show
 * through it.
 */
package com.ixlerel.dev499794.app950031;

/**
 * The cache state of one track: its status, whether its cached copy is downloaded (flagged), the
 * path of that copy (fileName) and the download progress.
 */
public class CacheItem {

    /**
     * Download states set by AudioCacheService, and playback states set by the audio screens.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean flagged;
    public String fileName = "";
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Only stored here; the cache and the screens decide its scale.
     */
    public int progress;

    /** An item that is in no cache: not downloaded, no path, status NONE. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /** A copy, so that a reader on another thread sees a state that the cache no longer changes. */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.flagged = flagged;
        // Strings are immutable, so sharing the path reference is enough for an independent
        // snapshot.
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
