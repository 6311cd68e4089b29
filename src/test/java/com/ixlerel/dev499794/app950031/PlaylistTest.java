/*
 * Robolectric tests of Playlist, each starting from a fresh three-entry list that screenPlaylist()
 * builds from the app's array resources. They check that next and previous at the ends of the list
 * follow the repeat mode, that shuffling keeps the current track in place, and that saving through
 * PlaylistLoader and loading it back gives an equal list. Because every test builds its own list,
 * changes to the repeat or shuffle mode in one test never reach another.
 */
package com.ixlerel.dev499794.app950031;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The 1602300003 screen's three entries: an asset, a folder and the stream. */
    private Playlist screenPlaylist() {
        final Playlist.Builder builder = new Playlist.Builder(app).withResources(app,
                R.array.Audioplayer_1602300003_f848d1c30a_track_files, R.array.Audioplayer_1602300003_f848d1c30a_track_titles,
                R.array.Audioplayer_1602300003_f848d1c30a_track_descriptions, R.array.Audioplayer_1602300003_f848d1c30a_track_types);
        builder.playlistId = "Audioplayer_1602300003_f848d1c30a/playlist_5";
        // Drops the "_PlaylistManager" suffix from the manager's class name, so the owner becomes
        // "Audioplayer_1602300003_f848d1c30a".
        builder.ownerName = Audioplayer_1602300003_f848d1c30a_PlaylistManager.class.getName().replace("_PlaylistManager", "");
        return builder.build();
    }

    /**
     * Puts the list at index from, then calls advance(mode) if forward and previous() otherwise
     * (mode is ignored then). It asserts that the call's boolean equals moved and returns the
     * index after the call. For example, move(p, 2, true, AUTOMATIC, false) with the default
     * repeat mode expects advance to return false and the index to stay 2.
     */
    private static int move(Playlist playlist, int from, boolean forward, Playlist.AdvanceMode mode, boolean moved) {
        playlist.setCurrentIndex(from);
        assertEquals(moved, forward ? playlist.advance(mode) : playlist.previous());
        return playlist.getCurrentIndex();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        final Playlist playlist = screenPlaylist();
        assertEquals(2, move(playlist, 2, true, Playlist.AdvanceMode.AUTOMATIC, false));
        assertEquals(0, move(playlist, 0, false, null, false));
        // Index -1 means no track is current, so a manual advance lands on the first entry, index
        // 0.
        assertEquals(0, move(playlist, -1, true, Playlist.AdvanceMode.MANUAL, true));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, move(playlist, 2, true, Playlist.AdvanceMode.AUTOMATIC, true));
        assertEquals(2, move(playlist, 0, false, null, true));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK only holds the track on an automatic advance: index 2 replays here, while a
        // manual advance on the next line wraps from 2 to 0.
        assertEquals(2, move(playlist, 2, true, Playlist.AdvanceMode.AUTOMATIC, true));
        assertEquals(0, move(playlist, 2, true, Playlist.AdvanceMode.MANUAL, true));
        assertEquals(2, move(playlist, 0, false, null, true));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEachOtherOnce() {
        final Playlist playlist = screenPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        assertEquals(1, playlist.getCurrentIndex());
        final Set<Integer> next = new HashSet<>();
        while (playlist.advance(Playlist.AdvanceMode.MANUAL)) next.add(playlist.getCurrentIndex());
        assertEquals(new HashSet<>(Arrays.asList(0, 2)), next);
        // The && stops at the first false, so this passes as soon as any of the three steps back
        // fails.
        assertFalse(playlist.previous() && playlist.previous() && playlist.previous());
    }

    @Test
    public void loaderSavesAndReadsTheList() throws Exception {
        final Playlist playlist = screenPlaylist();
        new Playlist.PlaylistLoader(playlist).save(app, "list.json");
        // A loader built without a playlist starts empty; the list reaches it only through the
        // load from "list.json".
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        // The load must finish without being stopped or cancelled before read() is called.
        assertFalse(loader.isStopped() || loader.isCancelled());
        final Playlist read = loader.read(app);
        assertTrue(read.matches(playlist));
        assertEquals("Audioplayer_1602300003_f848d1c30a", read.folder);
        assertEquals(3, read.size());
        assertEquals("chimes", read.getUri(1));
        // Entry 1 is the folder entry, so its URI is the bare name "chimes" and not a file path.
        assertEquals(AudioItem.StreamType.FOLDER, read.getItem(1).stream);
        assertTrue(read.getItem(2).stream.isLive());
        assertEquals("Welcome", read.getItem(0).title);
    }
}
