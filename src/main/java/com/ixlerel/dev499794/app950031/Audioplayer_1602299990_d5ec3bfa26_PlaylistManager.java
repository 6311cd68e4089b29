/*
 * Runs playlist loading, expanding and saving as an IntentService, handling one queued intent at a
 * time on its worker thread and reporting each outcome through local broadcasts. Each step records
 * a PlaylistStatus twice: in a volatile field and in private SharedPreferences, so other
 * components can poll progress through the static readStatus helpers without binding to the
 * service. A loaded or expanded playlist is kept in a static field that expand and save then work
 * on, so a load or a setCurrentPlaylist call must come first. Cancel intents are caught in
 * onStartCommand on the main thread, which sets a flag and aborts the active loader or expander
 * while the worker is still busy.
 */
package com.ixlerel.dev499794.app950031;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602299990_d5ec3bfa26_PlaylistManager extends IntentService {

    /**
     * Action and broadcast strings below are all built from this prefix, while extras use the
     * separate EXTRA_PREFIX.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev499794.app950031.Audioplayer_1602299990_d5ec3bfa26.PlaylistManager.";
    }

    public static final String EXTRA_PREFIX = "com.ixlerel.dev499794.app950031.PlaylistManager.extra.";
    public static final String ACTION_LOAD = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.getActionPrefix() + "action.CANCEL";
    /**
     * The broadcast names append a dot and a suffix to this value, because the prefix itself has
     * no trailing dot.
     */
    public static final String BROADCAST_PREFIX = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.getActionPrefix() + "broadcast";
    static final String BROADCAST_PLAYLIST_LOADED = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.BROADCAST_PREFIX + ".ERROR";
    static final String EXTRA_PLAYLIST_ID = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Key under which the status enum's name is stored in the service's SharedPreferences file.
     */
    private static final String STATUS = "STATUS";
    /**
     * Static, so it is shared across service instances and stays set after the service is
     * destroyed, for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand. Load and expand handling check it to report
     * cancellation instead of a result.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, because that check runs
     * only when the age limit is above zero. An intent without this extra gets one day instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.class);

        intent.putExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audioplayer_1602299990_d5ec3bfa26_PlaylistManager() {
        super("Audioplayer_1602299990_d5ec3bfa26_PlaylistManager");
    }

    /**
     * Returns the read playlist only when loading finished without stop or cancel and the file is
     * fresh enough. In every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long lastModified;
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Holds the current time, despite its name. The file's own timestamp is
                // loader.timestamp.
                lastModified = System.currentTimeMillis();
                // Loading first fills loader.timestamp. The playlist body is read afterwards, and
                // only if the age check passes.
                loader.load(this, filename);

                if (!loader.isStopped() && !loader.isCancelled()) {
                    // Example: with maxAgeMillisecs 86400000, a file stamped 90000000 ms before
                    // now is STALE and returns null. A timestamp in the future gives a negative
                    // age and is also treated as STALE.
                    long millisecsOld = lastModified - loader.timestamp;

                    if (maxAgeMillisecs > 0 && (millisecsOld < 0 || millisecsOld > maxAgeMillisecs)) setStatus(PlaylistStatus.STALE);
                    else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // This catch must precede the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status, so it reflects the last value written even when no service
     * instance is running. With no stored key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The file name must match the one in putStatus, or readers would never see the written
        // status.
        SharedPreferences preferences = wrapper.getSharedPreferences("com.ixlerel.dev499794.app950031.Audioplayer_1602299990_d5ec3bfa26.PlaylistManager", MODE_PRIVATE);

        if (preferences != null && preferences.contains(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.STATUS)) result = PlaylistStatus.valueOf(preferences.getString(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static void setCurrentPlaylist(Playlist value) {
        Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.currentPlaylist = value;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to the
     * ERROR_SAVING path, which sends an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save from reaching the error status and
                // broadcast below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status that error broadcasts report and the persisted copy that the
     * static query helpers read.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        putStatus(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.STATUS,value);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so once setStatus returns, readStatus on another thread sees
     * the new value.
     */
    private void putStatus(String name, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev499794.app950031.Audioplayer_1602299990_d5ec3bfa26.PlaylistManager", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(name,value.name());
                editor.commit();
            }
        }
    }

    /**
     * Includes the current status name so receivers can tell which operation failed and why. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_STATUS,status.name());
        if (filename != null) intent.putExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_FILENAME,filename);
        if (playlistId != null) intent.putExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_PLAYLIST_ID,playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.currentPlaylist;
    }

    /**
     * These helpers compare only the persisted status, so they need a ContextWrapper but no
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.readStatus(wrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.readStatus(wrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast helper uses it without a
        // null check.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is told to abort only when the status is not SAVING, so a save that is under
        // way is left to finish writing.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) loader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
        // A pending or running expander is cancelled so the worker's expand result is reported as
        // CANCELLED_EXPANDING.
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_FILENAME);
                // The default of 86400000 ms (one day) applies when the caller omits the extra.
                // buildLoadIntent always passes 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
                else{
                    Playlist result = loadPlaylist(filename,maxAgeMillisecs);

                    // Cancellation is checked before the result, so even a completed load is
                    // reported as CANCELLED_LOADING once cancel was requested. The expander test
                    // sees any expander left from an earlier expand intent.
                    if (cancelled || (loader != null && loader.isStopped()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                    else if (result != null) {
                        if (result != null) {
                            Intent intent1 = new Intent();

                            intent1.setAction(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.currentPlaylist = result;
                            intent1.putExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_FILENAME,filename);
                            intent1.putExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_PLAYLIST_ID,result.id);
                            broadcastManager.sendBroadcast(intent1);
                        }
                    }
                    else {
                        // A null result without cancellation means STALE, NOT_FOUND or
                        // ERROR_LOADING, and that status is carried in EXTRA_STATUS.
                        Intent intent1 = new Intent();

                        intent1.setAction(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.putExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_STATUS,status.name());
                        intent1.putExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_FILENAME,filename);
                        broadcastManager.sendBroadcast(intent1);
                    }
                }
            }
            else if (Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist current = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.currentPlaylist;

                if (current != null) {
                    String playlistId = current.id;
                    // Each resource id defaults to 0 when absent, and that id is passed straight
                    // to getStringArray, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_TITLES_RES_ID,0);
                    int descriptionsResId = intent.getIntExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId = intent.getIntExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,0);
                    String filename = intent.getStringExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename turns saving off here. A null filename passes this test,
                    // but savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,false);
                    Playlist result;

                    // Cancellation is checked before any resources are read, and this branch
                    // returns without touching currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,current.id);
                        return;
                    }
                    else if (current == null) result = null;
                    else{
                        Resources resources = getResources();

                        if (resources == null) result = null;
                        else{
                            expander = new Playlist.PlaylistExpander(current.id,current.title);

                            if (expander == null) result = null;
                            else{
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander is given the current playlist's files,
                                // descriptions, titles and types before expand receives the four
                                // resource arrays.
                                expander.files = current.files;
                                expander.descriptions = current.descriptions;
                                expander.titles = current.titles;
                                expander.types = current.types;
                                result = expander.expand(files,titles,descriptions,trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel arriving while expand ran takes priority over any result it
                    // produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                    else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is marked first, then the static playlist is replaced and
                        // the expanded broadcast is sent.
                        AudioService.markExpanded(result);

                        if (result != null) {
                            Intent intent2 = new Intent();

                            intent2.setAction(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.currentPlaylist = result;
                            intent2.putExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_PLAYLIST_ID,result.id);
                            broadcastManager.sendBroadcast(intent2);
                        }

                        // Saving starts only after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before the save's own saved or error broadcast.
                        if (saveAfter) savePlaylist(result,filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }
                else{
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }
            else if (Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds. A null playlist there ends in
                // ERROR_SAVING and an error broadcast.
                savePlaylist(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.currentPlaylist,intent.getStringExtra(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.EXTRA_FILENAME));
            }
            else if (Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so cancel takes
        // effect at once instead of waiting behind the work it is meant to stop.
        if (intent != null && Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // The flag stays set for the rest of this service instance and is read by later load
            // and expand handling.
            cancelled = true;
            if (loader != null) loader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued, where onHandleIntent's cancel branch
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
