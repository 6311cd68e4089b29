/*
 * Foreground worker that saves one registered cache map to its file on its background thread. It
 * looks the map up in AudioCacheService by the request's file name, writes it, and replies with a
 * local broadcast whose action ends in SAVED or ERROR and whose only extra is that file name. Its
 * notification builder is shared with AudioCacheUpdater.
 */
package com.ixlerel.dev499794.app950031;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file, and answers SAVED
 * or ERROR with the same FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.ixlerel.dev499794.app950031.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a cache worker in the foreground, on AudioCacheService's channel. */
    static Notification workerNotification(Context context) {
        // Only builds the notification; it does not create the "audio_cache" channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any intent is handled; both workers use the same
        // id and so share one notification.
        startForeground(R.id.audio_cache_worker_notification, workerNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Starts as ERROR, so a name with no registered map is answered as a failure without
        // touching the file.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // answered as ERROR
            }
        }
        final Intent broadcast = new Intent("com.ixlerel.dev499794.app950031.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is copied, unlike the loader and the updater, which echo every
        // request extra.
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
