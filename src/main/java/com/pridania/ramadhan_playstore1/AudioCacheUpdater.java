/*
 * Records a finished download into a cache file other than the current one, on an IntentService
 * worker thread. Like AudioCacheSaver, it goes to the foreground at each start and broadcasts its
 * outcome through AudioCacheSaver.broadcast. Its action names therefore end in
 * AudioCacheUpdater.broadcast followed by the outcome.
 */
package com.pridania.ramadhan_playstore1;

import android.app.IntentService;
import android.content.Intent;

import com.pridania.ramadhan_playstore1.CacheItem.CacheItemStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file named by AUDIO_CACHE_FILENAME, which is not the
 * current one, and saves that file. Reports SAVED, CANCELLED or ERROR with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.pridania.ramadhan_playstore1.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.pridania.ramadhan_playstore1.extra.KEY";
    private static final String EXTRA_PATH = "com.pridania.ramadhan_playstore1.extra.PATH";
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground is reached here, before the request is queued for the worker thread.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The map registered for the file is updated when there is one, so that a later save of it
     * keeps the download; else the file is read, or a new map begun when there is no file yet.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String outcome = "ERROR";

        try {
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file only means there is no cache yet; a broken file still ends as
                    // ERROR through the outer catch.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The path and the flag are set before the status, so a status listener on a
            // registered map already sees them in place.
            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            map.setFlag(key, true);
            map.setStatus(key, CacheItemStatus.DOWNLOADED);

            // The in-memory update stays even when a destroy skips the write.
            if (cancelled) {
                outcome = "CANCELLED";
            } else {
                map.write(this, fileName);
                outcome = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.broadcast(this, outcome, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }
}
