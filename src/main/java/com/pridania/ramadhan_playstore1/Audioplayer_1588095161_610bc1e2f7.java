/*
 * Hands its own playlist name, track arrays and artwork to the shared player screen, and routes
 * loading and the current playlist to its own manager class. Since its runtime class name differs,
 * it also gets separate playlist and cache files.
 */
package com.pridania.ramadhan_playstore1;

import android.content.Intent;

/**
 * The audio player screen of its own playlist, kept by its own PlaylistManager.
 */
public class Audioplayer_1588095161_610bc1e2f7 extends Audioplayer_1588095165_548caeb9e1 {
    public Audioplayer_1588095161_610bc1e2f7() {
        super(R.string.playlist_1161, R.array.files_1161, R.array.titles_1161,
            R.array.descriptions_1161, R.array.track_types_1161, R.drawable.artwork_1161);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1588095161_610bc1e2f7_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getManagerPrefix() {
        return Audioplayer_1588095161_610bc1e2f7_PlaylistManager.getPackagePrefix();
    }

    @Override
    protected Playlist getPlaylist() {
        return Audioplayer_1588095161_610bc1e2f7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setPlaylist(Playlist playlist) {
        Audioplayer_1588095161_610bc1e2f7_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
