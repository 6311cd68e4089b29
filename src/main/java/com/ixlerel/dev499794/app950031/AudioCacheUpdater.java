/*
 * Foreground worker that records a finished download in a cache file. It uses the map registered
 * under that name when AudioCacheService has one, otherwise builds a temporary map from the file,
 * or starts empty when the file does not exist. It then sets the item's path, downloaded flag and
 * DOWNLOADED status, writes the map back, and replies with every request extra so the receiver can
 * go on with autoplay.
 */
package com.ixlerel.dev499794.app950031;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks the track KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one: in its registered map if there is one, else in the file itself. Answers SAVED or
 * ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_worker_notification, AudioCacheSaver.workerNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // Capped at the default size, so loading a larger file drops its oldest entries
                // and deletes their cached files where they exist.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // Checked first so a missing file gives an empty map instead of a
                // FileNotFoundException, which would be reported as ERROR.
                if (getFileStreamPath(fileName).exists()) {
                    cache.load(this, fileName);
                }
            }
            // Path, then flag, then status, so a status listener on a registered map already sees
            // the path and flag.
            cache.setPath(key, intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // Saved even when the map is registered, so the file holds the update at once.
            cache.save(this, fileName);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.ixlerel.dev499794.app950031.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
