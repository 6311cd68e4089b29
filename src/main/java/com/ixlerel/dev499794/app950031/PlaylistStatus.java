/*
 * Lists the states of a playlist's load, expand and save steps; since the names are stored and
 * parsed with valueOf(), renaming or removing one breaks stored values.
 */
package com.ixlerel.dev499794.app950031;

/**
 * Where a PlaylistManager's last LOAD, EXPAND or SAVE stands. The name is kept in the manager's
 * preferences and sent with its broadcasts, and read back with valueOf().
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
