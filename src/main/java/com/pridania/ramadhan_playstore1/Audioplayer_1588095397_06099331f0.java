package com.pridania.ramadhan_playstore1;

import android.content.Intent;

/**
 * The audio player screen of its own playlist, kept by its own PlaylistManager.
 */
public class Audioplayer_1588095397_06099331f0 extends Audioplayer_1588095165_548caeb9e1 {
    public Audioplayer_1588095397_06099331f0() {
        super(R.string.playlist_1397, R.array.files_1397, R.array.titles_1397,
            R.array.descriptions_1397, R.array.track_types_1397, R.drawable.artwork_1397);
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1588095397_06099331f0_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getManagerPrefix() {
        return Audioplayer_1588095397_06099331f0_PlaylistManager.getPackagePrefix();
    }

    @Override
    protected Playlist getPlaylist() {
        return Audioplayer_1588095397_06099331f0_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setPlaylist(Playlist playlist) {
        Audioplayer_1588095397_06099331f0_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected TrackResolver.PlaybackListener createPlaybackListener(AudioItem item) {
        return new Audioplayer_1588095397_06099331f0$16(this, item);
    }

    @Override
    protected MetadataCallback createMetadataCallback(AudioItem item) {
        return new Audioplayer_1588095397_06099331f0$17(this, item);
    }

    @Override
    protected Runnable createNoMetadataTask(AudioItem item) {
        return new Audioplayer_1588095397_06099331f0$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailureTask() {
        return new Audioplayer_1588095397_06099331f0$19(this);
    }
}
