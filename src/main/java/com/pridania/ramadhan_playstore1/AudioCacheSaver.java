/*
 * Runs as a foreground IntentService: each start goes to the foreground before its request is
 * queued, the worker thread writes the map that is registered for the file, and the outcome goes
 * out as a local broadcast. Its static helpers are shared with the loader and the updater, which
 * build their notification and broadcast names the same way. A file with no registered map is
 * reported as ERROR.
 */
package com.pridania.ramadhan_playstore1;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app-private file of that
 * name, and reports SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.pridania.ramadhan_playstore1.extra.FILENAME";
    /**
     * Set when the service is destroyed before its work is done.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go to the foreground itself at once.
     */
    static void startForeground(Service service) {
        // Each start request, not only the first one, reaches the foreground at once, because
        // onStartCommand calls this before queuing the request.
        service.startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build());
    }

    /**
     * Sends the outcome under this service's broadcast names with the source intent's extras.
     */
    static void broadcast(Service service, String outcome, Intent sourceIntent) {
        // Example: AudioCacheSaver with outcome SAVED gives
        // com.pridania.ramadhan_playstore1.AudioCacheSaver.broadcast.SAVED, since the runtime
        // class name is used.
        Intent intent = new Intent("com.pridania.ramadhan_playstore1." + service.getClass().getSimpleName()
            + ".broadcast." + outcome);
        // A receiver's filter must list CATEGORY_DEFAULT for this intent to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras hands FILENAME, and whatever else was sent, back to the
        // receiver.
        intent.putExtras(sourceIntent);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        // Stays ERROR when no map is registered or when the write fails.
        String outcome = "ERROR";

        // A destroy before the worker reached this request skips the write.
        if (cancelled) {
            outcome = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, fileName);
                outcome = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(this, outcome, intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Passing true removes the notification along with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }
}
