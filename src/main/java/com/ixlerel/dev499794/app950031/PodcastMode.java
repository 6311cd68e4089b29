/*
 * Two podcast play modes, stored by name() in PodcastPreferences.
 */
package com.ixlerel.dev499794.app950031;

/**
 * How podcast episodes are played: streamed, or downloaded first.
 */
public enum PodcastMode {
    STREAM,
    DOWNLOAD
}
