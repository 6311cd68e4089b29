/*
 * Runs an audio track list screen. It gets a playlist either by building it from resource arrays
 * or by asking a playlist manager service to load or expand one, shows it in a RecyclerView, and
 * drives playback through a bound AudioService. onStart binds the service and registers local
 * broadcast receivers; the receivers copy service state (playback state, position, now-playing
 * text, errors) and playlist manager results into the seek bar, title, time texts and list rows,
 * and onStop saves, unbinds and unregisters. The playlist field is shared state: after the service
 * connects it may be the very instance the service holds, so index and mode changes made here
 * reach the service. Context menu and options menu actions become intents to the audio, cache,
 * ringtone and playlist services, and track details are fetched by background tasks and shown
 * through a progress dialog followed by an info dialog.
 */
package com.ixlerel.dev499794.app950031;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev499794.app950031.ads.AdConfig;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the track list's click and
 * long-click listener; updateAdapter passes this activity to TrackListAdapter for all three roles.
 */
public class Audioplayer_1602300003_f848d1c30a extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackLongClickListener {

    private static boolean defaultFlag = true;
    /**
     * One helper shared by every instance of this activity; isHelperEnabled asks it whether this
     * activity matches the name passed there.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // region classes

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered with the local broadcast manager in onStart for five service actions and
     * unregistered in onStop, so the controls follow the service only while the activity is
     * started. Every message is dropped unless the service's playlist matches this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            //Only care about state changes if the current playlist is playing.
            if (!isServicePlayingPlaylist()) {
                //Ignore this message.
                return;
            }

            // A state change updates the controls for the new state and then redraws the list, so
            // rows that show the current track's state stay in step with the service.
            if ("com.ixlerel.dev499794.app950031.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev499794.app950031.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException when the STATE extra is not an
                // exact PlaybackState name, and NullPointerException when the extra is missing.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // While a track is being prepared the pause button is shown, the current time
                    // stops blinking, and both the bar and the time text restart at zero.
                    case Preparing:
                        if (audioService != null) setTrackTitleText(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        showAutoHideText();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped message after a restart looks
                        // the bar up again before resetting it.
                        if (null == seekBar)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showAutoHideText();
                        // The title is blanked unless it already shows the no-track text, so a
                        // stop that follows the placeholder leaves the placeholder in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi re-reads the duration and position from the service
                        // and starts the once-per-second progress updates for the new track.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showAutoHideText();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the current time;
                        // showAutoHideText stops the blinking again on Preparing, Stopped or
                        // Playing.
                        updatePlayPauseButtons(false);
                        if (autoHideHandler != null) autoHideHandler.start();
                        break;
                    default:
                        //Ignore all other states so we don't have to enumerate all possible playback states.
                        break;
                }

                // Runs for every state that parses, including the ones the switch ignores;
                // recyclerView is assigned in onCreate, before any receiver is registered.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev499794.app950031.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra falls back to 0, so a message without it moves the bar
                // to the start.
                if (null != seekBar) {
                    final int position = intent.getIntExtra("com.ixlerel.dev499794.app950031.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev499794.app950031.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track placeholder; a real text goes
                // through the stopped-state check below before it is shown.
                if (null == text || 0 == text.length()) {
                    text = getString(R.string.no_track);
                } else {
                    // The metadata text might be about the last track that was playing. Ignore if stopped.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        // Trace: service Stopped and the title showing some track name gives an
                        // empty title; service Stopped with the title already the placeholder
                        // keeps the incoming text; any other state keeps the incoming text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            } else if (!"com.ixlerel.dev499794.app950031.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev499794.app950031.broadcast.ERROR".equals(action)) {
                // The ERROR_MESSAGE extra takes the title slot; a missing message leaves the title
                // as it was.
                final String message = intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.ERROR_MESSAGE");
                if (null != message) {
                    setTrackTitleText(message);
                }
            }
        }

    }

    /**
     * Handles the results of LOAD and EXPAND requests sent to the playlist manager service. It is
     * registered in onStart and unregistered in onStop, so results arriving while stopped are not
     * applied here; onRestart reads the manager's stored status to catch up.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced: true when the service exists and either
                // holds no playlist or holds one that matches the old screen playlist. Example:
                // the service plays this screen's old list, so the loaded list is handed to it;
                // the service plays another screen's list, so it is left alone.
                final boolean serviceMatchesInfo = !(audioService == null || (null != audioService.getPlaylist()
                        && !audioService.getPlaylist().matches(playlist)));
                // Modes are read before the swap, so the saved preference (or, failing that, the
                // old playlist's modes) is copied onto the freshly loaded playlist.
                final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                // The loaded playlist comes through the manager's static current-playlist slot
                // rather than through the broadcast intent; a null slot leaves everything
                // unchanged.
                final Playlist loadedPlaylist = Audioplayer_1602300003_f848d1c30a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may carry the service's current track index into the new
                    // list before the adapter and indicators are refreshed from it.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    // Writes the loaded list back through the manager so the saved file carries
                    // the modes just applied.
                    savePlaylistToService();

                    // Every setPlaylist call in this activity is followed by setting playerType to
                    // 0, and this one keeps that pairing.
                    if (serviceMatchesInfo) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service resumes the blinking of the current time after the refresh,
                    // because refreshPlaybackUi does not start it.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (autoHideHandler != null) autoHideHandler.start();
                    }
                }
            } else if ("com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is built again by expanding the
                // resource arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED but without the explicit save or UI refresh;
                // expandPlaylist already asks the manager to save after expanding.
                final boolean serviceMatchesInfo = !(audioService == null || (null != audioService.getPlaylist()
                        && !audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                final Playlist loadedPlaylist = Audioplayer_1602300003_f848d1c30a_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    if (serviceMatchesInfo) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The refresh progress ends after an expansion even when no playlist was produced.
                stopRefreshAnimation();
            } else if (!"com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names why the manager failed; a missing extra is ignored.
                final String status = intent.getStringExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws if STATUS is not an exact PlaylistStatus name. Only
                    // ERROR_EXPANDING ends the refresh progress.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's success and
     * error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev499794.app950031.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev499794.app950031.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Background pass that reconciles the cache entries of the playlist's items with files on disk
     * and, when the audio service is connected, with what the service is playing. The activity
     * field must be assigned before execute, because doInBackground reads it with no null check;
     * the Boolean result tells onPostExecute whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {

        /**
         * The activity whose playlist and bound services the pass reads and updates.
         */
        Audioplayer_1602300003_f848d1c30a activity;

