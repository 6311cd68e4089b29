/*
 * Foreground playback service that plays tracks of one shared static Playlist with a single
 * MediaPlayer at a time. Commands arrive as start intents (play, pause, stop, previous, next,
 * start) or as direct calls from bound clients; each track start releases the old player, prepares
 * a new one asynchronously and, on completion, advances the list or stops. Every state change goes
 * through setState, which mirrors it into the list, broadcasts it locally and either shows the
 * notification with transport actions or leaves the foreground. Other threads replace the static
 * list through setPlaylist and its helpers, which carry the current track over to a reloaded copy.
 */
package com.ixlerel.dev499794.app950031;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist that a screen or a PlaylistManager hands to it, with MediaPlayer. Driven by
 * the START, PLAY, PAUSE, STOP, PREV and NEXT intents and by its binder (LocalBinder); it tells the
 * screens its state by local broadcasts and shows a playback notification while it holds a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.ixlerel.dev499794.app950031.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * With ACTION_PLAY, -1 or no extra means resume, or play the list's current track.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * One id, so every state change updates the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** Static, so that a PlaylistManager can hand a loaded list over from its worker thread. */
    private static volatile Playlist playlist;

    /** The player type that the screens set (0); it goes back to them as PLAYER_TYPE. */
    public int playerType;

    /**
     * Set by bound clients through setAutoPlay; read only for ACTION_START while stopped.
     */
    private boolean autoPlay;
    /** PAUSE came while the track prepared: it stays paused once prepared. */
    private boolean pauseWhenPrepared;
    /**
     * Set in onCreate; every broadcast goes through send() and this manager, so it stays inside
     * the app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Null when no track is loaded or preparing; methods that use it check the state first.
     */
    private MediaPlayer player;
    /**
     * Starts Stopped; only setState changes it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Empty until the first track, and kept after a stop, so getTitle still returns the last
     * track's text.
     */
    private String title = "";

    /**
     * Hands a list to the service; the next PLAY, PREV or NEXT plays from it. A new copy of the list
     * it holds (one loaded again) takes over the place and state of the track in play.
     */
    public static void setPlaylist(Playlist list) {
        // Read once, so a concurrent setPlaylist cannot swap the list between the checks.
        final Playlist held = playlist;
        // Only a different, matching list whose index is still unset inherits state: if the held
        // list is on its third track, a reloaded matching list at -1 is moved to that track's
        // index in it and takes the held playback state.
        if (list != null && held != null && list != held && list.matches(held) && list.getCurrentIndex() == -1) {
            list.setCurrentIndex(list.indexOf(held.getCurrentItem()));
            list.playbackState = held.playbackState;
        }
        // Assigned last, through the volatile write, so other threads see the new list only after
        // its index and state are set.
        playlist = list;
    }

    /**
     * A PlaylistManager loaded a list: the service takes it only when it holds none, or a copy of
     * the one it holds. A list that another screen plays is left alone.
     */
    public static void onPlaylistLoaded(Playlist list) {
        final Playlist held = playlist;
        // With nothing held any list is taken; otherwise only one matching the held list, so a
        // list belonging to another screen never displaces what is playing.
        if (held == null || held.matches(list)) setPlaylist(list);
    }

    /**
     * A list was built again from its arrays: the service takes the expanded list in place of its
     * older copy, keeping the track in play.
     */
    public static void markExpanded(Playlist expanded) {
        final Playlist held = playlist;
        // Unlike onPlaylistLoaded, nothing is taken when the service holds no list.
        if (held != null && held.matches(expanded)) setPlaylist(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder built around this service, through which bound clients
        // call its public methods.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches none of the branches below and does nothing.
        final String action = intent != null ? intent.getAction() : null;
        // Read once, so the NEXT and PREV branches use the same list they tested.
        final Playlist list = playlist;
        // Branches are tested in order and at most one runs; PAUSE while stopped or paused, or
        // NEXT and PREV with no list or no track to move to, fall through and are ignored.
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action) && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (ACTION_PAUSE.equals(action) && state == PlaybackState.Preparing) {
            // The player cannot be paused before it is prepared, so the request is remembered and
            // applied in onPrepared.
            pauseWhenPrepared = true;
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && list != null && list.advance(Playlist.AdvanceMode.MANUAL)) {
            playTrack(list, list.getCurrentIndex());
        } else if (ACTION_PREV.equals(action) && list != null && list.previous()) {
            playTrack(list, list.getCurrentIndex());
        } else if (ACTION_START.equals(action) && autoPlay && state == PlaybackState.Stopped) {
            play(-1);
        }
        // Not sticky: once the process is killed, the system does not restart the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the MediaPlayer when the service goes away.
        release();
        super.onDestroy();
    }

    /** Index -1 resumes a paused track, or plays the list's current track (the first if none). */
    private void play(int index) {
        final Playlist list = playlist;
        // Resuming needs a paused player and either index -1 or an active index whose item is the
        // same track as the loaded one; PLAY with the paused track's index resumes, another
        // track's index starts that track afresh.
        if (state == PlaybackState.Paused && (index == -1
                || list != null && list.isActiveItem(index) && AudioItem.sameTrack(currentItem, list.getItem(index)))) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (list == null) {
            sendError(getString(R.string.error_no_playlist));
        } else {
            // With no explicit index, a list whose current index is -1 starts at 0.
            playTrack(list, index != -1 ? index : Math.max(list.getCurrentIndex(), 0));
        }
    }

    private void playTrack(Playlist list, int index) {
        // The old player is released before the index moves, so at most one MediaPlayer exists.
        release();
        // A PAUSE aimed at the previous track must not carry over to the new one.
        pauseWhenPrepared = false;
        list.setCurrentIndex(index);
        currentItem = list.getCurrentItem();
        // An index that yields no item stops playback without an error broadcast.
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // Falls back to the uri when the title is null or empty, so the notification and
        // now-playing text still name the track.
        title = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                final String dir = list.folder;
                // Asset uris are relative to the list's folder: folder "music" and uri "a.mp3"
                // open music/a.mp3, while with no folder the uri is used as is.
                final AssetFileDescriptor fd = getAssets().openFd(dir != null && !"".equals(dir) ? dir + "/" + currentItem.uri : currentItem.uri);
                // Offset and length select the track inside the packaged app file.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Other stream types pass the uri straight to the player, as a file path or a web
                // address.
                player.setDataSource(currentItem.uri);
            }
            // Asynchronous, so streams do not block the main thread; onPrepared or onError
            // follows.
            player.prepareAsync();
        } catch (IOException e) {
            // sendError releases the half-built player and reports Stopped, so neither Preparing
            // nor the track broadcasts go out.
            sendError(getString(R.string.error_playing_track, title));
            return;
        }
        // Preparing is announced before TRACK_CHANGED and the now-playing text, so listeners see
        // the new state first.
        setState(PlaybackState.Preparing);
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, title));
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // The service ends only through stop(), on STOP or at the end of the list; sendError
        // leaves it running.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            // Nulled so a second release does nothing.
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A PAUSE received while preparing leaves the prepared track paused at its start.
        if (!pauseWhenPrepared) mediaPlayer.start();
        setState(pauseWhenPrepared ? PlaybackState.Paused : PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        final Playlist list = playlist;
        // When the list reports no next track, playback stops and the service ends.
        if (list != null && list.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(list, list.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        sendError(getString(R.string.error_playing_track, title));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void sendError(String message) {
        // Shared by prepare, playback and no-playlist failures: the player is freed and the state
        // reset before the message goes out.
        release();
        setState(PlaybackState.Stopped);
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        final Playlist list = playlist;
        // Mirrors the state into the list, so a reloaded copy can take it over in setPlaylist.
        if (list != null) list.playbackState = newState;
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == PlaybackState.Stopped) {
            // true also removes the playback notification.
            stopForeground(true);
        } else {
            showNotification();
        }
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void showNotification() {
        // Channels exist only from API 26; creating an existing channel again is allowed, so this
        // runs on every state change.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Icon and middle action follow the state: PLAY is offered while paused, PAUSE otherwise,
        // including while Preparing.
        final boolean paused = state == PlaybackState.Paused;
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), actionIntent(ACTION_PREV))
                .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                        getString(paused ? R.string.play : R.string.pause),
                        actionIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.next), actionIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), actionIntent(ACTION_STOP))
                .build());
    }

    private PendingIntent actionIntent(String action) {
        // The four intents differ by action, which keeps their PendingIntents apart despite the
        // shared request code 0.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** The now-playing text: the current track's title, or its uri when it has none. */
    public String getTitle() {
        return title;
    }

    /** Whether the START intent also starts playing the current track. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** A prepared track is loaded (playing or paused). */
    public boolean hasTrack() {
        // Preparing does not count, since an unprepared player must not be asked for position or
        // duration.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Milliseconds into the track, -1 when none is loaded. */
    public int getPosition() {
        // Guarded by hasTrack, because in the other states the player is null or not yet prepared.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, -1 when none is loaded. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // The requested position is broadcast at once, before the seek has finished.
            send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes from a server. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    public Playlist.RepeatMode getRepeatMode() {
        final Playlist list = playlist;
        // Without a list, getters return OFF and SEQUENTIAL and setRepeatMode does nothing.
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        final Playlist list = playlist;
        if (list != null) list.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        final Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // Public, so bound clients can build command intents although the action constants are
        // package-private.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
