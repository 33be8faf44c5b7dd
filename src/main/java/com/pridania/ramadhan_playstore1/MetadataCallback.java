/*
 * Single-method callback that `TrackResolver.readMetadata` calls after the tags have been read
 * without error.
 */
package com.pridania.ramadhan_playstore1;

/**
 * Gets a track's metadata on the main thread; null when the track holds none.
 */
public interface MetadataCallback {
    void onMetadata(TrackMetadata trackmetadata);
}
