/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the result in a static playlist that other code reads through getPlaylist. Every step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static status
 * checks can read it from any ContextWrapper without a service instance. Outcomes go out as local
 * broadcasts carrying filename, playlist id or status extras. A CANCEL intent is acted on in
 * onStartCommand, which sets the volatile flags and aborts the running loader or expander while
 * the worker thread is still busy.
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

public class Audioplayer_1602201550_41feee5a88_PlaylistManager extends IntentService
{
  /**
   * Shared by all instances and by static callers; replaced only after a successful load or
   * expand, or through setPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread to abort work.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared, so it affects the remaining requests handled by
   * this instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * In-memory copy of the last persisted status, used for the STATUS extra of error and not-loaded
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1602201550_41feee5a88_PlaylistManager()
  {
    super("Audioplayer_1602201550_41feee5a88_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check; LOAD intents without this extra get 86400000 ms,
   * which is 24 hours, in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.ixlerel.dev499794.app950031.Audioplayer_1602201550_41feee5a88.PlaylistManager.action.LOAD", null, context, Audioplayer_1602201550_41feee5a88_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  // Loads the playlist file; a positive maxAgeMillis marks older files as stale instead of loading them.
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Stored in the field rather than a local so a CANCEL or onDestroy can set its abort mode
    // mid-load.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before loading, so the age is measured from when the request began.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isStopped()) && (!this.loader.isCancelled()))
        {
          long age = now - this.loader.timestamp;
          // Example: with the one-day default and a timestamp two days old, age is 172800000 >
          // 86400000, so STALE is recorded and null returned; a timestamp in the future gives a
          // negative age and is also stale.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        // When the loader was stopped or cancelled, null is returned and the status stays as the
        // caller set it.
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the value written by saveStatus; UNKNOWN until any status has been stored.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // This preferences name must match the one in saveStatus.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.ixlerel.dev499794.app950031.Audioplayer_1602201550_41feee5a88.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  /**
   * Each action and broadcast name in this class starts with this prefix; the extra keys use a
   * different one.
   */
  public static String getActionPrefix()
  {
    return "com.ixlerel.dev499794.app950031.Audioplayer_1602201550_41feee5a88.PlaylistManager.";
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips SAVING and goes straight to ERROR_SAVING
    // with an error broadcast.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        // Returning here keeps a successful save from falling through to the error status below.
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Callers rely on this running before broadcastError, which reads the field for its STATUS
   * extra.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev499794.app950031.Audioplayer_1602201550_41feee5a88.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev499794.app950031.Audioplayer_1602201550_41feee5a88.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so a getStatus call made after this
        // returns sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Either identifier may be null; its extra is then left out of the broadcast.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlerel.dev499794.app950031.Audioplayer_1602201550_41feee5a88.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Derived from the persisted status, so they reflect the most recent step recorded by any
   * instance.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because onCreate runs before any intent is delivered, and every broadcast
    // method needs it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is left to finish, so a save under way is not aborted.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.ixlerel.dev499794.app950031.Audioplayer_1602201550_41feee5a88.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILENAME");
        // Intents from createLoadIntent carry 0 here; other LOAD intents without the extra default
        // to one day.
        long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation from a CANCEL intent, a stopped loader or a cancelled expander all end as
          // CANCELLED_LOADING, even if a playlist was read.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isStopped())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.ixlerel.dev499794.app950031.Audioplayer_1602201550_41feee5a88.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // Assigned before sending so receivers that call getPlaylist see the new playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            // Reached for STALE, NOT_FOUND and ERROR_LOADING results, which the STATUS extra tells
            // apart.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.ixlerel.dev499794.app950031.Audioplayer_1602201550_41feee5a88.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A missing or empty filename ends here without touching the loader.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.ixlerel.dev499794.app950031.Audioplayer_1602201550_41feee5a88.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Copied to a local so the source cannot change under the expansion if setPlaylist is
        // called meanwhile.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          boolean saveAfterExpanding = false;
          // All four resource ids default to 0, so callers are expected to supply each of them.
          int filesResId = intent.getIntExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILENAME");
          // A null filename still passes this check; savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist playlist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(source.id, source.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The expander starts from the current playlist's files, descriptions, titles and
                // types before the resource arrays are passed to expand.
                Playlist.PlaylistExpander currentExpander = this.expander;
                currentExpander.files = source.files;
                currentExpander.descriptions = source.descriptions;
                currentExpander.titles = source.titles;
                currentExpander.types = source.types;
                playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after expand finishes, so a cancel that arrived during expansion discards the
          // built playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.markExpanded(playlist);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.ixlerel.dev499794.app950031.Audioplayer_1602201550_41feee5a88.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // Set before the broadcast so receivers reading getPlaylist get the expanded playlist.
            currentPlaylist = playlist;
            expandedIntent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
            if (saveAfterExpanding)
            {
              // savePlaylist replaces the EXPANDED status with SAVING and then SAVED or
              // ERROR_SAVING.
              savePlaylist(playlist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // Expanding needs a playlist already loaded; without one no playlist id is available for
        // the error broadcast.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.ixlerel.dev499794.app950031.Audioplayer_1602201550_41feee5a88.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // currentPlaylist may be null here, in which case savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancellation itself is handled in onStartCommand.
      "com.ixlerel.dev499794.app950031.Audioplayer_1602201550_41feee5a88.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
    // already running on the worker thread.
    if ((intent != null) && ("com.ixlerel.dev499794.app950031.Audioplayer_1602201550_41feee5a88.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.abortMode = Playlist.PlaylistLoader.AbortMode.CANCEL;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued like any other and later reaches onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
