/*
 * Holds one parsed Shoutcast status reading in plain mutable fields that ShoutcastInfoTask.parse
 * fills; a single shared empty instance stands for any failed lookup.
 */
package com.ixlerel.dev499794.app950031;

/**
 * The status of a Shoutcast stream server, as its status page (7.html) gives it: whether the
 * stream is on air, its listeners, its bitrate and the song playing.
 */
final class ShoutcastInfo {

    /**
     * Returned for every failed lookup, so its fields must not be changed; callers can compare
     * against empty() by reference.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Not 0 while the stream is on air. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    /** In kbit/s. */
    int bitrate;
    String songTitle = "";

    /** The info of a stream that could not be asked. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song playing, or "" when none is given. */
    String getDescription() {
        return songTitle;
    }
}
