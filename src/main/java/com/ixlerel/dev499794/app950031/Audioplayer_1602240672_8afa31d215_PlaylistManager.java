/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. LOAD reads a file through a PlaylistLoader and checks its age, EXPAND merges
 * string-array resources into the current playlist with a PlaylistExpander, and SAVE writes the
 * current playlist. The last loaded or expanded playlist is kept in a static field shared with the
 * package, and every status change is written to private SharedPreferences so the static queries
 * work without a service instance. CANCEL is caught in onStartCommand on the main thread, so it
 * can abort work that is already running.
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

public class Audioplayer_1602240672_8afa31d215_PlaylistManager extends IntentService
{
    /**
     * Request actions matched in onHandleIntent; ACTION_CANCEL is also matched in onStartCommand,
     * before the intent reaches the queue.
     */
    public static final String	ACTION_LOAD			= "com.ixlerel.dev499794.app950031.Audioplayer_1602240672_8afa31d215.PlaylistManager.action.LOAD";
    public static final String	ACTION_EXPAND		= "com.ixlerel.dev499794.app950031.Audioplayer_1602240672_8afa31d215.PlaylistManager.action.EXPAND";
    public static final String	ACTION_SAVE			= "com.ixlerel.dev499794.app950031.Audioplayer_1602240672_8afa31d215.PlaylistManager.action.SAVE";
    public static final String	ACTION_CANCEL		= "com.ixlerel.dev499794.app950031.Audioplayer_1602240672_8afa31d215.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with that manager in this
     * process get them.
     */
    public static final String	BROADCAST_ERROR					= "com.ixlerel.dev499794.app950031.Audioplayer_1602240672_8afa31d215.PlaylistManager.broadcast.ERROR";
    public static final String	BROADCAST_PLAYLIST_LOADED		= "com.ixlerel.dev499794.app950031.Audioplayer_1602240672_8afa31d215.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String	BROADCAST_PLAYLIST_NOT_LOADED	= "com.ixlerel.dev499794.app950031.Audioplayer_1602240672_8afa31d215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String	BROADCAST_PLAYLIST_EXPANDED		= "com.ixlerel.dev499794.app950031.Audioplayer_1602240672_8afa31d215.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String	BROADCAST_PLAYLIST_SAVED		= "com.ixlerel.dev499794.app950031.Audioplayer_1602240672_8afa31d215.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Keys used on request intents and on outgoing broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus constant name.
     */
    public static final String	EXTRA_FILENAME					= "com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILENAME";
    public static final String	EXTRA_MAX_AGE_MILLISECS			= "com.ixlerel.dev499794.app950031.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String	EXTRA_FILES_RES_ID				= "com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILES_RES_ID";
    public static final String	EXTRA_TITLES_RES_ID				= "com.ixlerel.dev499794.app950031.PlaylistManager.extra.TITLES_RES_ID";
    public static final String	EXTRA_DESCRIPTIONS_RES_ID		= "com.ixlerel.dev499794.app950031.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String	EXTRA_TRACK_TYPES_RES_ID		= "com.ixlerel.dev499794.app950031.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String	EXTRA_SAVE_AFTER_EXPANDING		= "com.ixlerel.dev499794.app950031.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String	EXTRA_STATUS 					= "com.ixlerel.dev499794.app950031.PlaylistManager.extra.STATUS";
    public static final String	EXTRA_PLAYLIST_ID				= "com.ixlerel.dev499794.app950031.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * getStatus reads the last status name from this preferences file and key, and saveStatus
     * writes it there.
     */
    private static final String	PREFERENCES_NAME				= "com.ixlerel.dev499794.app950031.Audioplayer_1602240672_8afa31d215.PlaylistManager";
    private static final String	PREFERENCE_STATUS				= "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile PlaylistStatus	status		= PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader	loader;
    private volatile Playlist.PlaylistExpander	expander;
    private volatile boolean	cancelled;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * a later EXPAND or SAVE, handled by a new instance, still finds it.
     */
    private static Playlist	currentPlaylist;

    /**
     * Assigned in onCreate, which the framework runs before any intent is handled, so the
     * broadcast helpers can rely on it.
     */
    private LocalBroadcastManager	broadcastManager;
	
	public static String getPrefix() 
	{
		return "com.ixlerel.dev499794.app950031.Audioplayer_1602240672_8afa31d215.PlaylistManager.";
	}

