package com.pridania.ramadhan_playstore1;

/**
 * Forwards a successful result for the item to the activity's static handler.
 */
final class Audioplayer_1588095165_548caeb9e1$16 implements TrackResolver.PlaybackListener {
    final Audioplayer_1588095165_548caeb9e1 activity;
    final AudioItem item;

    Audioplayer_1588095165_548caeb9e1$16(Audioplayer_1588095165_548caeb9e1 audioplayer, AudioItem audioitem) {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        Audioplayer_1588095165_548caeb9e1.handleTrackResult(activity, item, trackresult);
    }

    @Override
    public final void onFailure(String string, int errorCode) {
        // Only these two codes record the message; any other failure code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.errorMessage = string;
        }
    }

}
