/*
 * Worker service that loads one cache file on its background thread and registers the resulting
 * map with AudioCacheService, so other code can fetch it by file name. The outcome goes out as a
 * local broadcast whose action ends in the result and which carries every extra of the request.
 */
package com.ixlerel.dev499794.app950031;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService under that
 * name, then answers LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FILENAME");
        String result = "LOADED";
        try {
            // A fresh map with no delete callback, capped at the default size: a file with more
            // entries keeps only its last ones, and the cached files of those dropped are deleted
            // while loading.
            final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.load(this, fileName);
            // Registered only when the load succeeds, so a failed load registers nothing under
            // that name.
            AudioCacheService.registerCache(fileName, cache);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.ixlerel.dev499794.app950031.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every request extra, so the receiver can tell which file this answers
        // and what it asked for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
