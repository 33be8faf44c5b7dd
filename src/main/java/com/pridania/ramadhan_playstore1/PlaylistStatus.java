/*
 * The constants form groups for loading, expanding and saving; each group has an in-progress state
 * and its outcomes, and `UNKNOWN` stands before any step has run.
 */
package com.pridania.ramadhan_playstore1;

/**
 * What a PlaylistManager is doing or last did. The managers store the name in preferences, so
 * renaming a constant breaks values already stored.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
