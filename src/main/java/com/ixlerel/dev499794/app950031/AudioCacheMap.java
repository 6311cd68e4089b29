/*
 * Keeps per-track cache state in an insertion-ordered LinkedHashMap capped at a capacity: when a
 * put makes the size exceed it, the oldest entry is removed and, if its file name is non-empty and
 * the file exists, that file is deleted and the callback told whether the delete worked. All
 * access to the items goes through this object's monitor, while status changes notify
 * statusListener with the lock released. Maps are written and read as a JSON array of objects with
 * key, status, flagged, fileName and progress, and merge combines two maps while keeping
 * downloaded entries. The static directory is shared by all maps.
 */
package com.ixlerel.dev499794.app950031;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download state of the tracks of one cache file, keyed by track URI. It holds at most
 * capacity items: past that, the oldest is dropped, its cached copy deleted and reported to
 * deleteCallback. Thread-safe, since the worker services read and write maps through
 * AudioCacheService's registry while the service changes them. A map file is JSON in the app's
 * files folder.
 */
public class AudioCacheMap {

    /** Told when a dropped item's cached copy is deleted, or could not be. */
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    /** A map that stays empty, standing for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where the cached copies go; AudioCacheService sets it when created. */
    private static String directory = "";

    /**
     * Package-visible and set from outside; setStatus reads it once and calls it without holding
     * the lock.
     */
    AudioCacheInterface.StatusListener statusListener;
    /**
     * Read through AudioCacheMap.this in the eviction hook, so setting it after construction
     * applies to later evictions.
     */
    DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Insertion order, not access order: reading an item never makes it newer, and putting an
        // existing key again keeps its place.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after every put; with capacity 3, a fourth distinct key makes the size 4
                // and evicts the first key inserted.
                if (size() <= capacity) return false;
                final File file = new File(eldest.getValue().fileName);
                // An empty fileName means no cached copy, so nothing is deleted and the callback
                // is not called; an entry whose file is already gone is dropped without a callback
                // too.
                if (eldest.getValue().fileName.length() > 0 && file.exists()) {
                    final boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                // True removes the eldest entry whether or not its file could be deleted.
                return true;
            }
        };
    }

    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    /** A file in getDirectory() for the track at key, named after the URI's last part. */
    public String createPath(String key) {
        // Keeps the text after the last slash and turns every character other than letters,
        // digits, dot, underscore and dash into an underscore.
        final String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The URI's hash as eight hex digits prefixes the name, so tracks whose URIs end alike get
        // different files: a key with hashCode 255 and last part "a b.mp3" gives 000000ff_a_b.mp3.
        return new File(directory, String.format("%08x_%s", key.hashCode(), name)).getPath();
    }

    /** The item at key, added when missing. The caller holds the lock. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // Adding a new key can evict the oldest entry when the map is full.
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /** The item at key, or an empty one. The caller holds the lock. */
    private CacheItem find(String key) {
        final CacheItem item = items.get(key);
        // The empty item is not stored, so reads never grow the map or cause an eviction.
        return item != null ? item : CacheItem.empty();
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        // The lock covers only the write; the listener runs after it is released, so it never runs
        // with this map's monitor held.
        synchronized (this) {
            item(key).status = status;
        }
        // Copied to a local so the null check and the call use the same listener even if the field
        // changes meanwhile.
        final AudioCacheInterface.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        // Two separately locked steps, so another thread can see the new progress with the old
        // status in between.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return find(key).status;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).flagged = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        return find(key).flagged;
    }

    /** The path of the cached copy, "" when there is none. */
    public synchronized String getPath(String key) {
        return find(key).fileName;
    }

    public synchronized void setPath(String key, String path) {
        item(key).fileName = path;
    }

    /** The file name of the cached copy. */
    public synchronized String getName(String key) {
        return new File(find(key).fileName).getName();
    }

    /** A copy of the item at key, or an empty item. */
    public synchronized CacheItem getItem(String key) {
        return find(key).copy();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Takes in the items of other, which replace those here, except that a downloaded item is not
     * replaced by one that is not.
     */
    public void merge(AudioCacheMap other) {
        // Snapshots other under its own lock first, then applies the snapshot under this map's
        // lock, so the two monitors are never held together and two maps merging into each other
        // cannot deadlock.
        final Map<String, CacheItem> others = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                others.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                final CacheItem mine = items.get(entry.getKey());
                // An incoming entry wins unless the one here is flagged and the incoming one is
                // not: flagged here and unflagged in other keeps this map's entry. New keys can
                // evict old entries once the total passes capacity.
                if (mine == null || !mine.flagged || entry.getValue().flagged) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized String toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            // status is stored by enum name, which load turns back with valueOf, so renaming a
            // CacheStatus constant makes older files fail to load.
            array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                    .put("flagged", item.flagged).put("fileName", item.fileName).put("progress", item.progress));
        }
        return array.toString();
    }

    /** Writes this map to the app's file fileName. */
    void save(Context context, String fileName) throws IOException, JSONException {
        // Serialized before the file is opened, so a JSONException leaves an existing file as it
        // was; once opened, the file is overwritten.
        final byte[] json = toJson().getBytes("UTF-8");
        final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json);
        } finally {
            out.close();
        }
    }

    /** Adds the items kept in the app's file fileName; FileNotFoundException when there is none. */
    void load(Context context, String fileName) throws IOException, JSONException {
        // The whole file is read into memory before parsing.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final InputStream in = context.openFileInput(fileName);
        try {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // A malformed file throws JSONException here, before any item is changed.
        final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // Entries are applied one by one onto existing items; an error partway through leaves the
        // earlier ones applied, and a key listed twice ends with its last values.
        synchronized (this) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject object = array.getJSONObject(i);
                final CacheItem item = item(object.getString("key"));
                // An unknown status name throws IllegalArgumentException, which the worker
                // services report as ERROR.
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.flagged = object.getBoolean("flagged");
                item.fileName = object.getString("fileName");
                item.progress = object.getInt("progress");
            }
        }
    }
}
