package com.pridania.ramadhan_playstore1;

/**
 * Fills the activity's track info fields for the item and shows the track info dialog.
 */
final class Audioplayer_1588095165_548caeb9e1$17 implements MetadataCallback {
    final Audioplayer_1588095165_548caeb9e1 activity;
    final AudioItem item;

    Audioplayer_1588095165_548caeb9e1$17(Audioplayer_1588095165_548caeb9e1 audioplayer, AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        Audioplayer_1588095165_548caeb9e1.clearTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        if (trackmetadata != null) {
            activity.infoArtist = trackmetadata.artist;
            activity.infoAlbum = trackmetadata.album;
            activity.infoYear = trackmetadata.year;
        }
        else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The comment is always cleared, because metadata never supplies one.
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audioplayer_1588095165_548caeb9e1.applyTrackInfo(activity);
        activity.trackInfoLoaded = true;
        Audioplayer_1588095165_548caeb9e1.prepareTrackMenu(activity);
        activity.showDialog(2);
    }

}
