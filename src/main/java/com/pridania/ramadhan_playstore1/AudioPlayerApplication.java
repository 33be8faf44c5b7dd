/*
 * Keeps the single Application object in a static field from onCreate on, so code without a
 * Context can reach it.
 */
package com.pridania.ramadhan_playstore1;

import android.app.Application;

/**
 * The app's Application; NetworkChecker and AudioCacheMap, which are handed no context, use it.
 */
public class AudioPlayerApplication extends Application {
    static AudioPlayerApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
