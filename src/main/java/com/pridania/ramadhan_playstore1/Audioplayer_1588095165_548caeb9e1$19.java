package com.pridania.ramadhan_playstore1;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be obtained.
 */
final class Audioplayer_1588095165_548caeb9e1$19 implements Runnable {
    final Audioplayer_1588095165_548caeb9e1 activity;

    Audioplayer_1588095165_548caeb9e1$19(Audioplayer_1588095165_548caeb9e1 audioplayer) {
        activity = audioplayer;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

}
