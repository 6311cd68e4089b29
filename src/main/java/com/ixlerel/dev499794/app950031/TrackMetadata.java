/*
 * Plain holder for a file's title, album, artist, year and description tags.
 */
package com.ixlerel.dev499794.app950031;

/**
 * The tags of an audio file.
 */
final class TrackMetadata {

    String title;
    String album;
    String artist;
    String year;
    String description;
}
