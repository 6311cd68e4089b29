/*
 * Exercises AudioService alone by calling onStartCommand with play, pause, next, prev and stop
 * intents over a four-track playlist expanded from the 1602300003 resources. Robolectric's fake
 * media player gives every track a fixed length and preparation time, and each step idles the main
 * looper so preparation and track ends happen in virtual time. The states the service broadcasts
 * are collected by Broadcasts, and each take() is expected to hold only those sent since the
 * previous take.
 */
package com.ixlerel.dev499794.app950031;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The pair every freshly started track broadcasts, before any pause or stop.
     */
    private static final List<String> PREPARED_AND_PLAYING = asList("STATE_CHANGED Preparing", "STATE_CHANGED Playing");

    private Playlist playlist;
    private AudioService service;
    private Broadcasts states;

    /** Plays the 1602300003 screen's tracks, expanded as its manager does: welcome, chime_high, chime_low, the stream. */
    @Before
    public void start() {
        // each track lasts a second and takes 10 ms to prepare
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        final Application app = RuntimeEnvironment.getApplication();
        // Only the id of this seed playlist is passed on to the expander.
        final Playlist.Builder seed = new Playlist.Builder(app);
        seed.playlistId = "Audioplayer_1602300003_f848d1c30a/playlist_5";
        final Resources res = app.getResources();
        playlist = new Playlist.PlaylistExpander(seed.build().id, null).expand(
                res.getStringArray(R.array.Audioplayer_1602300003_f848d1c30a_track_files),
                res.getStringArray(R.array.Audioplayer_1602300003_f848d1c30a_track_titles),
                res.getStringArray(R.array.Audioplayer_1602300003_f848d1c30a_track_descriptions),
                res.getStringArray(R.array.Audioplayer_1602300003_f848d1c30a_track_types)).build();
        AudioService.setPlaylist(playlist);
        service = Robolectric.setupService(AudioService.class);
        states = new Broadcasts(app, AudioService.EXTRA_STATE, AudioService.BROADCAST_STATE_CHANGED);
    }

    /**
     * Actions that pick no track pass -1; the 100 ms idle lets a 10 ms preparation finish but
     * stays well short of a 1000 ms track end.
     */
    private void send(String action, int trackIndex) {
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void playPlaysTheChosenTrackAndSaysPlaying() {
        send(service.getPlayAction(), 1);
        assertEquals(PREPARED_AND_PLAYING, states.take());
        assertEquals("chimes/chime_high.wav", service.getCurrentItem().uri);
        assertEquals("chime_high", service.getTitle());
        assertTrue(service.isPlaying());
        assertEquals("chime_high", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pauseResumeNextPrevAndStop() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertEquals(asList("STATE_CHANGED Preparing", "STATE_CHANGED Playing", "STATE_CHANGED Paused"), states.take());
        // Resuming a paused track broadcasts only Playing, with no new preparation.
        send(service.getPlayAction(), 0);
        assertEquals(asList("STATE_CHANGED Playing"), states.take());
        send(service.getNextAction(), -1);
        assertEquals(PREPARED_AND_PLAYING, states.take());
        // Next moved the index from 0 to 1.
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("welcome.wav", service.getCurrentItem().uri);
        send(service.getStopAction(), -1);
        assertEquals(asList("STATE_CHANGED Preparing", "STATE_CHANGED Playing", "STATE_CHANGED Stopped"), states.take());
        assertFalse(service.hasTrack());
    }

    @Test
    public void pauseWhilePreparingKeepsTheTrackPaused() {
        // a stream that takes 2 s to prepare
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 2000));
        // Index 3 is the stream; the pause arrives after only 100 ms of its 2000 ms preparation.
        send(service.getPlayAction(), 3);
        send(service.getPauseAction(), -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Once preparation finishes the track stays paused, so no Playing was broadcast.
        assertEquals(asList("STATE_CHANGED Preparing", "STATE_CHANGED Paused"), states.take());
        send(service.getPlayAction(), -1);
        assertEquals(asList("STATE_CHANGED Playing"), states.take());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anEndedTrackMovesOnByTheRepeatMode() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 1);
        // The track starts at about 10 ms and ends at about 1010 ms, within the 100 ms of send
        // plus this 1000 ms, so it ends once and starts over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(asList("STATE_CHANGED Preparing", "STATE_CHANGED Playing", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), states.take());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, track 1 ending moves on to track 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // On the last track, all-tracks repeat wraps to index 0.
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send(service.getPlayAction(), 3);
        // Discards the Preparing and Playing of this start so only the ending's state is left.
        states.take();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // With repeat off, the last track ending stops playback.
        assertEquals(asList("STATE_CHANGED Stopped"), states.take());
    }
}
