/*
 * Wraps one immutable path string, fixed at construction and read through the public field.
 */
package com.pridania.ramadhan_playstore1;

/**
 * What the player opens for a resolved track: a cached file's path or the track's URL.
 */
public class TrackResult {
    public final String path;

    public TrackResult(String path) {
        this.path = path;
    }
}
