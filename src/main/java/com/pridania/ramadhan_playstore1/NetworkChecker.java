/*
 * Makes a single static check using the application-wide context, so callers pass no context;
 * `AudioPlayerApplication.instance` must therefore be set before the first call.
 */
package com.pridania.ramadhan_playstore1;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks Android's connectivity service whether the device is online.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager)
            AudioPlayerApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline, the same as having no active network.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        // A network that exists but is not yet connected, such as one still connecting, also gives
        // false.
        return network != null && network.isConnected();
    }
}
