/*
 * Drives each of the four playlist manager services through their intents and checks the
 * broadcasts they send and the playlist AudioService ends up holding. run builds a fresh manager,
 * registers a Broadcasts recorder under that manager's own prefix, and rewrites each short action
 * into that prefix. It then calls onHandleIntent by reflection on the test thread, except for
 * CANCEL, which goes through onStartCommand. Playlists pass through a private file written and
 * read with PlaylistLoader, and AudioService's static playlist carries a list from a manager to
 * the service, so tests clear or set it before a run.
 */
package com.ixlerel.dev499794.app950031;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

/** Each case runs through all four managers, which call the same classes under their own code. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final List<Class<? extends IntentService>> MANAGERS = asList(
            Audioplayer_1602201550_41feee5a88_PlaylistManager.class, Audioplayer_1602240672_8afa31d215_PlaylistManager.class,
            Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.class, Audioplayer_1602300003_f848d1c30a_PlaylistManager.class);
    /**
     * Every extra key starts with this prefix; STATUS is the extra the recorder appends, as in
     * PLAYLIST_NOT_LOADED STALE.
     */
    private static final String EXTRA = "com.ixlerel.dev499794.app950031.PlaylistManager.extra.";
    private static final String FILE = "playlist.json";
    /**
     * Saved with the list and checked after a load to show the service received this very list.
     */
    private static final String ID = "Audioplayer_1602300003_f848d1c30a/playlist_5";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Saves the 1602300003 screen's three entries, as built from its arrays, under FILE. */
    private Playlist saveScreenPlaylist() throws IOException {
        // Builds from four parallel arrays of files, titles, descriptions and types.
        final Playlist.Builder builder = new Playlist.Builder(app).withResources(app,
                R.array.Audioplayer_1602300003_f848d1c30a_track_files, R.array.Audioplayer_1602300003_f848d1c30a_track_titles,
                R.array.Audioplayer_1602300003_f848d1c30a_track_descriptions, R.array.Audioplayer_1602300003_f848d1c30a_track_types);
        builder.playlistId = ID;
        final Playlist playlist = builder.build();
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
        return playlist;
    }

    /** Hands intents to a new manager as its worker thread does and returns what it broadcast. */
    private List<String> run(Class<? extends IntentService> manager, Intent... intents) throws Exception {
        final IntentService service = Robolectric.setupService(manager);
        // For Audioplayer_1602300003_f848d1c30a_PlaylistManager the prefix is the package, a dot
        // and Audioplayer_1602300003_f848d1c30a.PlaylistManager. with a trailing dot; actions and
        // broadcasts are named under it.
        final String prefix = "com.ixlerel.dev499794.app950031." + manager.getSimpleName().replace("_PlaylistManager", ".PlaylistManager.");
        // Registered before any intent is handled, so no broadcast of this run is missed.
        final Broadcasts broadcasts = new Broadcasts(app, EXTRA + "STATUS", prefix + "broadcast.PLAYLIST_LOADED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // onHandleIntent is protected, so reflection with setAccessible is needed to call it on
        // this thread.
        final Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent intent : intents) {
            intent.setAction(prefix + "action." + intent.getAction());
            // CANCEL goes through onStartCommand rather than onHandleIntent; a LOAD handled after
            // it reports ERROR CANCELLED_LOADING.
            if (intent.getAction().endsWith("CANCEL")) {
                service.onStartCommand(intent, 0, 1);
            } else {
                handle.invoke(service, intent);
            }
        }
        return broadcasts.take();
    }

    private static Intent intent(String action, String file) {
        return new Intent(action).putExtra(EXTRA + "FILENAME", file);
    }

    private static Playlist servicePlaylist() {
        // A fresh AudioService reports the static playlist, which shows what a manager handed
        // over.
        return Robolectric.setupService(AudioService.class).getPlaylist();
    }

    @Test
    public void loadOfASavedFileHandsTheListToTheService() throws Exception {
        saveScreenPlaylist();
        for (Class<? extends IntentService> manager : MANAGERS) {
            // Cleared for each manager, so a pass cannot rely on the list the previous manager
            // handed over.
            AudioService.setPlaylist(null);
            assertEquals(manager.getSimpleName(), singletonList("PLAYLIST_LOADED"), run(manager, intent("LOAD", FILE)));
            assertEquals(ID, servicePlaylist().id);
            assertEquals(3, servicePlaylist().size());
        }
    }

    @Test
    public void loadOfAMissingOrStaleFileLoadsNothing() throws Exception {
        saveScreenPlaylist();
        // two days old, past the one-day default
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        for (Class<? extends IntentService> manager : MANAGERS) {
            assertEquals(manager.getSimpleName(), asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE"),
                    run(manager, intent("LOAD", "missing.json"), intent("LOAD", FILE)));
        }
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() throws Exception {
        for (Class<? extends IntentService> manager : MANAGERS) {
            // Saved again each pass, because the expand below overwrites FILE with four entries.
            saveScreenPlaylist();
            final Intent expand = intent("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1602300003_f848d1c30a_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1602300003_f848d1c30a_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602300003_f848d1c30a_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1602300003_f848d1c30a_track_types);
            assertEquals(manager.getSimpleName(), asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                    run(manager, intent("LOAD", FILE), expand));
            // the service, which took the loaded list, plays from the expanded one
            assertEquals(4, servicePlaylist().size());
            final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, FILE);
            final Playlist saved = loader.read(app);
            // The fourth uri is the stream entry from the track_files array.
            assertEquals(asList("welcome.wav", "chimes/chime_high.wav", "chimes/chime_low.wav", "http://localhost:8000/"),
                    asList(saved.getUri(0), saved.getUri(1), saved.getUri(2), saved.getUri(3)));
            assertEquals("chime_low", saved.getItem(2).title);
        }
    }

    @Test
    public void saveWritesTheCurrentList() throws Exception {
        saveScreenPlaylist();
        for (Class<? extends IntentService> manager : MANAGERS) {
            // Deleted first, so reading it back proves this manager wrote it.
            app.deleteFile("copy.json");
            assertEquals(manager.getSimpleName(), asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"),
                    run(manager, intent("LOAD", FILE), intent("SAVE", "copy.json")));
            final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "copy.json");
            assertEquals(3, loader.read(app).size());
        }
    }

    @Test
    public void cancelCallsOffTheLoad() throws Exception {
        saveScreenPlaylist();
        for (Class<? extends IntentService> manager : MANAGERS) {
            assertEquals(manager.getSimpleName(), singletonList("ERROR CANCELLED_LOADING"),
                    run(manager, new Intent("CANCEL"), intent("LOAD", FILE)));
        }
    }

    @Test
    public void loadLeavesAnotherScreensListInPlay() throws Exception {
        saveScreenPlaylist();
        // Tracks of 1000 ms, so the 1100 ms idle below passes the end of track 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        final Resources res = app.getResources();
        // the 1602299990 screen's list, expanded: intro, scale_a, scale_b, the stream
        final Playlist music = new Playlist.PlaylistExpander("Audioplayer_1602299990_d5ec3bfa26/playlist_4", null).expand(
                res.getStringArray(R.array.Audioplayer_1602299990_d5ec3bfa26_track_files),
                res.getStringArray(R.array.Audioplayer_1602299990_d5ec3bfa26_track_titles),
                res.getStringArray(R.array.Audioplayer_1602299990_d5ec3bfa26_track_descriptions),
                res.getStringArray(R.array.Audioplayer_1602299990_d5ec3bfa26_track_types)).build();
        AudioService.setPlaylist(music);
        final AudioService service = Robolectric.setupService(AudioService.class);
        // Starts playing index 0 of the other screen's list.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        for (Class<? extends IntentService> manager : MANAGERS) {
            run(manager, intent("LOAD", FILE));
            // Loading a list with another id never replaces the one in play.
            assertSame(manager.getSimpleName(), music, service.getPlaylist());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // Track 0 has ended within 1100 ms and the service has moved on to index 1.
        assertEquals("scales/scale_a.wav", service.getCurrentItem().uri);

        // a copy of the list in play still takes over, keeping the track in play
        new Playlist.PlaylistLoader(music).save(app, "music.json");
        run(MANAGERS.get(3), intent("LOAD", "music.json"));
        // A saved copy of the playing list replaces it, and the index stays at 1, the track in
        // play.
        assertNotSame(music, service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
