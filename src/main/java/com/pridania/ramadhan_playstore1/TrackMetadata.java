/*
 * Immutable value holding four tags. `TrackResolver` builds one only when at least one tag is
 * present, and passes null instead when all four are missing.
 */
package com.pridania.ramadhan_playstore1;

/**
 * The tags read from a track's file or stream; a tag the track lacks is null.
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    public TrackMetadata(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
