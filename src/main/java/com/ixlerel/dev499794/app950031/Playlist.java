/*
 * Holds the ordered AudioItems of one list and a current index. advance() and previous() both go
 * through move(), which walks item order or, in SHUFFLE mode, the order array made by shuffle().
 * Builder collects one item per entry of a screen's four parallel string arrays. PlaylistExpander
 * does the same but lists each folder entry's asset folder, reaching the assets through the static
 * appContext that the last Builder stored, so a Builder must have been made before any expansion
 * runs. PlaylistLoader writes id, title, ownerName and items to a private JSON file and reads them
 * back through a Builder.
 */
package com.ixlerel.dev499794.app950031;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with the current track and the repeat and shuffle modes. Built
 * from the screen's four track arrays (Builder, PlaylistExpander), or read back from the JSON file
 * that PlaylistLoader saves in the app's files folder.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /** How the list came to be: AUTOMATIC means from the screen's own track arrays. */
    public enum PlaylistSource {AUTOMATIC}

    /** Why the current track moves on: the user asked (MANUAL) or the track ended (AUTOMATIC). */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    /**
     * Matches a case-insensitive audio extension with at least one character before the dot.
     * Song.MP3 matches, while notes.txt and a bare .mp3 do not.
     */
    private static final String AUDIO_FILE = "(?i).+\\.(wav|mp3|ogg|m4a|aac|flac|opus)";

    /** The expander is handed no context: it lists assets through the last builder's one. */
    private static Context appContext;

    public String id;
    public String title;
    /** Class name of the screen that owns the list. */
    public String ownerName;
    /** Asset folder of the tracks: the simple name of the owner class. */
    public String folder;
    /** The track arrays the list was built from; an expansion keeps those of its source. */
    public String[] files, descriptions, titles, types;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Kept up to date by the AudioService that plays this list. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; move() then starts at the first position in play order.
     */
    private int currentIndex = -1;
    /** Play order in SHUFFLE mode, made by shuffle(). */
    private int[] order;

    private Playlist(String id, String title, String ownerName, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.ownerName = ownerName;
        // Keeps the part after the last dot, e.g. a.b.FooActivity gives FooActivity. A name
        // without dots is kept whole.
        this.folder = ownerName != null ? ownerName.substring(ownerName.lastIndexOf('.') + 1) : null;
        this.items = items;
    }

    /** True when a screen's arrays hold a folder entry, which only an expansion turns into tracks. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.StreamType.of(type) == AudioItem.StreamType.FOLDER) {
                return true;
            }
        }
        return false;
    }

    /** Playlists share no state that could need checking, so there is nothing to do here. */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isActiveItem(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, so a null argument finds nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** Same playlist: the same id. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Same instance. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /** Same shuffled play order. */
    public boolean isSameAs(Playlist other) {
        // Two lists that were never shuffled both have a null order and count as the same.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        final List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // The current track is left out, then put first so play continues from it. For
            // example, with 4 items and current 2, [0,1,3] is shuffled and 2 put in front, giving
            // e.g. [2,3,0,1]. Without a valid current track the whole order is random.
            if (i != currentIndex) rest.add(i);
        }
        Collections.shuffle(rest);
        if (isValidIndex(currentIndex)) rest.add(0, currentIndex);
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) order[i] = rest.get(i);
    }

    /**
     * Moves to the next track in play order; false when there is none (the end, with repeat off).
     * A track that ends (AUTOMATIC) under ONE_TRACK is played again.
     */
    public boolean advance(AdvanceMode mode) {
        // Leaving currentIndex unchanged tells the caller to play the same track again. A MANUAL
        // advance moves on even under ONE_TRACK.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    /** Moves to the previous track in play order; false at the start with repeat off. */
    public boolean previous() {
        return move(-1);
    }

    private boolean move(int step) {
        final int count = items.size();
        if (count == 0) return false;
        // The order is remade when SHUFFLE is on and the order is missing or was made for a
        // different item count.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != count)) shuffle();
        final int[] sequence = shuffleMode == ShuffleMode.SHUFFLE ? order : null;
        int position = -1;
        // Finds where the current track sits in play order. With no valid current track the loop
        // does not run and position stays -1.
        for (int i = 0; i < count && isValidIndex(currentIndex); i++) {
            if ((sequence != null ? sequence[i] : i) == currentIndex) position = i;
        }
        // With no current track, either direction starts at the first position in play order.
        if (position == -1) {
            position = 0;
        } else {
            position += step;
            if (position < 0 || position >= count) {
                if (repeatMode == RepeatMode.OFF) return false;
                // Wraps under either repeat mode. With 5 items, position 4 plus 1 gives (5+5)%5 =
                // 0, and position 0 minus 1 gives (-1+5)%5 = 4.
                position = (position + count) % count;
            }
        }
        // Turns the play-order position back into an item index, directly in sequential mode and
        // through order in shuffle mode.
        currentIndex = sequence != null ? sequence[position] : position;
        return true;
    }

    /** Makes a playlist with a screen's id and modes, from its track arrays or from a file. */
    public static class Builder {

        public String playlistId;
        public String title;
        public String ownerName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private String[] files, descriptions, titles, types;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            // Each new builder overwrites the static context that PlaylistExpander uses.
            appContext = context.getApplicationContext();
        }

        /** Adds one track per entry of the four parallel arrays; a folder entry stays one item. */
        public Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            final Resources resources = context.getResources();
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                // The arrays are read in parallel up to the length of files, so any shorter array
                // throws ArrayIndexOutOfBoundsException.
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.StreamType.of(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // The item list is copied, so adding to the builder later does not change a built
            // list. The four arrays are shared, not copied.
            final Playlist playlist = new Playlist(playlistId, title, ownerName, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.files = files;
            playlist.descriptions = descriptions;
            playlist.titles = titles;
            playlist.types = types;
            return playlist;
        }
    }

    /**
     * Builds a playlist again from a screen's four arrays, replacing each folder entry by the audio
     * files of that asset folder, sorted by name. cancel() may come from another thread.
     */
    public static class PlaylistExpander {

        public String[] files, descriptions, titles, types;
        private final String id;
        private final String title;
        /**
         * Lifecycle flags, each volatile so other threads see changes: pending until expand()
         * starts, running while it runs, and cancelled once cancel() is called.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            pending = false;
            final Builder builder = new Builder(appContext);
            builder.playlistId = id;
            builder.title = title;
            // The ids are "<owner class>/playlist_N", and the owner names the asset folder.
            builder.ownerName = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : null;
            builder.files = this.files;
            builder.descriptions = this.descriptions;
            builder.titles = this.titles;
            builder.types = this.types;
            try {
                // cancel() is checked before each entry, and a cancelled expansion returns the
                // builder with the items added so far.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    final AudioItem.StreamType type = AudioItem.StreamType.of(types[i]);
                    if (type != AudioItem.StreamType.FOLDER) {
                        builder.items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                        continue;
                    }
                    // A folder entry lists the assets at owner/file. The names are sorted as
                    // strings, so 10.mp3 comes before 2.mp3.
                    final String[] names = appContext.getAssets().list(builder.ownerName + "/" + files[i]);
                    Arrays.sort(names);
                    for (String name : names) {
                        // Names without an audio extension, such as subfolders or images, are
                        // skipped.
                        if (name.matches(AUDIO_FILE)) {
                            // The title is the name without its extension, e.g. Intro.mp3 gives
                            // Intro. The uri is relative to the owner folder.
                            builder.items.add(new AudioItem(name.substring(0, name.lastIndexOf('.')),
                                    files[i] + "/" + name, descriptions[i], AudioItem.StreamType.ASSET));
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Cleared on every path, so isRunning() goes false even after a failure.
                running = false;
            }
            return builder;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made, but not expanding yet. */
        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder, or loads one: load() reads the
     * file and its timestamp, read() makes the playlist of it.
     */
    public static class PlaylistLoader {

        public enum AbortMode {NONE, CANCEL}

        /** Set to CANCEL from another thread to call a load off. */
        public volatile AbortMode abortMode = AbortMode.NONE;
        /** When the loaded file was last written, in ms since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean stopped;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            try (InputStream in = context.openFileInput(filename)) {
                // The file's modification time, read once the file has opened.
                timestamp = context.getFileStreamPath(filename).lastModified();
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // The abort flag is checked once, after the whole file has been read. When it is
                // set, json keeps its previous value.
                stopped = abortMode == AbortMode.CANCEL;
                // The bytes are decoded as UTF-8 only after all reads, so multi-byte characters
                // that span two buffers stay intact.
                if (!stopped) json = new JSONObject(bytes.toString("UTF-8"));
            } catch (JSONException e) {
                // Wrapped so callers handle one exception type for both I/O and parse errors.
                throw new IOException(e);
            } finally {
                loading = false;
            }
        }

        /**
         * Needs a load() that parsed the file; each call builds a new playlist from the same JSON.
         */
        public Playlist read(Context context) throws IOException {
            try {
                final Builder builder = new Builder(context);
                // optString with a null default gives null for a missing key.
                builder.playlistId = json.optString("id", null);
                builder.title = json.optString("title", null);
                builder.ownerName = json.optString("ownerName", null);
                // items is required, and each track needs a stream. A name that is not a
                // StreamType constant throws IllegalArgumentException from valueOf.
                final JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    builder.items.add(new AudioItem(track.optString("title", null), track.optString("uri", null),
                            track.optString("description", null), AudioItem.StreamType.valueOf(track.getString("stream"))));
                }
                // Modes and track arrays are not stored, so a list read back has SEQUENTIAL, OFF
                // and null arrays.
                return builder.build();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            saving = true;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONArray tracks = new JSONArray();
                // Needs the loader to have been made with a playlist.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("stream", item.stream.name()));
                }
                // The whole list is written as one JSON object in UTF-8, in the layout that read()
                // expects.
                out.write(new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("ownerName", playlist.ownerName).put("items", tracks).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        /** The load was called off (abortMode CANCEL) before it had read the whole file. */
        public boolean isStopped() {
            return stopped;
        }

        public boolean isCancelled() {
            return abortMode == AbortMode.CANCEL;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}