        @Override
        protected Object doInBackground(Void... params) {
            final Playlist activityPlaylist = activity.playlist;
            boolean updated = false;
            if (activityPlaylist != null && activity.audioCacheService != null) {
                // Connectivity is read once per run; every decision in the loop uses these two
                // snapshots.
                final boolean isOnline = NetworkUtils.isConnected();
                final boolean isWifi = NetworkUtils.isWifi();
                if (activity.audioService != null) {
                    // Only when both sides hold matching playlists does the service's current item
                    // count; otherwise the comparison item is AudioItem.empty().
                    final boolean sameAsService = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) break;
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            // Items with no cache entry skip the reconciliation and are only
                            // touched by the service-state update below.
                            if (activity.audioCacheService.hasItem(key)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // Trace for a flagged entry: online with the cached file present
                                // keeps the flag; offline, or with the file gone, clears the flag
                                // and marks the pass as updated.
                                if (cacheItem.flagged) {
                                    // If the file doesn't exist, undo the flag
                                    if (!(isOnline && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // If no flag is set, check if the file exists. If it does, set the flag
                                    if (isOnline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // A downloaded but unflagged entry gains the flag when
                                        // online with the file present; otherwise its status drops
                                        // to NONE. Either way the pass counts as updated.
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                // Resume or reset queued downloads
                                final CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads resume only on Wi-Fi and only for remote,
                                // non-live items; other queued entries stay queued.
                                if (isWifi && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.stream.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!sameAsService || !isCurrent)) {
                                    // Reset the status if the item is not playing
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                            // Update the item from the service state
                            if (sameAsService && isCurrent) {
                                // The current item's status mirrors the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. Any other service
                                // state skips both the status write and the updated mark through
                                // continue.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service connection only the flag and downloaded-file checks run;
                    // no playback status is written.
                    final int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) break;
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String key = item.uri;
                            if (activity.audioCacheService.hasItem(key)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A flagged entry that is still available online needs nothing;
                                // otherwise the flag is cleared.
                                if (cacheItem.flagged) {
                                    // If the file doesn't exist, undo the flag
                                    if (isOnline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(key, false);
                                } else {
                                    // Unflagged entries in any status other than DOWNLOADED are
                                    // left alone.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    // If no flag is set, check if the file exists. If it does, set the flag
                                    if (isOnline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                // Reached only after one of the writes above, so updated reflects
                                // a real change.
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Returned boxed as a Boolean; onPostExecute unboxes it.
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task, a pass that changed nothing, or a missing adapter skips the
            // redraw.
            final Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            }
        }
    }

    // endregion

    //region Fields

    int activityIndex = -1;
    /**
     * Last background colour passed to applyColors; a -1 there leaves this value untouched.
     */
    private int controlsBackgroundColor;
    /**
     * Whatever setTrackTitleText last wrote, kept even when the title view is missing. Several
     * checks compare it with the no-track string to tell the placeholder from a real title, and it
     * is saved in the instance state as StatusText.
     */
    private String statusText;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * then decides between loading and building in onCreate, and gates the save in onStop and the
     * reloads in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both playlist and service are ready; onCreate sets it
     * to false, and updateAdapter and the service connection clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Set in onServiceConnected and cleared in onDestroy; every use is guarded because the
     * activity runs before the connection arrives.
     */
    private AudioService audioService;
    /**
     * True while connected. onStop unbinds when either this or bindRequested is set, which also
     * covers a bind whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop; it stops onStart from binding a second time
     * while the first bind is still pending.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Whether the options menu keeps its refresh item; saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Set when the cache service connects; while it is null the context menu actions fall back to
     * startService intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means no request is waiting. Otherwise 1, 2 or 3 for ringtone, notification or alarm, the
     * same numbers used as permission request codes, paired with the track index in
     * pendingPermissionTrack.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * After the service connects with a matching list, this is the same instance the service
     * holds, so index and mode changes made here are seen by the service.
     */
    private Playlist playlist;
    private AudioCacheInterface trackInfoPlaylistItem;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PodcastMode podcastMode = PodcastMode.STREAM;
    /**
     * Created lazily by showToast and reused for every message.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * Tints for active and inactive controls; applyThemeColors replaces both from the toolbar
     * theme or from the colour applyColors passes in.
     */
    private int activeColor = DisplayUtils.LIGHT_CONTROL_COLOR;
    private int inactiveColor = DisplayUtils.LIGHT_CONTROL_COLOR;

    /**
     * Null until onCreateOptionsMenu runs, and null again when that method removes the refresh
     * item.
     */
    private MenuItem refreshMenuItem;
    // Start the refresh progress once the options menu is ready
    private boolean refreshPending;

    // region Save/Restore Info Dialog

    View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, saved across recreation and applied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the contents of info dialog 2. They are filled by applyTrackInfo
     * or by metadata results and saved in the instance state, so a recreated dialog shows the same
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. A non-null value after recreation means the fetch runs
     * again, and it makes onCreate pass 0 instead of the one-day age to loadPlaylist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running detail fetch; cancelled by the progress dialog's cancel and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri before the stream info fetch; a match skips the fetch.
     * Saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while info dialog 2 is meant to be visible; cleared by its OK button or by cancel.
     */
    boolean showingTrackInfo;

    // endregion

    // region Live Stream Options

    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled and shareEnabled these gate both the context menu entries and
     * the handling of their selections.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the options menu keeps the share item.
     */
    private boolean shareMenuEnabled = true;

    // endregion

    private boolean infoVisible = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables run there; the task
     * callbacks use it to change dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, -1 when none; set back
     * to -1 once it has been handled.
     */
    private int autoPlayTrack = -1;

    //endregion

    // region Auto-hiding text

    // Blinks the current time while playback is paused
    private BlinkHelper autoHideHandler = new BlinkHelper(new Runnable() {
        // Each run toggles the current time between visible and invisible. infoVisible starts
        // false, so the first run hides the time, the second shows it, and so on; showAutoHideText
        // stops the blinking and forces the time visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(infoVisible ? View.VISIBLE : View.INVISIBLE);
                infoVisible = !infoVisible;
            }
        }
    });

    // endregion

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Takes the service object from the binder's serviceReference; the steps that follow still
        // test it for null.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed first, so they show the service's state before the
            // playlists are reconciled.
            refreshPlaybackUi();
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (autoHideHandler != null) autoHideHandler.start();
            }
            // Reconciles the two playlists: a matching non-empty service playlist replaces this
            // screen's instance so both share it; an empty or absent one receives this screen's
            // playlist; a non-matching one is left as it is and keeps playing.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Share the playlist instance with the service
                        playlist = servicePlaylist;
                        // The adapter is switched to the shared instance so the rows reflect the
                        // service's current index.
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (null != adapter) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over the first-track request; both are
                // cleared after playing, so one request leads to one play.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    /**
     * On connection the shared cache file audio_cache.dat is selected, and the screen's own cache
     * file name is then passed to mergeAndDeleteCache. Disconnection also drops
     * trackInfoPlaylistItem.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audioplayer_1602300003_f848d1c30a_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            trackInfoPlaylistItem = null;
        }

    };

    /**
     * Copies the service position into the bar and time text, then reposts itself after 1000 ms
     * while the service is playing, so the updates stop on their own at the first run after
     * playback ends. A position of -1 is shown as 0:00. onStop sets seekBar to null, which ends
     * the chain at the next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Opens the refresh item's action view when the menu already exists.
     */
    private void startRefreshAnimation() {
        boolean enabled;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            enabled = false;
        } else {
            enabled = true;
        }
        // If the menu item does not exist yet, the start is deferred. onCreateOptionsMenu applies
        // it once the menu is built.
        refreshPending = enabled;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also cancels any start that was still deferred until the menu existed.
        refreshPending = false;
    }

    /**
     * Brings the controls in line with the service. The bar is looked up on every call because
     * onStop clears the cached reference; without a bar nothing else is updated.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // When the service is absent or holds another screen's playlist, every control goes back
        // to the empty state: disabled bar, play button, 0:00 times and the no-track title.
        if (audioService == null || !isServicePlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            showAutoHideText();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service title is written only when the current title is the placeholder or
            // unknown, so now-playing text set by broadcasts survives a refresh.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getTitle());
            }
            // A position of -1 is shown as 0:00; the duration below follows the same rule.
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            position = audioService.getDuration();
            if (position != -1) {
                setTotalTimeText(TimeFormatter.format(position));
            } else {
                setTotalTimeText("0:00");
            }
            // Starts the per-second updates only while playing; a paused track keeps the position
            // just written.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // The listener is replaced on each refresh. User drags seek the service only while it
        // holds this playlist, but the time text follows the drag whenever the service exists.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist itself travels through the manager's static current-playlist slot, filled just
     * before the SAVE intent is sent; the intent names only the file.
     */
    private void savePlaylistToService() {
        final Intent serviceIntent = new Intent("com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1602300003_f848d1c30a_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILENAME",
                "Audioplayer_1602300003_f848d1c30a_playlist.json");
        Audioplayer_1602300003_f848d1c30a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * infoVisible is not reset, so a later start continues from whichever phase the blinking
     * stopped in.
     */
    private void showAutoHideText() {
        if (autoHideHandler != null && currentTimeView != null) {
            autoHideHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators use the same lookup order as the menus: saved preference first, then
     * playlist, then service, then the default.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    /**
     * False for an unbound cache service or a null or empty name; otherwise it checks that the
     * path the cache service gives for the name exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist, the
        // new one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Compared with this screen's current playlist field, not with newPlaylist. When
                // the service plays something else, a new list that does not match it is not
                // handed over at all.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Trace: the service list is at index 4 and that entry is the service's
                    // current item, so 4 is kept. If the index is -1 or points at another track,
                    // the current item is searched for in the new list by item and then by uri;
                    // with no current item the index stays -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list is ignored, and the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state whenever the service had a
                // playlist, including the identical case.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Clears the fetch bookkeeping at once, then on the handler thread swaps progress dialog 3 for
     * info dialog 2 filled from item and info. It is called with fetched stream info, or with
     * ShoutcastInfo.empty() when the fetch is skipped.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }

            });
        }
    }

    /**
     * Fills the dialog fields from the item alone, or from the item plus stream info; artist,
     * album and year are always cleared. info is compared by reference with ShoutcastInfo.empty().
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            final String br = System.getProperty("line.separator");
            // Example: title Jazz with stream description Late show gives Jazz, two line
            // separators, then Late show; an empty description leaves just Jazz.
            trackInfoTitle = info.getDescription().length() > 0 ? item.title + br + br + info.getDescription() : item.title;
            String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String max = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            // Five lines: status, current listeners, peak, maximum and bitrate, joined with the
            // platform line separator.
            shoutcast = status + br + listeners + br + peak + br + max + br + bitrate;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null, any non-null
     * uri counts as different.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return (null != uri && !uri.equals(lastBadHtml));
    }

    /**
     * type is 1, 2 or 3 for ringtone, notification or alarm and doubles as the permission request
     * code, so onRequestPermissionsResult can map the answer back. The request is recorded first;
     * with permission already granted the sound is set at once and the record cleared.
     */
    private void requestStoragePermissionForSound(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due the user confirms first; only the positive button goes on to
            // the system request, and every other outcome clears the record.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1602300003_f848d1c30a.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Run immediately
            switch (type) {
                case 1: // Ringtone
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Notification
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The request code is the sound type from requestStoragePermissionForSound. A grant sets the
     * pending track as that sound, a denial does nothing more, and the record is cleared after
     * every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Marks trackIndex current in this screen's playlist. When the adapter has an item there and
     * the service exists, it hands the playlist to the service and sends the play action with
     * TRACK_INDEX; without a service only the index changes.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        final AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlerel.dev499794.app950031.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Makes setTrackTitleText look the title view up again.
            trackTitleView = null;
            // A service object that is no longer bound is bound again with the same intent;
            // otherwise the controls are refreshed straight away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, a non-live stream,
     * and telephony for ringtones. An item that passes goes to SetRingtoneService with the
     * playlist folder and the RingtoneManager type; results come back as local broadcasts.
     */
    private void setItemAsSound(int position, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.stream.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // Ringtones are refused on devices without telephony, while notification and alarm
                // sounds are still allowed.
                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.ixlerel.dev499794.app950031.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.ixlerel.dev499794.app950031.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.ixlerel.dev499794.app950031.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty text is ignored. One Toast is reused, so a new message replaces the one on
     * screen.
     */
    private void showToast(String text) {
        if (null != text && text.length() > 0) {
            if (null == toast) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * without a button goes to cancelListener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Looks the view up only once; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(value);
    }

    /**
     * Exactly one of the two buttons is visible when both exist. Pause shows only when isPlaying
     * is true and the service holds this playlist, so playback of another screen's list shows the
     * play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean visible = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameResId);
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(value);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the placeholder
     * checks still see the latest text.
     */
    private void setTrackTitleText(String value) {
        statusText = value;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(value);
    }

    /**
     * Returns audio_event.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and to save
     * it after expanding. The static slot is first seeded with an empty playlist carrying this
     * screen's id, source, modes and owner. The result arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent("com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1602300003_f848d1c30a_PlaylistManager.class);

        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Audioplayer_1602300003_f848d1c30a/playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleModeOrDefault();
        builder.repeatMode = this.getRepeatModeOrDefault();
        builder.ownerName = this.getClass().getName();

        Audioplayer_1602300003_f848d1c30a_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1602300003_f848d1c30a_track_files);
        serviceIntent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1602300003_f848d1c30a_track_titles);
        serviceIntent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602300003_f848d1c30a_track_descriptions);
        serviceIntent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1602300003_f848d1c30a_track_types);
        serviceIntent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILENAME", "Audioplayer_1602300003_f848d1c30a_playlist.json");
        serviceIntent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // The progress runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop calls
        // stopRefreshAnimation.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll position and runs any pending auto-play. Does nothing without a recycler view.
     */
    private void updateAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1602300003_f848d1c30a));
        } else {
            final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (null != adapter) adapter.setPlaylist(playlist);
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An auto-play starts only when the service is preparing, or paused on a different
            // playlist. Example: autoPlayTrack 3 with the service paused on another screen's list
            // plays track 3; with the service playing, nothing starts. autoPlayTrack is cleared
            // either way.
            if (autoPlayTrack >= 0) {
                final boolean sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending first-track request the method returns here, leaving
                // autoPlayPending untouched.
                if (!autoPlayPending) return;
                final boolean sameAsService = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file, reachable from any screen that opens the same name, unlike
     * getPreferences, which is per activity.
     */
    private SharedPreferences getPlaybackPreferences() {
        return getSharedPreferences("com.ixlerel.dev499794.app950031.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns null only when no preferences object is available, and an unset
     * key yields OFF. So in the usual case the saved value or OFF wins, and the playlist, service
     * and default fallbacks apply only in the null case.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatModeOrDefault, with SEQUENTIAL as both the unset value and the final
     * default.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE tints the icon with the active colour; any other mode resets the drawable and uses
     * the inactive colour. A missing view makes the call do nothing.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on both playlists and persists it. The service's list is shuffled separately
     * only when isSameAs does not report it as this screen's playlist, so a shared instance is
     * shuffled once. The choice is stored under PLAYLIST_MODE with commit, which writes
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                final boolean same = playlist != null && servicePlaylist.isSameAs(playlist);
                if (!same)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        final SharedPreferences activityPreferences = getPlaybackPreferences();
        if (activityPreferences != null) {
            final SharedPreferences.Editor editor = activityPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) showToast(message);
    }

    /**
     * Pushes the mode to the service first, then to this screen's playlist, the indicator and the
     * REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences activityPreferences = getPlaybackPreferences();
        if (activityPreferences != null) {
            final SharedPreferences.Editor editor = activityPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) showToast(message);
    }

    /**
     * OFF uses the plain repeat icon with the inactive colour; ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the active colour set by the final filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(DisplayUtils.themeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * valueOf throws IllegalArgumentException when the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences activityPreferences = getPlaybackPreferences();
        return activityPreferences != null ?
                Playlist.RepeatMode.valueOf(
                        activityPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
                ) : null;
    }

    /**
     * Read from the PLAYLIST_MODE key written by setShuffleMode; the same valueOf rule applies.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences activityPreferences = getPlaybackPreferences();
        return activityPreferences != null ?
                Playlist.ShuffleMode.valueOf(
                        activityPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
                ) : null;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's own preferences, or row 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            topPosition = topPosition != -1 ? topPosition : 0;
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMilliseconds for it to judge
     * the file's age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        final Intent serviceIntent = new Intent("com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.action.LOAD", null, this, Audioplayer_1602300003_f848d1c30a_PlaylistManager.class);
        serviceIntent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILENAME", "Audioplayer_1602300003_f848d1c30a_playlist.json");
        serviceIntent.putExtra("com.ixlerel.dev499794.app950031.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Despite the name, this tests only that the service holds a playlist matching this screen's
     * one, whatever its playback state.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M the write-settings grant does not exist, so it counts as granted.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // True when the device has telephony (or it can't be determined)
    private boolean hasTelephony() {
        // A null manager counts as telephony, so the ringtone entry stays available in that case.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the pending sound and, after a confirmation, opens the system screen that grants
     * write-settings access to this package, with request code 50. onActivityResult then continues
     * with the storage permission step.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev499794.app950031"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Builds the share text for an item. Trace: title Song, empty album, artist Band, year 1999
     * gives Song (Band, 1999); with an album the order is album, artist, year. An item with
     * now-playing text gets its uri appended after a space, and with no title the uri alone is
     * used. The result is wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        String value = "";
        if (item != null) {
            String titleAlbumArtist = item.title;
            final boolean hasTitle = (titleAlbumArtist != null && titleAlbumArtist.length() > 0);
            if (hasTitle) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    titleAlbumArtist += " (";
                    if (hasAlbum) {
                        titleAlbumArtist += album;
                        if (hasArtist) titleAlbumArtist += ", " + artist;
                        if (hasYear) titleAlbumArtist += ", " + year;
                    } else {
                        if (hasArtist) {
                            titleAlbumArtist += artist;
                            if (hasYear) titleAlbumArtist += ", " + year;
                        } else {
                            if (hasYear) titleAlbumArtist += year;
                        }
                    }
                    titleAlbumArtist += ")";
                }
                final boolean hasNowPlaying = item.hasNowPlayingText();
                if (hasNowPlaying) {
                    if (titleAlbumArtist.length() > 0) titleAlbumArtist += " ";
                    titleAlbumArtist += item.uri;
                }
                value = titleAlbumArtist;
            } else {
                if (null != item.uri && item.uri.length() > 0) {
                    value = item.uri;
                }
            }
        }
        final String text = getString(R.string.listening_to, value);
        return text;
    }

    // region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views looked up below must already exist once super.onCreate returns.
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audioplayer_1602300003_f848d1c30a_activity_title);

        // The controls layout replaces the stub; NO_ID lets the inflated root keep the id from its
        // own layout. A stub that yields no view is hidden.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != controlsStub) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            final View inflatedStub = controlsStub.inflate();
            if (inflatedStub == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // All six control buttons report to onClick; a button missing from the layout is skipped.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (null != playButton) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (null != pauseButton) pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton) repeatButton.setOnClickListener(this);

        // The recycler view is used without null checks in several places, so the layout has to
        // provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;
        // Restores the dialog fields, the title text and the refresh flags that
        // onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // This ensures that the existing text is used until a service update is received.
                setTrackTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no AutoPlayTrack.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not busy loading, the playlist is either requested from the manager or
        // built here synchronously. If it is loading, the result arrives later through
        // PLAYLIST_LOADED.
        if (!Audioplayer_1602300003_f848d1c30a_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1602300003_f848d1c30a_track_types,
                    R.array.Audioplayer_1602300003_f848d1c30a_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // A restored or pending info dialog asks for the saved file with max age 0 instead
                // of 86400000 ms, which is 24 hours.
                final boolean checkStaleness = !(showingTrackInfo || trackInfoPending);
                // Reload a saved playlist unless it is older than one day
                loadPlaylist(checkStaleness ? 86400000L : 0L);
            } else {
                // A non-expandable list is built at once from the same four arrays and shown
                // straight away.
                final Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Audioplayer_1602300003_f848d1c30a/playlist_5";
                final Playlist.Builder resourceBuilder = builder.withResources(this,
                        R.array.Audioplayer_1602300003_f848d1c30a_track_files,
                        R.array.Audioplayer_1602300003_f848d1c30a_track_titles,
                        R.array.Audioplayer_1602300003_f848d1c30a_track_descriptions,
                        R.array.Audioplayer_1602300003_f848d1c30a_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeOrDefault();
                resourceBuilder.repeatMode = getRepeatModeOrDefault();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();

                updateAdapter();
            }
        } else {
            // A fresh start works out expandability here; a recreated activity already restored it
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1602300003_f848d1c30a_track_types,
                        R.array.Audioplayer_1602300003_f848d1c30a_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The progress starts now if an expansion is already running. stopRefreshAnimation
            // ends it when the expansion finishes or fails.
            if (Audioplayer_1602300003_f848d1c30a_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdsHelper.loadContentAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.DEFAULT);

        // Read once per creation; without a display the rotation stays -1.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the control colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Reloads the content ads into contentAdLayout after the base class loads its own.
     */
    @Override
    public final void loadAds() {
        super.loadAds();
        AdsHelper.loadContentAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.DEFAULT);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds the service, unregisters the three receivers, drops cached views that are looked up
     * again later, and ends the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Ensure the playlist is saved because this activity may die after onStop()
        if (playlistExpandable && !Audioplayer_1602300003_f848d1c30a_PlaylistManager.isSaving(this)) {
            savePlaylistToService();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when connected or when a bind is still pending, then clears both flags so
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // seekBar and trackTitleView are looked up again on demand after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running detail fetch and drops the service reference before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the service with the START action and player type 0 unless a bind is already pending
     * or connected, and registers each of the three receivers once. The final refresh may run
     * before the connection arrives; the controls then show the empty state until
     * onServiceConnected refreshes them.
     */
    @Override
    public void onStart() {
        super.onStart();

        podcastMode = PodcastPreferences.getPodcastMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent serviceIntent = new Intent(
                    "com.ixlerel.dev499794.app950031.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.ixlerel.dev499794.app950031.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev499794.app950031.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev499794.app950031.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev499794.app950031.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev499794.app950031.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev499794.app950031.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev499794.app950031.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev499794.app950031.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev499794.app950031.Audioplayer_1602300003_f848d1c30a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists are touched: a stored EXPANDED status triggers a new expansion,
     * SAVED reloads the file with the one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdsHelper.update();
            final PlaylistStatus status = Audioplayer_1602300003_f848d1c30a_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the list position before the activity can be stopped, and clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Share is kept as an always-visible action when enabled and removed otherwise. The refresh
     * item is kept only when refreshNeeded, and a progress start deferred before the menu existed
     * is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If the progress was started before the menu existed, it is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createBaseOptionsMenu(inflater, menu);
    }

    /**
     * Checks the sub-menu items that match the current modes each time the menu opens; any repeat
     * mode other than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
                final int checkedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem checkedItem = submenu.findItem(checkedItemId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = submenu.findItem(checkedItemId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context entries carry the action in the group id and the track index in the item id, as
     * onCreateItemContextMenu adds them. Item id -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Opens progress dialog 3; onPrepareDialog then starts the detail fetch for
            // pendingTrackInfoItem.
            case 6: // Track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Each sound action first needs the write-settings grant and then storage permission;
            // the sound type number 1, 2 or 3 follows the item through both steps.
            case 1: // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionForSound(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionForSound(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionForSound(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares the item's description as plain text, falling back to the activity title when
            // the text is empty.
            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (null != audioItem) {
                            String text = buildTrackDescription(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TitleProvider.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play: the service's play intent is wrapped in a PendingIntent that the
            // cache service receives with the download request, alongside a second PendingIntent
            // that reloads the saved playlist. Each gets its own PendingIntentIds.nextId request
            // code, because PendingIntents with equal intents and the same request code are
            // shared.
            case 11: // Download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.stream.isLive()) {
                        final int requestCode = PendingIntentIds.nextId();
                        final Playlist currentPlaylist = this.playlist;
                        final String itemTitle = audioItem.title;
                        final Intent serviceIntent = new Intent("com.ixlerel.dev499794.app950031.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.ixlerel.dev499794.app950031.extra.TRACK_INDEX", position);
                        serviceIntent.putExtra("com.ixlerel.dev499794.app950031.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.ixlerel.dev499794.app950031.extra.PLAYLIST_ID", currentPlaylist.ownerName);
                        }
                        serviceIntent.putExtra("com.ixlerel.dev499794.app950031.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1602300003_f848d1c30a_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            serviceIntent.putExtra("com.ixlerel.dev499794.app950031.extra.TITLE", itemTitle);
                        }
                        final Intent loadIntent = Audioplayer_1602300003_f848d1c30a_PlaylistManager.createLoadIntent(this, "Audioplayer_1602300003_f848d1c30a_playlist.json");
                        serviceIntent.putExtra("com.ixlerel.dev499794.app950031.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIntentIds.nextId(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (pendingIntent != null) {
                            // The bound cache service is called directly; otherwise the same
                            // request goes out as a DOWNLOAD intent carrying the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent intent = new Intent("com.ixlerel.dev499794.app950031.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev499794.app950031.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev499794.app950031.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev499794.app950031.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getString(R.string.Audioplayer_1602300003_f848d1c30a_activity_title);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, for remote non-live items: directly through the bound cache service,
            // or through an intent with AUTOPLAY false.
            case 12: // Download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.stream.isLive()) {
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.ixlerel.dev499794.app950031.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev499794.app950031.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev499794.app950031.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection does nothing.
            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the track at the item id.
            case 14:
            case 15: // Play
                playTrackAt(position);
                eventName();
                getString(R.string.Audioplayer_1602300003_f848d1c30a_activity_title);
                break;
            // Pause and stop act only on the active item of this screen's playlist while the
            // service holds it.
            case 16: // Pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isActiveItem(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isActiveItem(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The active track is also rewound in the service; for other tracks only the stored
            // progress is cleared, which needs the bound cache service. The list redraws only when
            // something was reset.
            case 18: // Reset progress
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isActiveItem(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        reset = true;
                    }
                    if (reset) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file through the bound cache service or through a DELETE intent.
            case 19: // Delete cached file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.ixlerel.dev499794.app950031.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev499794.app950031.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Returns true for handled items. The shuffle items report false after changing the mode, so
     * the base class also sees them; repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean applied;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                applied = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audioplayer_1602300003_f848d1c30a_activity_title);
                applied = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    applied = true;
                    break;
                }
                applied = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    applied = true;
                    break;
                }
                applied = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    applied = true;
                    break;
                }
                applied = false;
                break;
            // Share text comes from the service's current track when it has one, with the uri
            // appended when the item has now-playing text; otherwise from this screen's current
            // playlist item; otherwise from the activity title.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleAlbumArtist = audioService.getTitle();
                    if (titleAlbumArtist != null && titleAlbumArtist.length() > 0 && !titleAlbumArtist.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, titleAlbumArtist);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasNowPlayingText()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackDescription(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TitleProvider.getTitle(this, activityIndex));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                applied = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                applied = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                applied = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                applied = true;
                break;
            default:
                applied = false;
                break;
        }
        return applied || super.onOptionsItemSelected(item);
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. When the grant is now present and a sound request is
     * recorded, it goes on to the storage permission step; without the grant the record is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                // Continue a ringtone, notification or alarm request that was waiting for the system setting
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionForSound(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * groupId here is the track index. Each entry is added with its action as group and the index
     * as item id, which onContextItemSelected reads back. An invalid index gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int groupId) {
        if (playlist != null && playlist.isValidIndex(groupId)) {
            final AudioItem item = playlist.getItem(groupId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only when the device has telephony or the manager is
            // missing.
            if (ringtoneEnabled && hasTelephony()) {
                // Ringtone is offered only while enabled and while hasTelephony is true.
                menu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, groupId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go to the service when it holds this playlist; otherwise they
     * only move this screen's own index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev499794.app950031.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev499794.app950031.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audioplayer_1602300003_f848d1c30a_activity_title);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                final Playlist.ShuffleMode mode = getShuffleModeOrDefault();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                final Playlist.RepeatMode mode = getRepeatModeOrDefault();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Row taps with a negative position are ignored.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position < 0) return;

        playTrackAt(position);
        eventName();
        getString(R.string.Audioplayer_1602300003_f848d1c30a_activity_title);
    }

    /**
     * With -1 the active colour is the auto-contrast of the toolbar colour; any other value is
     * used as given. The inactive colour contrasts the toolbar colour with the active one, or
     * equals the active colour when no toolbar theme is found. Buttons, title and times take the
     * active colour; both indicators start with the inactive one.
     */
    private void applyThemeColors(int defaultControlsColor) {
        int color;
        // When no toolbar theme is found, activeColor keeps its previous value,
        // LIGHT_CONTROL_COLOR at first.
        if (defaultControlsColor == -1) {
            final int themeRes = DisplayUtils.findThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                final int defaultColor = DisplayUtils.getToolbarColor(this, themeRes);
                color = DisplayUtils.autoContrast(defaultColor);
                activeColor = color;
            }
        } else {
            color = defaultControlsColor;
            activeColor = color;
        }

        inactiveColor = activeColor;
        int themeRes = DisplayUtils.findThemeRes(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = DisplayUtils.contrastWith(DisplayUtils.getToolbarColor(this, themeRes), activeColor);
        }

        // Update playback buttons and indicators
        ImageView iv;
        color = activeColor;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(color);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(color);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(color);
    }

    /**
     * A background colour of -1 keeps the current background.
     */
    @Override
    protected final void applyColors(int controlsBackgroundColor, int defaultControlsColor) {
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls) musicControls.setBackgroundColor(this.controlsBackgroundColor);
        }
        applyThemeColors(defaultControlsColor);
    }

    /**
     * Title key handed to the base class.
     */
    @Override
    protected final String getActivityTitleKey() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audioplayer_1602300003_f848d1c30a_activity_title);
    }

    /**
     * Asks the shared helper whether this activity matches the name none.
     */
    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.matches(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Class names come from the activity_000_classes resource array.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys mirror those read in onCreate. The dialog scroll offset is read from the live view, and
     * written, only when the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // endregion

    // region Dialog

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a dialog is shown. For 2 it fills each section and hides a section's
        // heading, line and text when its value is empty. For 3 it starts the fetch for
        // pendingTrackInfoItem, which later swaps dialog 3 for dialog 2.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title shows the track_has_no_title string.
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading;
                View line;
                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout by posting to the scroll
                        // view.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // With no item, the progress dialog is removed on the next handler turn.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream fetches stream info unless its uri matches lastBadHtml; in that
                // case the dialog opens with empty stream info.
                if (item.stream.isLive()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        final ShoutcastInfoTask.Listener listener = new ShoutcastInfoTask.Listener() {

                            @Override
                            public void onShoutcastInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // Shared by the asset and uri fetches: on the handler thread it fills the fields
                // from the metadata, or from the item itself when the metadata is null, then swaps
                // dialog 3 for dialog 2 with the scroll reset.
                final MetadataTask.Listener listener = new MetadataTask.Listener() {

                    @Override
                    public void onMetadataLoaded(final TrackMetadata metadata) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(3);
                                    if (metadata != null) {
                                        trackInfoTitle = metadata.title;
                                        trackInfoAlbum = metadata.album;
                                        trackInfoArtist = metadata.artist;
                                        trackInfoYear = metadata.year;
                                        trackInfoDescription = metadata.description;
                                        trackInfoShoutcast = "";
                                    } else {
                                        applyTrackInfo(item, null);
                                    }
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            });
                        }
                    }
                };
                // Bundled assets are opened from the playlist folder, or from the class's simple
                // name when no playlist is loaded yet.
                if (item.isAsset()) {
                    final AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        final String uri = item.uri;
                        // A dialog restored before an expandable playlist has loaded again looks
                        // in the folder that this screen's playlists are built with.
                        final String dir = playlist != null ? playlist.folder : getClass().getSimpleName();
                        // Example: folder music and uri a.mp3 give music/a.mp3; an empty folder
                        // leaves a.mp3.
                        final String path = dir != null && !"".equals(dir) ? dir + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // A failed open falls back to the item's own fields and shows the dialog
                        // without a fetch.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    removeDialog(3);
                                    applyTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its uri by MetadataTask.
                final MetadataTask task = new MetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                    }

                });
            }
        }
    }

    /**
     * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog; OK and
     * cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }

            }).create();
        } else if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress cancels the fetch and removes dialog 3, so the next
                    // request builds it anew.
                    if (null != trackInfoTask) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }

            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    // endregion

}
