/*
 * Describes a track by uri, display texts and stream type, and decides when two items refer to the
 * same track. Two items match when both have a non-null, equal uri and the same stream type; texts
 * do not count. Parcelling writes all seven values as one string array in a fixed order that
 * createFromParcel reads back by index.
 */
package com.ixlerel.dev499794.app950031;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: its uri (an asset name within the playlist's folder, a file path or a
 * web address) and its texts. Parcelable, so that a screen can keep it and hand it to a service.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry in a screen's track_types array. */
    public enum StreamType {
        ASSET, FOLDER, LOCAL, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        static StreamType of(String type) {
            // Trims and upper-cases with the US locale, so " live " becomes LIVE whatever the
            // device language; an unknown name throws IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String uri;
    public String description;
    public String album;
    public String artist;
    public String year;
    public StreamType stream;

    public AudioItem(String title, String uri, String description, StreamType stream) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.stream = stream;
    }

    /** An item with no uri, which is the same track as none. */
    public static AudioItem empty() {
        // A null uri makes isSameTrack false for every pair, even with the item itself.
        return new AudioItem(null, null, null, StreamType.ASSET);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // False when a is null; a non-null a against a null b is false too.
        return a != null && a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        // Equal uris with different stream types, such as ASSET and LOCAL, count as different
        // tracks.
        return other != null && uri != null && uri.equals(other.uri) && stream == other.stream;
    }

    public boolean isAsset() {
        return stream == StreamType.ASSET;
    }

    /** A track or a stream on a server. */
    public boolean isRemote() {
        return stream == StreamType.REMOTE || stream == StreamType.LIVE;
    }

    /** True when the uri is a web address, which a shared now-playing text then names. */
    public boolean hasNowPlayingText() {
        return uri != null && uri.matches("(?i)https?://.*");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order is title, uri, description, album, artist, year, stream name; createFromParcel
        // relies on these indexes, and stream must not be null here.
        out.writeStringArray(new String[]{title, uri, description, album, artist, year, stream.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {
            final String[] values = in.createStringArray();
            // Index 6 is the stream name written by writeToParcel; album, artist and year follow
            // at 3 to 5.
            final AudioItem item = new AudioItem(values[0], values[1], values[2], StreamType.valueOf(values[6]));
            item.album = values[3];
            item.artist = values[4];
            item.year = values[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
