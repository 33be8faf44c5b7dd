/*
 * Runs each load request on an IntentService worker thread, one at a time. It parses the cache
 * file first, and only if the service was not destroyed meanwhile does it hand the map to
 * AudioCacheService. Whatever the result, the outcome is broadcast with the request's own extras.
 */
package com.pridania.ramadhan_playstore1;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a map and registers it under that name
 * (AudioCacheService.registerMap). Reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the
 * FILENAME and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String outcome;

        try {
            AudioCacheMap map = AudioCacheMap.read(this, fileName);

            // A destroy during the read throws the parsed map away instead of registering it.
            if (cancelled) {
                outcome = "CANCELLED";
            } else {
                AudioCacheService.registerMap(fileName, map);
                outcome = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, since FileNotFoundException is a
            // subclass of it; it lets a missing file be reported apart from a broken one.
            outcome = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            outcome = "ERROR";
        }
        AudioCacheSaver.broadcast(this, outcome, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
