package com.pridania.ramadhan_playstore1;

/**
 * Shows the info dialog with only the item's title and URL; every other field is blank.
 */
final class Audioplayer_1588095165_548caeb9e1$18 implements Runnable {
    final Audioplayer_1588095165_548caeb9e1 activity;
    final AudioItem item;

    Audioplayer_1588095165_548caeb9e1$18(Audioplayer_1588095165_548caeb9e1 audioplayer, AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1588095165_548caeb9e1.clearTrackInfoRequest(activity);
        // Here the menu is prepared before applyTrackInfo, the reverse of the metadata callback.
        Audioplayer_1588095165_548caeb9e1.prepareTrackMenu(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audioplayer_1588095165_548caeb9e1.applyTrackInfo(activity);
        activity.trackInfoLoaded = true;
        activity.showDialog(2);
    }

}