    static Playlist getCurrentPlaylist() 
	{
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) 
	{
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
     * the limit is above 0. An intent without this extra gets the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1602240672_8afa31d215_PlaylistManager.class);
        
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return load;
    }

    public Audioplayer_1602240672_8afa31d215_PlaylistManager()
	{
        super("Audioplayer_1602240672_8afa31d215_PlaylistManager");
    }

    /**
     * Returns null when the loader stopped or was cancelled, when the file is stale, missing or
     * unreadable. Each of these cases sets its own status, except stop or cancel, which leaves the
     * status as LOADING for the caller to settle. Example: with the loader timestamp at 1000, the
     * time at 5000 and a limit of 3000, the age is 4000, which is over 3000, so the result is
     * STALE and null. A timestamp later than the current time gives a negative age, which also
     * counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
		{
			try
			{
				// The time is taken before load runs, so the age is measured from the start of the
				// request.
				long currenttime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isStopped() || loader.isCancelled())
				{					
					return playlist;
				}
				else 
				{
					long age = currenttime - loader.timestamp;
					// The age check happens before read, so a stale playlist is never read into
					// memory.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) 
					{
						setStatus(PlaylistStatus.STALE);
					}
					else 
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before the LOADED broadcast
						// goes out.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfe) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}			
			catch (IOException ioe) 
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }

        return playlist;
    }

    /**
     * Static, so any component can ask for the status without a service instance. It returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) 
	{
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS)) 
		{
            status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The broadcast helpers read the field for EXTRA_STATUS, so setStatus must run before
     * broadcastError for the broadcast to carry the new status.
     */
    private void setStatus(PlaylistStatus status) 
	{
        this.status = status;

        saveStatus(PREFERENCE_STATUS, status);
    }

    @Override 
	public void onCreate() 
	{
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While SAVING, the loader is left alone so a file write is not cut off. Otherwise a loader
     * that is still loading or saving is switched to CANCEL. A running or pending expander is
     * always cancelled.
     */
    @Override 
	public void onDestroy()
	{
        if (status != PlaylistStatus.SAVING) 
		{
            if (loader != null) 
			{
                if (loader.isLoading() || 
					loader.isSaving()) 
				{
                    loader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
                }
            }
        }

        if (expander != null) 
		{
            if (expander.isRunning() || 
				expander.isPending()) 
				{
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override 
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null) 
		{
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
			{
                // LOADING is stored before the filename is checked, so isLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxagemillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (filename == null || "".equals(filename)) 
				{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxagemillisecs);

                // Nothing in this class clears the cancelled flag, so once a CANCEL arrives, later
                // loads in the same instance also end here.
                if (cancelled || 
					(loader != null && loader.isStopped()) || 
					(expander != null && expander.isCancelled())) 
				{
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) 
				{
                    if (playlist != null) 
					{
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before sending, so receivers can fetch
                        // it with getCurrentPlaylist right away.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }

                // Reached when loadPlaylist returned null without a cancellation; the status it
                // left, such as STALE or NOT_FOUND, travels in EXTRA_STATUS.
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);
                return;
            }
			else if (ACTION_EXPAND.equals(action)) 
			{
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expanded = null;

                // A local copy of the static field, so a setCurrentPlaylist call from elsewhere
                // cannot change the playlist partway through the expansion.
                final Playlist current = currentPlaylist;
                if (current == null) 
				{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String id = current.id;
                boolean saveafterexpanding = false;
                // A missing resource id extra falls back to 0.
                final int filesresid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesresid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsresid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int tracktypesresid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this check. Then, if the save flag is set,
                // savePlaylist rejects the null filename and reports ERROR_SAVING after the
                // EXPANDED broadcast.
                if (!"".equals(filename)) 
				{
                    saveafterexpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) 
				{
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                }
                else if (current != null) 
				{
                    final Resources resources = getResources();
                    if (resources != null) 
					{
                        // The expander starts from the current playlist's lists and appends the
                        // resource arrays. build then produces a new Playlist, and the current one
                        // is left in place until the swap below.
                        expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (expander != null) 
						{
                            final String[] files = resources.getStringArray(filesresid);
                            final String[] titles = resources.getStringArray(titlesresid);
                            final String[] descriptions = resources.getStringArray(descriptionsresid);
                            final String[] tracktypes = resources.getStringArray(tracktypesresid);
							
                            expander.files = current.files;
                            expander.descriptions = current.descriptions;
                            expander.titles = current.titles;
                            expander.types = current.types;

                            expanded = expander.expand(files, titles, descriptions, tracktypes).build();
                        }
                    }
                }

                // This is checked after expand because onStartCommand can cancel the expander
                // while expand is running.
                if (expander != null && expander.isCancelled()) 
				{
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (expanded != null) 
				{
                    // The order is: EXPANDED is stored, AudioService is told, the static playlist
                    // is swapped, the broadcast is sent, and then the optional save moves the
                    // status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.markExpanded(expanded);

                    if (expanded != null) 
					{
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveafterexpanding) 
					{
                        savePlaylist(expanded, filename);
                    }
                }
				else 
				{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
			else if (ACTION_SAVE.equals(action)) 
			{
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
			else if (ACTION_CANCEL.equals(action)) 
			{
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, even while the worker is busy. That is
     * why CANCEL can set the flag, abort the loader and expander, and call stopSelf right away.
     * The intent is still passed to super and queued, and onHandleIntent ignores it.
     */
    @Override 
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
        if (intent != null) 
		{
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) 
			{
                cancelled = true;

                if (loader != null) 
				{
                    loader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
                }

                if (expander != null) 
				{
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects a null playlist or an empty or null filename with ERROR_SAVING. Otherwise it stores
     * SAVING, wraps the playlist in a new loader and writes it. Success gives SAVED and a SAVED
     * broadcast; an IOException gives ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) 
	{
        if (playlist == null || filename == null || "".equals(filename)) 
		{
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The field now holds the saving loader, so a CANCEL sets CANCEL on it; only onDestroy
        // spares it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) 
		{
            return;
        }

        try 
		{
            loader.save(this, filename);
        }
		catch (IOException ioe) 
		{
            ioe.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVED);

        broadcastPlaylistSaved(filename);
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker moves on, and
     * getStatus callers in other components see it.
     */
    private void saveStatus(String name, PlaylistStatus status)
	{
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) 
		{
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) 
			{
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) 
	{
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Always carries the current status; the filename and playlist id are added only when they are
     * not null, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistID) 
	{
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) 
		{
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) 
		{
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads the stored status, so it reflects the last request of any service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
	{
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below counts it as saving too, so during an
     * expansion both return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) 
	{
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || 
		status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) 
	{
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || 
		status == PlaylistStatus.EXPANDING;
    }
}
