/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * instance field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can answer from any context without a service instance. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which later EXPAND and SAVE requests read, so a
 * LOAD or a setCurrentPlaylist call has to come first for them to succeed. Cancel requests are
 * caught in onStartCommand on the main thread, which sets flags that the worker checks between
 * steps.
 */
package com.ixlerel.dev499794.app950031;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602300003_f848d1c30a_PlaylistManager extends IntentService {

    /**
     * Request actions handled by onHandleIntent; all four start with the string returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD =
            "com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR =
            "com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_STATUS carries a PlaylistStatus name, so a receiver can turn it back into the enum
     * with valueOf.
     */
    private static final String EXTRA_STATUS =
            "com.ixlerel.dev499794.app950031.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
            "com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.ixlerel.dev499794.app950031.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Read by the LOAD handler: 0 or a negative value turns the age check off, and a missing extra
     * defaults to 86,400,000 ms, which is 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixlerel.dev499794.app950031.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // extras used for expanding a playlist
    private static final String EXTRA_FILES_RES_ID =
            "com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.ixlerel.dev499794.app950031.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixlerel.dev499794.app950031.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixlerel.dev499794.app950031.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixlerel.dev499794.app950031.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set per EXPAND request; the main thread cancels the running expansion through this field.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by all instances and read by EXPAND and SAVE; set after a successful load or expand,
     * or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * @see android.app.IntentService
     */
    public Audioplayer_1602300003_f848d1c30a_PlaylistManager() {

        super(Audioplayer_1602300003_f848d1c30a_PlaylistManager.class.getSimpleName());
    }

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Only ever set to true, in onStartCommand; the LOAD and EXPAND handlers check it to report a
     * cancellation.
     */
    private volatile boolean cancelled;

    // current status of the playlist manager; it is also persisted to the shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an Intent to load a playlist.
     *
     * @param context  the context
     * @param filename the name of the file to be loaded
     * @return an intent
     */
    static Intent createLoadIntent(Context context, String filename) {

        // A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
        // however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1602300003_f848d1c30a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the specified file, if it is younger than a certain age.
     *
     * @param filename the name of the file from which the playlist should be loaded
     * @param maxAge   maximum age in milliseconds (playlists older than this will not be loaded)
     * @return the loaded playlist or <code>null</code>, if the loading operation failed
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {

                // remember the current time, in order to compute the age of the file
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // stop, if the loading operation has been called off or cancelled by now
                if (loader.isStopped() || loader.isCancelled()) {
                    // Returns null with the status still LOADING; onHandleIntent's cancellation
                    // check then decides what gets reported.
                    return playlist;
                }

                long then = loader.timestamp;
                long age = now - then;

                // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
                // maxAge and the file counts as STALE; a negative age, meaning a timestamp later
                // than now, is stale too.
                boolean stale = maxAge > 0L && (age < 0L || age > maxAge);

                if (stale) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    // load the playlist and make it available to the audio service
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service receives the playlist here, before onHandleIntent sends
                    // the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // The exceptions are not rethrown and null is returned, so the status set in these
                // catches is what the NOT_LOADED broadcast carries.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the current status of the playlist manager.
     *
     * @param context the context from which this method is being called
     * @return the status of the playlist manager
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Reads the same preference file and key that persistStatus writes; with nothing stored
        // the result is UNKNOWN, and a stored string that is not a PlaylistStatus name makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as both loading and saving, since an expand request can be followed by
        // a save in the same request.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // cancel a running loader operation, unless a playlist is being saved
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time, so LOAD, EXPAND and SAVE requests to
     * this service never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Persisted before any work, so isLoading returns true for other components for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;

                // A null or empty file name is rejected with ERROR_LOADING before any disk access.
                if (filename != null && !"".equals(filename)) {
                    // load the playlist from disk
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // if this operation has been cancelled, report it
                if (cancelled
                        || loader != null && loader.isStopped()
                        || expander != null && expander.isCancelled()) {
                    // Any of the three flags counts, including an expander left cancelled by an
                    // earlier EXPAND, and it overrides a loaded playlist, which is then neither
                    // broadcast nor stored in currentPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // no playlist has been loaded: broadcast PLAYLIST_NOT_LOADED
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    // broadcast a local LOADED event
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast goes out, so a receiver calling getCurrentPlaylist
                    // sees the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // EXPAND builds on whatever playlist the last LOAD or EXPAND left; with none, the
                // request ends with ERROR_EXPANDING and an error broadcast without extras.
                Playlist referencePlaylist = currentPlaylist;

                if (referencePlaylist != null) {
                    final String playlistId = referencePlaylist.id;

                    // All four resource ids must be supplied: a missing extra gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name is excluded here; a null name with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // if this operation has been cancelled, report it
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, referencePlaylist.id);
                        return;
                    } else if (referencePlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(referencePlaylist.id, referencePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // copy the data of the reference playlist into the expander
                                expander.files = referencePlaylist.files;
                                expander.descriptions = referencePlaylist.descriptions;
                                expander.titles = referencePlaylist.titles;
                                expander.types = referencePlaylist.types;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // if this operation has been cancelled, report it
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        // On success the status goes EXPANDING, EXPANDED, then SAVING and SAVED or
                        // ERROR_SAVING when a save follows; the audio service is told before the
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.markExpanded(playlist);
                        if (playlist != null) {

                            // broadcast a local EXPANDED event
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // perform a save operation as soon as expanding completes
                            savePlaylist(playlist, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes currentPlaylist, so it stores the result of the last LOAD or EXPAND.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Checks its input, then writes through a new PlaylistLoader that wraps the playlist; this
     * replaces the loader field, so a later cancel acts on the save. Each failure sets
     * ERROR_SAVING before broadcasting so the error carries that status.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // send back the name of the saved playlist
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The intent takes the current status, so callers must call setStatus first; the file name and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each status change is written through, so the persisted value matches the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Prefix of the ACTION_ constants, which receivers can use to match this service's actions;
     * the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1602300003_f848d1c30a_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request. The cancel intent is still passed to super and
     * later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent != null ? intent.getAction() : null;

        if (intent != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
