/*
 * Keeps an in-memory map of audio items keyed by source uri, tied to a named cache file, and
 * drives separate services that download items and that load, save and update those files. Callers
 * act through the AudioCacheInterface methods or by starting this service with an action intent.
 * Requests leave as intents to FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater, and the replies come back as local broadcasts to the four inner receivers
 * registered in onCreate. The receivers update currentCache, the pending-download set and a
 * foreground counter, then re-broadcast results under AudioCache actions. lastChangeTime against
 * lastSaveTime decides whether a save is due, and savingFileName and loadingFileName hold the name
 * of the save and the load in flight so a repeat request for that name is dropped.
 */
package com.ixlerel.dev499794.app950031;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Registered in onCreate and set back to null in onDestroy; the null check in onCreate keeps
     * it from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional listener that is told of each status change after the STATUS_CHANGE broadcast has
     * gone out; null means no one is told.
     */
    private AudioCacheInterface.StatusListener statusListener;
    /**
     * Uris with a download started by downloadItem or reported as DOWNLOADING. It is created
     * lazily and set back to null once emptied, so null and empty both mean nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock time of the latest status event, load or merge; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change one notification
     * instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground requests still open. startForegroundNotification raises it once per
     * started download, and each finished, cancelled or failed pending download lowers it. It is
     * clamped at zero, and reaching zero saves and stops the foreground state. Example: two
     * downloads give 2; the first DOWNLOADED gives 1 and the notification stays; the second gives
     * 0 and stopForeground runs.
     */
    private int foregroundCount;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static map from cache file name to its AudioCacheMap, created lazily as a ConcurrentHashMap.
     * Because it is static it outlives a service instance and can be read through getCache without
     * a service reference.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the selected cache file; the empty string means none is selected yet, and
     * selectCache treats that case by merging instead of saving.
     */
    private String currentFileName = "";
    /**
     * A name to load once the save in flight ends. Each saver outcome loads it and clears it, and
     * loadCache clears it when it starts that same name.
     */
    private String pendingFileName = "";
    /**
     * Set from savingStartTime when a matching SAVED broadcast arrives, not from the arrival time.
     */
    private long lastSaveTime;
    /** When the save in flight started; changes after it may be missing from what it writes. */
    private long savingStartTime;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or the empty string when none is; startSaving skips a second
     * request for this name, and every matching saver reply resets it.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or the empty string; loadCache skips a second request for this
     * name, and the loader receiver resets it on LOADED for the current file, CANCELLED,
     * FILE_NOT_FOUND and ERROR.
     */
    private String loadingFileName;

    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        // Relays the outcome of a delete done by a map: DELETED with the uri and path on success,
        // otherwise an ERROR that carries a localized message. It is attached to each map that
        // becomes current.
        @Override
        public void onDeleted(String fileName, String fileToDelete, boolean fileDeleted) {
            if (fileDeleted) {
                broadcastDeleted(fileName, fileToDelete);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, fileToDelete));
            }
        }
    };
    /**
     * Created when the service object is constructed, before onCreate, with the default size;
     * onCreate then attaches cacheEventListener. getDefaultCacheSize is static, so it can be
     * called in a field initializer.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    private AudioCacheInterface.StatusListener cacheEventListener = new AudioCacheInterface.StatusListener() {
        // Stamps lastChangeTime first, so hasUnsavedChanges turns true for any status change. It
        // then sends STATUS_CHANGE with the enum name of the state and the file name, and last
        // passes the event on to statusListener if one is set.
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheStatus state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ixlerel.dev499794.app950031.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixlerel.dev499794.app950031.extra.STATUS", state.name());
            intent.putExtra("com.ixlerel.dev499794.app950031.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, state);
            }
        }
    };

    /**
     * Set in onCreate; every broadcast helper and receiver registration uses it, so none of them
     * can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call is counted so that stopForeground runs only once every counted download has ended.
     * The same notification id is used each time, so repeated calls replace one notification
     * rather than adding more.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Empty or null names are ignored. A non-null cache is stored under the name, replacing any
     * earlier map, and a null cache removes the name's entry.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0) return;

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) return;

        if (cache != null) {
            cacheMaps.put(fileName, cache);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }

        return null;
    }

    /**
     * Stores a true flag under "notfound_" plus the name in the private "AudioCacheService"
     * preferences; mergeAndDeleteCache reads this flag to skip names known to be missing. apply
     * writes in the background and does not report failure.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0) return;

        SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPref == null) return;
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null) return;

        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Returns early for an empty name, a null map, or a name whose save is already in flight. The
     * map is registered under the name before the saver starts, so getCache for that name returns
     * this map. savingStartTime is stamped before the start, so changes made while saving still
     * count as unsaved once SAVED arrives.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() == 0) return;
        if (cacheMap == null) return;
        if (fileName.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cacheMap);
        intent.putExtra("com.ixlerel.dev499794.app950031.extra.FILENAME", fileName);
        savingFileName = fileName;
        savingStartTime = System.currentTimeMillis();
        // startForegroundService lets the saver start from the background on Android O and later,
        // where that service must then call startForeground itself.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes fileName the current file along one of two paths. With no map registered under the
     * name, a fresh map is made, optionally seeded from the previous map, registered and then
     * loaded from storage. With a map already registered, it takes over the callbacks, optionally
     * absorbs the current map's items and becomes current. currentFileName is set last on both
     * paths.
     */
    private void switchCurrentFile(String fileName, boolean fromSelected) {
        AudioCacheMap cacheMap = getCache(fileName);
        if (cacheMap == null) {
            // no cache registered for this file yet
            AudioCacheMap previousCache = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            // Seeding from the previous map happens only when fromSelected is true, which keeps
            // items gathered before any file was chosen.
            if (fromSelected && previousCache != null) currentCache.merge(previousCache);
            currentCache.statusListener = cacheEventListener;
            registerCache(fileName, currentCache);
            // The load starts after registration; the LOADED reply for this name calls back into
            // switchCurrentFile, which then finds the registered map. Example: selecting "a" with
            // nothing selected makes and registers a seeded map for "a"; LOADED for "a" finds a
            // map and merges currentCache into it only if the two are different objects.
            loadCache(fileName);
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = cacheEventListener;
            // The merge is skipped when the registered map is already the current one, so a map is
            // never merged into itself.
            if (fromSelected && currentCache != null && cacheMap != currentCache) {
                cacheMap.merge(currentCache);
            }
            currentCache = cacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Starts a save of the current map under currentFileName only when a change is newer than the
     * last confirmed save; startSaving does nothing when no file is selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Reports that a requested uri is already downloaded and that its file is present, with the
     * stored path as TO_PATH.
     */
    @SuppressWarnings("SameParameterValue")
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev499794.app950031.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev499794.app950031.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev499794.app950031.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * lastChangeTime moves on every status event and after each load or merge. lastSaveTime moves
     * on each SAVED broadcast, to the time that save started. Both start at 0, so a fresh service
     * reports no changes.
     */
    private boolean hasUnsavedChanges() {
        // Example: lastChangeTime 5000 and lastSaveTime 4000 gives true; a SAVED reply for a save
        // that started at 6000 sets lastSaveTime to 6000, giving false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Builds the builder once on the "audio_cache" channel that onCreate creates, as a silent,
     * ongoing service notification; later callers only change its text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Pairs the given name with currentCache, not with the map registered under that name, so a
     * save under a name writes whatever map is current.
     */
    private void saveFile(String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * The set is an ArraySet, so adding a uri that is already pending leaves one entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Ignores empty names and the name already loading. It uses startService rather than a
     * foreground start. When the name equals pendingFileName, that field is cleared so a later
     * saver reply does not start the same load again.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        if (fileName.equals(loadingFileName)) return;

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.ixlerel.dev499794.app950031.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);

        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * Progress is written to the current map only; after onDestroy has cleared currentCache this
     * does nothing.
     */
    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    /**
     * Progress flags and status are updated together on the current map; nothing happens without
     * one.
     */
    @Override
    public final void setItemProgressStatus(String fromUri, int flags, CacheItem.CacheStatus state) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(fromUri, flags, state);
        }
    }

    /**
     * Status changes go through the map, whose statusListener then stamps lastChangeTime and
     * broadcasts STATUS_CHANGE.
     */
    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus state) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, state);
        }
    }

    /**
     * Tells listeners a uri has been stored at toPath; used for downloads into the current map and
     * for updates stored in other files.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev499794.app950031.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev499794.app950031.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev499794.app950031.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets or clears the map's downloaded flag for the uri; no status event is raised here.
     */
    @Override
    public final void setItemFlag(String fromUri, boolean flag) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, flag);
        }
    }

    /**
     * Returns true at once when the uri is already pending. Unless overwrite is set, a downloaded
     * item whose file still exists is marked READY and ALREADY_IN_CACHE is sent. Otherwise, when
     * connected, the item is queued, given a path and handed to FileDownloader, the foreground
     * count is raised and the uri is marked pending. Returns false for a null map, an empty uri or
     * no connection. Example: an item flagged downloaded whose file is gone falls through and is
     * downloaded again.
     */
    @Override
    public final boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        if (currentCache == null) return false;
        if (fromUri == null || fromUri.length() == 0) return false;
        if (!overwrite && currentCache.isDownloaded(fromUri)) {
            String existingFile = currentCache.getPath(fromUri);
            // if item already exists in cache check whether its file is still there
            File file = new File(existingFile);
            if (file.exists()) {
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, existingFile);
                return true;
            }
        }

        // NetworkUtils decides whether a download is started at all; when it reports no connection
        // the item's status is left as it was.
        if (NetworkUtils.isConnected()) {
            currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

            // create the cached directory if it does not exist
            File dir = new File(currentCache.getDirectory());
            // mkdirs creates missing parent directories too and leaves an existing directory as it
            // is.
            dir.mkdirs();

            String toPath = currentCache.createPath(fromUri);
            // The path is stored in the map before the intent is built, so TO_PATH below is read
            // back from the map.
            currentCache.setPath(fromUri, toPath);

            // Start the download service
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.ixlerel.dev499794.app950031.extra.FROM_URI", fromUri);
            intent.putExtra("com.ixlerel.dev499794.app950031.extra.TO_PATH", currentCache.getPath(fromUri));
            intent.putExtra("com.ixlerel.dev499794.app950031.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.ixlerel.dev499794.app950031.extra.AUTOPLAY", autoplay);
            // Stamps the reply with the cache file that was current at request time;
            // FileDownloaderReceiver compares it with currentFileName to find out whether the
            // reply belongs to the current map.
            intent.putExtra("com.ixlerel.dev499794.app950031.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.ixlerel.dev499794.app950031.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.ixlerel.dev499794.app950031.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.ixlerel.dev499794.app950031.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.ixlerel.dev499794.app950031.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // The foreground notification starts before the downloader does, and this raise of
            // foregroundCount is matched by a decrement in one of the receivers when the download
            // ends.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(intent);
            // The uri is marked pending last; a second request for it then returns true at the top
            // without starting another download.
            addPendingDownload(fromUri);

            return true;
        }

        return false;
    }

    /**
     * Returns the empty string once onDestroy has cleared the current map.
     */
    @Override
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Sent on a confirmed file deletion, both from deleteItem and from deleteCallback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev499794.app950031.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev499794.app950031.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev499794.app950031.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev499794.app950031.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev499794.app950031.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * fileName must not be null. Nothing happens for an empty name, for the current file, or for a
     * name flagged as not found. Otherwise AudioCacheLoader is started with MERGE_AND_DELETE, and
     * AudioCacheLoaderReceiver merges the result and deletes the stored file.
     */
    @Override
    public final void mergeAndDeleteCache(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPref != null) {
                    notFound = sharedPref.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev499794.app950031.extra.FILENAME", fileName);
                intent.putExtra("com.ixlerel.dev499794.app950031.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Error carrying a readable message, with the uri or file it concerns in FILE.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev499794.app950031.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev499794.app950031.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev499794.app950031.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * fileName must not be null. The same name as the current one does nothing. With a file
     * already selected, its map is re-registered and saved, then the new file is switched to
     * without a merge. With nothing selected yet, the switch merges so earlier items are kept.
     * With no current map, which happens after onDestroy, the switch runs without a merge.
     */
    @Override
    public final void selectCache(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    // make sure current cache has one to one relationship with fileName
                    registerCache(currentFileName, currentCache);
                    // save current selected cache first
                    saveFile(currentFileName);
                } else {
                    // nothing selected yet, keep the current items by merging them
                    switchCurrentFile(fileName, true);
                    return;
                }
            }
            switchCurrentFile(fileName, false);
        }
    }

    /**
     * Null-safe: false for a null uri or when the pending set is null.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. It sends a CANCEL action to
     * FileDownloader with the uri, a timestamp and the current file name; the status changes only
     * when the CANCELLED broadcast returns.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus state = currentCache.getStatus(fromUri);
            if (state == CacheItem.CacheStatus.QUEUED || state == CacheItem.CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.ixlerel.dev499794.app950031.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.ixlerel.dev499794.app950031.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.ixlerel.dev499794.app950031.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.ixlerel.dev499794.app950031.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false with no map, an empty uri, no connection or an item not flagged downloaded;
     * once past those checks it returns true even if there is no path. An existing file is deleted
     * by a FileDeleteTask whose listener updates the captured map and broadcasts the result. A
     * missing file only clears the flag and sets READY, with no broadcast.
     */
    public final boolean deleteItem(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (!NetworkUtils.isConnected()) return false;
            if (!currentCache.isDownloaded(fromUri)) return false;
            // delete existing item
            final String fileToDelete = currentCache.getPath(fromUri);
            if (fileToDelete != null && fileToDelete.length() > 0) {
                // delete the file
                File file = new File(fileToDelete);
                if (file.exists()) {
                    // The map is held here: the service may be destroyed or switch files first.
                    final AudioCacheMap cacheMap = currentCache;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            if (isSuccess) {
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, fileToDelete);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fileToDelete));
                            }
                        }
                    });
                    task.execute(fileToDelete);
                } else {
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * CacheItem.empty() stands in for any item once the map has been cleared.
     */
    public final CacheItem getItem(String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        return currentCache != null && currentCache.hasItem(fromUri);
    }

    public final boolean isDownloaded(String fromUri) {
        return currentCache != null && currentCache.isDownloaded(fromUri);
    }

    public final String getFilePath(String fromUri) {
        return currentCache != null ? currentCache.getPath(fromUri) : "";
    }

    /**
     * Display name of the item from the current map, or the empty string once the map has been
     * cleared.
     */
    @SuppressWarnings("SameParameterValue")
    public final String getItemName(String fromUri) {
        return currentCache != null ? currentCache.getName(fromUri) : "";
    }

    /**
     * Sent when a load or a merge-and-delete has put a file's contents into the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev499794.app950031.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev499794.app950031.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or a load in flight is reported cancelled.
     */
    @SuppressWarnings("SameParameterValue")
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev499794.app950031.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev499794.app950031.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind instead of onBind when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * localBroadcastManager is obtained first because each receiver registration below needs it.
     * The AudioCacheMap directory is set statically to "audio" under the app cache directory. On
     * Android O and later a low-importance channel is created with the same "audio_cache" id the
     * notification builder uses.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.setContext(getApplicationContext());
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getPath());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET keeps the download notification off the lock screen, and badges,
            // lights and vibration are turned off as well.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one before the listener is
        // attached, so the listener is never set on EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = cacheEventListener;

        // Each of the four receivers is registered only while its field is null, and onDestroy
        // sets the fields back to null.
        if (downloaderReceiver == null) {
            // Register broadcast receivers
            IntentFilter downloaderFilter = new IntentFilter("com.ixlerel.dev499794.app950031.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.ixlerel.dev499794.app950031.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.ixlerel.dev499794.app950031.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.ixlerel.dev499794.app950031.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.ixlerel.dev499794.app950031.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ixlerel.dev499794.app950031.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixlerel.dev499794.app950031.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixlerel.dev499794.app950031.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clears any stale save name, so that a save requested after onCreate is not
                // skipped.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixlerel.dev499794.app950031.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixlerel.dev499794.app950031.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixlerel.dev499794.app950031.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixlerel.dev499794.app950031.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Clears any stale load name for the same reason as the saver's.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ixlerel.dev499794.app950031.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixlerel.dev499794.app950031.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixlerel.dev499794.app950031.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so replies that arrive after this point are dropped.
     * savingFileName is reset before saveIfChanged, so the repeat check in startSaving does not
     * block the final save; no receiver is left to handle its SAVED reply. The map is cleared only
     * after the save, because startSaving returns early on a null map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Adds nothing to the base class behavior; the cache is kept as it is under memory pressure.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Adds nothing to the base class behavior; no save is started when the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Expects a non-null intent with an action, since getAction is dereferenced right away. START
     * and SET_ITEM do nothing, SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no
     * FILENAME is given, and DOWNLOAD and DELETE pass their extras on. START_NOT_STICKY means the
     * system does not restart the service to redeliver this intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev499794.app950031.AudioCache.action.START")) {

        } else if (action.equals("com.ixlerel.dev499794.app950031.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true; without
            // it the save always starts, subject to the checks in startSaving.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev499794.app950031.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.ixlerel.dev499794.app950031.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.ixlerel.dev499794.app950031.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ixlerel.dev499794.app950031.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev499794.app950031.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev499794.app950031.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev499794.app950031.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev499794.app950031.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Maps FileDownloader broadcasts onto the current map. A reply counts as the current map's
     * when its AUDIO_CACHE_FILENAME equals currentFileName or when the map already holds the uri.
     * DOWNLOADED replies for other files are passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.AUDIO_CACHE_FILENAME");
            boolean currentFile = fileName != null && fileName.equals(currentFileName);
            if ("com.ixlerel.dev499794.app950031.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FROM_URI");
                // Marks the uri pending as well, so a download this instance did not start is
                // still tracked, then re-broadcasts DOWNLOADING with the path.
                if (fromUri != null && fromUri.length() > 0 && (currentFile || currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.TO_PATH");

                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);

                    // Broadcast DOWNLOADING status
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.ixlerel.dev499794.app950031.AudioCache.broadcast.DOWNLOADING");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.ixlerel.dev499794.app950031.extra.FROM_URI", fromUri);
                    statusIntent.putExtra("com.ixlerel.dev499794.app950031.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(statusIntent);
                }
            }
            if ("com.ixlerel.dev499794.app950031.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Sets the downloaded flag before the status, so listeners reacting to
                    // DOWNLOADED already see the flag set.
                    if (currentFile || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev499794.app950031.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is sent once the item is stored; if it has
                        // been cancelled the exception is ignored and the rest of the handling
                        // still runs.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev499794.app950031.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Broadcast DOWNLOADED status
                        boolean wasPending = currentFile || isPending(fromUri);
                        // wasPending is read before this removal, because isPending would be false
                        // afterwards.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Only counted downloads lower foregroundCount. At zero the map is saved
                        // if it changed and the notification is removed; the count is clamped so
                        // stray replies cannot push it below zero.
                        if (wasPending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the current map also holds the uri; in that case both the
                    // current map and the other file's stored copy are updated.
                    if (!currentFile) {
                        // the item belongs to another cache file, let the updater store it there
                        String toPath = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.TO_PATH");
                        // All of the file name, uri and path must be non-empty; otherwise the
                        // other file is not updated.
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.ixlerel.dev499794.app950031.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // The updater gets every original extra, including any autoplay
                            // intent, plus KEY and PATH; its reply comes to
                            // AudioCacheUpdaterReceiver.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.ixlerel.dev499794.app950031.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.ixlerel.dev499794.app950031.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ixlerel.dev499794.app950031.extra.PATH", toPath);
                            // The current map holds it too and has already sent the autoplay above.
                            if (currentCache.hasItem(fromUri)) updaterIntent.removeExtra("com.ixlerel.dev499794.app950031.extra.AUTOPLAY");
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.ixlerel.dev499794.app950031.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FROM_URI");
                // Only updates the notification; the map and the pending set are left as they are.
                if (fromUri != null && fromUri.length() > 0 && (currentFile || currentCache.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev499794.app950031.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev499794.app950031.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.TO_PATH");
                    // Keeps the part after the last '/' or, failing that, the last '\\'. Example:
                    // "a/b/c.mp3" gives "c.mp3"; a path with neither separator is shown whole, and
                    // a null path shows nothing.
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        int pos = filename.lastIndexOf('/');
                        if (pos < 0) {
                            pos = filename.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filename = filename.substring(pos + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so it updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlerel.dev499794.app950031.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || currentCache.hasItem(fromUri))) {
                    // Status becomes CANCELLED for any matching reply, but the pending set and the
                    // foreground count change only for the current file or a pending uri.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (currentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev499794.app950031.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorText = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.ERROR_MESSAGE");
                    // With a message, the ERROR broadcast carries it and the uri in FILE. Without
                    // one, an ERROR with an empty FILE is sent.
                    if (errorText != null && errorText.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.ixlerel.dev499794.app950031.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.ixlerel.dev499794.app950031.extra.ERROR_MESSAGE", errorText);
                        errorIntent.putExtra("com.ixlerel.dev499794.app950031.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same close-out as for cancellation: remove the uri from the pending set,
                    // lower the count, and at zero save and stop the foreground state.
                    if (currentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies only for the name in savingFileName, so replies from older or repeated saves
     * are ignored. Every matched outcome clears savingFileName and then starts any load waiting in
     * pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev499794.app950031.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Example: a save starts at 1000, a change follows at 1500 and SAVED arrives
                    // at 2000; lastSaveTime becomes 1000, which is below 1500, so the change still
                    // counts as unsaved.
                    lastSaveTime = savingStartTime;

                    // Broadcast SAVED status
                    Intent statusIntent = new Intent();
                    statusIntent.setAction("com.ixlerel.dev499794.app950031.AudioCache.broadcast.SAVED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra("com.ixlerel.dev499794.app950031.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(statusIntent);

                    savingFileName = "";
                    // The waiting load starts only after the save has ended, so the loader does
                    // not read the file while it is being written.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev499794.app950031.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev499794.app950031.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save sends the generic error with an empty FILE, and the changes
                    // remain counted as unsaved.
                    broadcastError();

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies both for plain loads of the current file and for merge-and-delete
     * requests, which carry MERGE_AND_DELETE; the flag selects which of the two paths runs.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev499794.app950031.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev499794.app950031.extra.MERGE_AND_DELETE", false);
                    // For a name other than the current one with a registered map, the current
                    // items are merged into that map, which then becomes current and is registered
                    // under currentFileName. The old file is deleted, flagged as not found and
                    // dropped from cacheMaps. Without a registered map nothing changes and nothing
                    // is broadcast.
                    if (mergeAndDelete) {
                        boolean deleteCache = false;
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // try to merge with currently selected
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null) {
                                deleteCache = true;

                                if (cache != null) {
                                    cache.deleteCallback = deleteCallback;
                                    cache.statusListener = cacheEventListener;
                                    if (cache != currentCache && currentCache != null) {
                                        cache.merge(currentCache);
                                    }
                                    currentCache = cache;
                                    // register merged cache under the current file
                                    registerCache(currentFileName, currentCache);
                                }

                                // delete cache file
                                File file = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is not acted on.
                                final String fileToDelete = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean isSuccess) {
                                        }
                                    });
                                    task.execute(fileToDelete);
                                }

                                // Flagging the name makes later mergeAndDeleteCache calls skip it
                                // even if the file deletion failed.
                                markNotFound(AudioCacheService.this, fileName);

                                // The map stays reachable, now registered under currentFileName,
                                // while its old name is removed from the registry.
                                if (fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                        }

                        if (deleteCache) {
                            // Bumping lastChangeTime makes the next saveIfChanged write the merged
                            // items.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain LOADED reply is used only when it is for the current file; a
                        // reply for any other name changes nothing.
                        if (fileName.equals(currentFileName)) {
                            // loaded current cache
                            switchCurrentFile(fileName, true);

                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // The load and merge count as a change, so the merged contents are
                            // written at the next conditional save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ixlerel.dev499794.app950031.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev499794.app950031.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FILENAME");

                // A missing file during merge-and-delete is flagged so it is not asked for again;
                // a plain load that finds no file reports a generic error.
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev499794.app950031.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev499794.app950031.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev499794.app950031.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete requests are ignored; only the load in flight
                // reports an error and frees loadingFileName.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for items stored into another cache file. SAVED sends any
     * autoplay intent still in the extras and broadcasts DOWNLOADED; CANCELLED and ERROR only
     * close out the pending bookkeeping, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev499794.app950031.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev499794.app950031.extra.AUTOPLAY", false);
                    // The AUTOPLAY extra was removed before forwarding when the current map holds
                    // the uri, so autoplay is not sent twice.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev499794.app950031.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only pending uris lower foregroundCount, which matches the raise made when
                    // the download began in this service.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        // broadcast download
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.ixlerel.dev499794.app950031.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends nothing to listeners; only a pending uri is closed out
                // here.
                String fromUri = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ixlerel.dev499794.app950031.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled the same way as a cancelled one: no broadcast, only
                // the pending close-out and the foreground count.
                String fromUri = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
