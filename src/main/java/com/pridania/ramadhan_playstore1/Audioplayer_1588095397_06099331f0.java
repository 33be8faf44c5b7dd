/*
 * Ties one player screen to the `_1397` playlist resources and to the static methods of
 * `Audioplayer_1588095397_06099331f0_PlaylistManager`, and builds the callbacks the base class
 * uses when a track is resolved or its tags are read. Getting and setting the playlist both go
 * through static manager calls, so the playlist is not tied to any one instance of this screen.
 * Each callback keeps this activity and, where needed, the `AudioItem` it was made for. The
 * metadata callback and the no-metadata task both remove the loading dialog, call
 * `clearTrackInfoRequest`, fill the info fields, set `trackInfoLoaded` and show the track info
 * dialog. The failure task only removes the loading dialog and shows a toast.
 */
package com.pridania.ramadhan_playstore1;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio player screen of its own playlist, kept by its own PlaylistManager.
 */
public class Audioplayer_1588095397_06099331f0 extends Audioplayer_1588095165_548caeb9e1 {
    public Audioplayer_1588095397_06099331f0() {
        // All six ids come from the `_1397` resource set, so a screen for another playlist has to
        // swap every one of them together, or its files would be paired with another playlist's
        // titles or artwork.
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
        // A static call, so the result does not depend on which instance of this screen asks.
        return Audioplayer_1588095397_06099331f0_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setPlaylist(Playlist playlist) {
        Audioplayer_1588095397_06099331f0_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected TrackResolver.PlaybackListener createPlaybackListener(AudioItem item) {
        // Each request gets a new listener bound to both this activity and the item, so a late
        // result is still matched to the track it was asked for.
        return new TrackPlaybackListener(this, item);
    }

    @Override
    protected MetadataCallback createMetadataCallback(AudioItem item) {
        return new TrackMetadataCallback(this, item);
    }

    @Override
    protected Runnable createNoMetadataTask(AudioItem item) {
        return new NoMetadataTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoFailureTask() {
        return new TrackInfoFailureTask(this);
    }

    /**
     * Hands a resolved source to the activity's static `handleTrackResult`, and keeps the message
     * only for the two resolve errors that `TrackResolver` reports.
     */
    static final class TrackPlaybackListener
      implements TrackResolver.PlaybackListener
    {

        TrackPlaybackListener(Audioplayer_1588095397_06099331f0 activity, AudioItem audioitem)
        {
            super();
            outer = activity;
            item = audioitem;
        }

        @Override
        public final void onResult(TrackResult trackresult)
        {
            Audioplayer_1588095397_06099331f0.handleTrackResult(outer, item, trackresult);
        }

        @Override
        public final void onFailure(String message, int errorCode)
        {
            // Only ERROR_UNSUPPORTED_URL and ERROR_NO_URL store the message in errorMessage; other
            // codes leave it unchanged.
            if(errorCode == TrackResolver.ERROR_UNSUPPORTED_URL || errorCode == TrackResolver.ERROR_NO_URL)
                outer.errorMessage = message;
        }

        final AudioItem item;
        final Audioplayer_1588095397_06099331f0 outer;
    }

    /**
     * `MetadataCallback` is called on the main thread, so this class can change dialogs and
     * activity fields directly.
     */
    static final class TrackMetadataCallback
      implements MetadataCallback
    {

        TrackMetadataCallback(Audioplayer_1588095397_06099331f0 activity, AudioItem audioitem)
        {
            super();
            outer = activity;
            item = audioitem;
        }

        @Override
        public final void onMetadata(TrackMetadata trackmetadata)
        {
            outer.removeDialog(DIALOG_LOADING_TRACK_INFO);
            Audioplayer_1588095397_06099331f0.clearTrackInfoRequest(outer);
            outer.infoTitle = item.title;
            // Null metadata leaves artist, album and genre empty, never null.
            if(trackmetadata != null)
            {
                outer.infoArtist = trackmetadata.artist;
                outer.infoAlbum = trackmetadata.album;
                outer.infoGenre = trackmetadata.genre;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // `TrackMetadata` has no comment tag, so this field is blank for every track; the year
            // tag is not copied into any field here.
            outer.infoComment = "";
            outer.infoUrl = item.url;
            Audioplayer_1588095397_06099331f0.applyTrackInfo(outer);
            // All info fields and trackInfoLoaded are set before the track info dialog is shown, so it
            // opens only after this track's info is in place.
            outer.trackInfoLoaded = true;
            Audioplayer_1588095397_06099331f0.prepareTrackMenu(outer);
            outer.showDialog(DIALOG_TRACK_INFO);
        }

        final AudioItem item;
        final Audioplayer_1588095397_06099331f0 outer;
    }

    /**
     * Leaves the activity in the same end state as `TrackMetadataCallback` given null metadata,
     * except that `prepareTrackMenu` runs before the info fields are filled rather than after.
     */
    static final class NoMetadataTask
      implements Runnable
    {

        NoMetadataTask(Audioplayer_1588095397_06099331f0 activity, AudioItem audioitem)
        {
            super();
            outer = activity;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(DIALOG_LOADING_TRACK_INFO);
            Audioplayer_1588095397_06099331f0.clearTrackInfoRequest(outer);
            Audioplayer_1588095397_06099331f0.prepareTrackMenu(outer);
            // Used when there is no metadata: title and URL come from the item, and the other
            // fields are left empty.
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoUrl = item.url;
            Audioplayer_1588095397_06099331f0.applyTrackInfo(outer);
            outer.trackInfoLoaded = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }

        final AudioItem item;
        final Audioplayer_1588095397_06099331f0 outer;
    }

    /**
     * Changes none of the info fields and leaves `trackInfoLoaded` as it was, so the info from any
     * earlier track stays in place.
     */
    static final class TrackInfoFailureTask
      implements Runnable
    {

        TrackInfoFailureTask(Audioplayer_1588095397_06099331f0 activity)
        {
            super();
            outer = activity;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(DIALOG_LOADING_TRACK_INFO);
            // The loading dialog is removed before this toast is shown.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1588095397_06099331f0 outer;
    }
}
