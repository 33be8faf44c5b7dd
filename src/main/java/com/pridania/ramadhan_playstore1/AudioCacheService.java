/*
 * Keeps an in-memory map of cached audio files for the cache file currently open
 * (currentKey/currentMap) and drives separate downloader, saver, loader and updater services by
 * intent. Four local-broadcast receivers, registered in onCreate, turn those services' results
 * into map status changes and relay them as AudioCache.broadcast.* intents. startDownload raises a
 * foreground counter, and finished, cancelled or failed pending downloads lower it; at zero,
 * unsaved changes go to the saver and foreground ends. savingFile and loadingFile stop a second
 * save or load of the same key from starting. The static cacheMaps registry lets maps be looked up
 * by cache key through getMap.
 */
package com.pridania.ramadhan_playstore1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.pridania.ramadhan_playstore1.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either bind, getting a ServiceBinder wrapping this instance, or send action intents that
 * onStartCommand dispatches to the same public methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per startForegroundNotification call and lowered once per finished, cancelled or
     * failed pending download, or when startDownload starts none. When it reaches zero, changes
     * are saved and foreground is stopped.
     */
    private int activeDownloads;
    /**
     * Cache key being written by AudioCacheSaver, or "" when none; startSaver sets it and the
     * saver receiver clears it only when the broadcast names this same key.
     */
    private String savingFile;
    /**
     * Cache key being read by a plain (non-merge) AudioCacheLoader run, or "" when none;
     * startLoader sets it and the loader receiver clears it.
     */
    private String loadingFile;
    /**
     * Starts as "", which switchToFile treats as "no file chosen yet" and handles without saving
     * the unnamed map.
     */
    private String currentKey = "";
    /**
     * When non-empty once a save ends in any outcome, the saver receiver passes it to startLoader
     * and clears it.
     */
    private String queuedKey = "";
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds; hasUnsavedChanges is true only
     * while the last change is strictly newer than the last completed save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Relays the map's file-deletion outcome: success becomes a DELETED broadcast, failure an
     * ERROR broadcast carrying a localized message with the path.
     */
    private AudioCacheMap.MapEventListener mapListener =
        new AudioCacheMap.MapEventListener() {
            @Override
            public void onFileDeleted(String fromUri, String toPath, boolean success) {
                if (success) {
                    broadcastDeleted(fromUri, toPath);
                } else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                }
            }
        };
    /**
     * Built during field initialization, before onCreate runs, so onCreate must still attach
     * statusListener to it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set of source URIs whose download completion should lower activeDownloads; kept null instead
     * of empty by removePending.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so it outlives any one service instance; created lazily by registerMap and a
     * ConcurrentHashMap so lookups from other threads see consistent entries.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private StatusListener clientListener;

    /**
     * Attached to whichever map is current; every status change stamps lastChangeTime, which is
     * what makes saveIfChanged and ONLY_IF_CHANGED saves actually write.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.pridania.ramadhan_playstore1.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pridania.ramadhan_playstore1.extra.STATUS", status.name());
            intent.putExtra("com.pridania.ramadhan_playstore1.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);

            if (clientListener != null) {
                clientListener.onStatusChanged(file, status);
            }
        }
    };

    LocalBroadcastManager localBroadcastManager;

    /**
     * Every outcome (saved, cancelled, error) for the key in savingFile frees the saver slot and
     * then starts any queued load, so a pending load never waits on a finished save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName;

            if ("com.pridania.ramadhan_playstore1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FILENAME");

                // Results for a key other than savingFile are ignored, so a late broadcast from an
                // earlier save cannot clear the slot of the save now running.
                if (fileName != null && fileName.equals(savingFile)) {
                    // Recording the save time makes hasUnsavedChanges false until the next status
                    // change arrives.
                    lastSaveTime = System.currentTimeMillis();

                    Intent mainIntent = new Intent();
                    mainIntent.setAction("com.pridania.ramadhan_playstore1.AudioCache.broadcast.SAVED");
                    mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mainIntent.putExtra("com.pridania.ramadhan_playstore1.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(mainIntent);

                    // Cleared before startLoader so that a later save of the same key is not
                    // refused by startSaver's equality check.
                    savingFile = "";

                    if (queuedKey != null && queuedKey.length() > 0) {
                        startLoader(queuedKey);
                        queuedKey = "";
                    }
                }
            } else if ("com.pridania.ramadhan_playstore1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    if (queuedKey != null && queuedKey.length() > 0) {
                        startLoader(queuedKey);
                        queuedKey = "";
                    }
                }
            } else if ("com.pridania.ramadhan_playstore1.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (queuedKey != null && queuedKey.length() > 0) {
                        startLoader(queuedKey);
                        queuedKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results; startUpdater launches that service for downloads that
     * finished for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheKey;

            if ("com.pridania.ramadhan_playstore1.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                cacheKey = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.KEY");

                if (cacheKey != null && cacheKey.length() > 0) {
                    String path = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.PATH");

                    // Autoplay is fired here as well as in FileDownloaderReceiver, because
                    // startUpdater copies the downloader's autoplay extras onto the updater
                    // intent.
                    if (intent.getBooleanExtra("com.pridania.ramadhan_playstore1.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                          intent.getParcelableExtra("com.pridania.ramadhan_playstore1.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignore
                            }
                        }
                    }

                    // Only keys still pending lower the counter, and removePending runs first so a
                    // second SAVED broadcast for the same key cannot decrement twice.
                    if (AudioCacheService.this.isPending(cacheKey)) {
                        removePending(cacheKey);
                        broadcastDownloaded(cacheKey, path);
                        decrementActiveDownloads();
                    } else {
                        broadcastDownloaded(cacheKey, path);
                    }
                }
            } else if ("com.pridania.ramadhan_playstore1.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                cacheKey = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.KEY");

                // Cancelled and failed updates only release the pending slot; no broadcast is sent
                // for them.
                if (cacheKey != null && cacheKey.length() > 0 && AudioCacheService.this.isPending(cacheKey)) {
                    removePending(cacheKey);
                    decrementActiveDownloads();
                }
            } else if ("com.pridania.ramadhan_playstore1.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                cacheKey = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.KEY");

                if (cacheKey != null && cacheKey.length() > 0 && AudioCacheService.this.isPending(cacheKey)) {
                    removePending(cacheKey);
                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * Routes FileDownloader broadcasts: only downloads tagged with the current cache file, or
     * whose URI the current map already tracks, change the map or the counter.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String cacheKey = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while this same cache file was open, since
            // startDownload and cancelDownload tag the intent with currentKey.
            boolean isCurrentKey = cacheKey != null && cacheKey.equals(currentKey);

            if ("com.pridania.ramadhan_playstore1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentKey || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.TO_PATH");
                        currentMap.setStatus(fromUri, CacheItemStatus.DOWNLOADING);
                        // Marks the URI pending here too, so a DOWNLOADED broadcast will later
                        // count as a pending completion; this does not raise activeDownloads.
                        addPending(fromUri);

                        Intent mainIntent = new Intent();
                        mainIntent.setAction("com.pridania.ramadhan_playstore1.AudioCache.broadcast.DOWNLOADING");
                        mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        mainIntent.putExtra("com.pridania.ramadhan_playstore1.extra.FROM_URI", fromUri);
                        mainIntent.putExtra("com.pridania.ramadhan_playstore1.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(mainIntent);
                    }
                }
            }

            if ("com.pridania.ramadhan_playstore1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentKey || currentMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.TO_PATH");
                        // The flag is set before the DOWNLOADED status so listeners notified by
                        // setStatus already see the item as cached.
                        currentMap.setFlag(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItemStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.pridania.ramadhan_playstore1.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                              intent.getParcelableExtra("com.pridania.ramadhan_playstore1.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                            }
                        }

                        // Read before removePending, which would otherwise make isPending false; a
                        // current-key download always counts because startDownload raised the
                        // counter for it.
                        boolean pending = isCurrentKey || AudioCacheService.this.isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);

                        if (pending) {
                            decrementActiveDownloads();
                        }
                    }

                    // Downloads tagged with another cache file still have to be recorded in that
                    // file's map, so they go to the updater whether or not the current map also
                    // tracks the URI; startUpdater drops the request when the cache file name is
                    // null or empty.
                    if (!isCurrentKey) {
                        String toPath = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.TO_PATH");
                        startUpdater(cacheKey, fromUri, toPath, intent);
                    }
                }
            } else if ("com.pridania.ramadhan_playstore1.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
            	    (isCurrentKey || currentMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.pridania.ramadhan_playstore1.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.pridania.ramadhan_playstore1.extra.TOTAL_BYTES", 0);
        		    String toPath = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.TO_PATH");
        		    // Only the last path segment is shown in the notification, e.g.
        		    // "/data/x/sura1.mp3" becomes "sura1.mp3".
        		    String fileName = toPath != null ? AudioCacheService.getFileName(toPath) : "";

        		    // The shared builder is reused, so content text and progress overwrite
        		    // whatever the previous download left; missing byte extras default to 0,
        		    // giving an empty bar.
        		    Notification notification = getNotificationBuilder()
            	       .setContentText(fileName)
            	       .setProgress((int) total, (int) progress, false)
                       .build();

            	    notificationManager.notify(R.id.audio_download_notification, notification);
        	    }
            } else if ("com.pridania.ramadhan_playstore1.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
            	    (isCurrentKey || currentMap.contains(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItemStatus.CANCELLED);
                    // Status is set to CANCELLED even when the download is not pending; the
                    // counter is lowered only for pending ones.
                    boolean pending = isCurrentKey || AudioCacheService.this.isPending(fromUri);

                    if (pending) {
                        removePending(fromUri);
                        decrementActiveDownloads();
                    }
                }
            } else if ("com.pridania.ramadhan_playstore1.FileDownloader.broadcast.ERROR".equals(action)) {
        	    String fromUri = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 &&
            	    (isCurrentKey || currentMap.contains(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItemStatus.ERROR);
                    String error = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.ERROR_MESSAGE");
                    boolean pending = isCurrentKey || AudioCacheService.this.isPending(fromUri);

            	    // A non-empty downloader message is relayed under the FILE extra; otherwise
            	    // broadcastError sends FILE as "".
            	    if (error != null && error.length() > 0) {
                        Intent mainIntent = new Intent();
                        mainIntent.setAction("com.pridania.ramadhan_playstore1.AudioCache.broadcast.ERROR");
                        mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        mainIntent.putExtra("com.pridania.ramadhan_playstore1.extra.FILE", error);
                        localBroadcastManager.sendBroadcast(mainIntent);
            	    } else {
            	        broadcastError();
            	    }

                    if (pending) {
                        removePending(fromUri);
                        decrementActiveDownloads();
                    }
            	}
            }
        }
    }

    /**
     * Handles AudioCacheLoader results; loads started by requestLoad carry MERGE_AND_DELETE and
     * are folded into the current map, other loads switch the service to the loaded key.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName;

            if ("com.pridania.ramadhan_playstore1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.pridania.ramadhan_playstore1.extra.MERGE_AND_DELETE", false)) {
                        // LOADED is broadcast only when mergeAndDelete found a registered map for
                        // the key.
                        if (mergeAndDelete(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentKey)) {
                        // switchCacheKey takes the map registered under this key and merges the
                        // map in use into it; if none is registered it creates an empty one and
                        // starts another load.
                        switchCacheKey(fileName, true);

                        if (fileName.equals(queuedKey)) {
                            queuedKey = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            } else if ("com.pridania.ramadhan_playstore1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FILENAME");

                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.pridania.ramadhan_playstore1.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FILENAME");

                // A merge source that does not exist is remembered in preferences, so requestLoad
                // never asks the loader for that key again.
                if (intent.getBooleanExtra("com.pridania.ramadhan_playstore1.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.pridania.ramadhan_playstore1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FILENAME");

                // Failed merge loads are ignored; only plain loads for the key in loadingFile are
                // reported as errors.
                if (!intent.getBooleanExtra("com.pridania.ramadhan_playstore1.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Every call must be balanced by exactly one decrementActiveDownloads, either on an early exit
     * of startDownload or when the pending download ends.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Forwards a download that finished for another cache file to AudioCacheUpdater; all three
     * strings must be non-empty or nothing is started.
     */
    private void startUpdater(String cacheFileName, String key, String path, Intent intent) {
        if (cacheFileName == null || cacheFileName.isEmpty() || key == null || key.isEmpty() ||
            path == null || path.isEmpty()) {
            return;
        }

        Intent svcIntent = new Intent("com.pridania.ramadhan_playstore1.AudioCacheUpdater.action.SET_DOWNLOADED", null,
            getApplicationContext(), AudioCacheUpdater.class);

        // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first, then
        // the three explicit extras overwrite any of the same names.
        if (intent != null) {
            svcIntent.putExtras(intent.getExtras());
        }

        svcIntent.putExtra("com.pridania.ramadhan_playstore1.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        svcIntent.putExtra("com.pridania.ramadhan_playstore1.extra.KEY", key);
        svcIntent.putExtra("com.pridania.ramadhan_playstore1.extra.PATH", path);
        ContextCompat.startForegroundService(this, svcIntent);
    }

    /**
     * A null map unregisters the key; a null or empty key is ignored, so nothing can be registered
     * under "".
     */
    public static void registerMap(String cacheKey, AudioCacheMap map) {
        if (cacheKey != null && cacheKey.length() > 0) {
            if (cacheMaps == null) {
        	    cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (map != null) {
        	        cacheMaps.put(cacheKey, map);
        	    } else {
        	        cacheMaps.remove(cacheKey);
        	    }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map was ever registered, or when the key
     * has no entry.
     */
    public static AudioCacheMap getMap(String cacheKey) {
        return cacheKey != null && cacheKey.length() > 0 && cacheMaps != null ?
            cacheMaps.get(cacheKey) : null;
    }

    /**
     * Stores notfound_<key> = true in the private "AudioCacheService" preferences; apply() writes
     * asynchronously, so the flag is visible to requestLoad in this process at once.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (sharedPrefs != null) {
        	    SharedPreferences.Editor prefs = sharedPrefs.edit();

        	    if (prefs != null) {
        	        prefs.putBoolean("notfound_" + key, true);
        	        prefs.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the key before starting the saver, so getMap(cacheKey) already
     * returns it; a second request for the key already in savingFile is skipped.
     */
    private void startSaver(String cacheKey, AudioCacheMap map) {
        if (cacheKey != null && cacheKey.length() > 0 && map != null && !cacheKey.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(cacheKey, map);
            intent.putExtra("com.pridania.ramadhan_playstore1.extra.FILENAME", cacheKey);
            savingFile = cacheKey;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If no map is registered for the key, the in-memory map is replaced by a fresh empty one
     * without merging and a load is started; otherwise the registered map gets this service's
     * listeners and becomes current, absorbing the old map's entries when savePrevious is true.
     */
    private void switchCacheKey(String cacheKey, boolean savePrevious) {
        AudioCacheMap cacheMap = getMap(cacheKey);

        if (cacheMap == null) {
            currentMap = new AudioCacheMap(AudioCacheService.this.getDefaultCacheSize(), mapListener);
            currentMap.statusListener = statusListener;
            registerMap(cacheKey, currentMap);
            startLoader(cacheKey);
        } else {
            cacheMap.mapListener = mapListener;
            cacheMap.statusListener = statusListener;

            if (savePrevious) {
                if (currentMap != null && cacheMap != currentMap) {
                    cacheMap.merge(currentMap);
                }
            }

            currentMap = cacheMap;
        }

        currentKey = cacheKey;
    }

    /**
     * Folds a stored cache file into the one in use and then removes the stored file, e.g. with
     * current "a": requestLoad("b") loads b, the loaded map absorbs a's entries, is registered as
     * "a", file "b" is deleted, notfound_b is set and the "b" entry is removed from the registry.
     */
    private boolean mergeAndDelete(String cacheKey) {
        boolean success = false;

        // The current key is refused, since merging a file into itself and then deleting it would
        // lose the cache.
        if (cacheKey != null && cacheKey.length() > 0 && !cacheKey.equals(currentKey)) {
            AudioCacheMap cacheMap = getMap(cacheKey);

            if (cacheMap != null) {
                if (cacheMap != null) {
                    cacheMap.mapListener = mapListener;
                    cacheMap.statusListener = statusListener;

                    if (cacheMap != currentMap) {
                        if (currentMap != null) {
        	                cacheMap.merge(currentMap);
        	            }
        	        }

                    currentMap = cacheMap;
                    // The merged map replaces the current one under currentKey, so later saves
                    // write it to the current file rather than to the one being deleted.
                    registerMap(currentKey, currentMap);
        	    }

        	    // Resolves the key as a file name in the app's private files directory; the delete
        	    // runs asynchronously and its result is ignored.
        	    final File cacheFile = getFileStreamPath(cacheKey);
        	    final String cacheFilePath = cacheFile.getAbsolutePath();

        	    if (cacheFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(
                    	new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean fileDeleted) {
                            }
            	        }
                    );

                    task.execute(cacheFilePath);
        	    }

                // Marked not found even before the asynchronous delete finishes, so a repeated
                // requestLoad cannot start a merge of the same file.
                markNotFound(this, cacheKey);

                if (cacheKey != null && cacheKey.length() > 0 && cacheMaps != null) {
        	        cacheMaps.remove(cacheKey);
        	    }

                success = true;
        	}
        }

        return success;
    }

    /**
     * Always saves the current map, even when cacheKey names another file.
     */
    private void saveCache(String cacheKey) {
        startSaver(cacheKey, currentMap);
    }

    /**
     * Called whenever the download counter reaches zero and on destroy; it writes only if a status
     * change happened after the last completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentKey, currentMap);
        }
    }

    final void broadcastDownloaded(String cacheKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pridania.ramadhan_playstore1.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.FROM_URI", cacheKey);
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String cacheKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pridania.ramadhan_playstore1.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.FROM_URI", cacheKey);
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ArraySet is created on first use; adding an already pending URI has no effect.
     */
    private void addPending(String cacheKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(cacheKey);
    }

    /**
     * Resets the set to null once empty, which isPending treats the same as "not pending".
     */
    private void removePending(String cacheKey) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(cacheKey);

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    public final void setItemFlag(String cacheKey, boolean value) {
    	if (currentMap != null) {
    	    currentMap.setFlag(cacheKey, value);
        }
    }

    final boolean isPending(String cacheKey) {
        return pendingDownloads != null && cacheKey != null &&
            pendingDownloads.contains(cacheKey);
    }

    /**
     * Both times start at 0, so a freshly created service reports no unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on the "audio_cache" channel created in onCreate; because it is shared, each
     * caller sets its own content text before build().
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            	    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Clamps at zero so extra decrements cannot make the count negative; e.g. two downloads give
     * 2, the first finish gives 1 and nothing else, the second gives 0, which saves if needed and
     * removes the notification.
     */
    private void decrementActiveDownloads() {
        --activeDownloads;

        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Takes the text after the last '/', or after the last '\\' only when there is no '/':
     * "a/b.mp3" gives "b.mp3", "c:\\x\\y.mp3" gives "y.mp3", "song" stays "song", null gives "".
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }

        int sepIndex = path.lastIndexOf('/');

        if (sepIndex < 0) {
            sepIndex = path.lastIndexOf('\\');
        }

        if (sepIndex >= 0) {
            return path.substring(sepIndex + 1);
        }

        return path;
    }

    /**
     * Skips a key already being loaded; starting the load also removes it from queuedKey so the
     * saver receiver will not start it again.
     */
    final void startLoader(String cacheKey) {
        if (cacheKey != null && cacheKey.length() > 0 && !cacheKey.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pridania.ramadhan_playstore1.extra.FILENAME", cacheKey);
            loadingFile = cacheKey;
            startService(intent);
            if (cacheKey.equals(queuedKey)) {
                queuedKey = "";
            }
        }
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pridania.ramadhan_playstore1.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.pridania.ramadhan_playstore1.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra, used where no file name or message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pridania.ramadhan_playstore1.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.pridania.ramadhan_playstore1.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pridania.ramadhan_playstore1.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.FROM_URI", fromUri);
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * cacheKey must be non-null because length() is called on it; switching to the current key
     * does nothing.
     */
    public final void switchToFile(String cacheKey) {
    	if (cacheKey.length() > 0) {
            if (currentMap != null) {
                if (cacheKey.equals(currentKey)) {
                    return;
                }

                if (currentKey != null && currentKey.length() > 0) {
                    // The outgoing map is registered under its own key and saved before the
                    // switch, so it can later be found with getMap and reloaded without waiting
                    // for the saver.
                    registerMap(currentKey, currentMap);
                    saveCache(currentKey);
                } else {
                    // With no key yet, the unnamed in-memory map is not saved; instead its entries
                    // are merged into the target map if one is already registered.
                    switchCacheKey(cacheKey, true);
                    
                    return;
                }
            }

            switchCacheKey(cacheKey, false);
        }
    }

    /**
     * Starts a merge-style load of another cache file; the loader receiver later calls
     * mergeAndDelete with the result. cacheKey must be non-null.
     */
    public final void requestLoad(String cacheKey) {
        if (cacheKey.length() > 0) {
            boolean notFound = false;

            if (cacheKey.length() > 0) {
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

                if (sharedPrefs != null) {
                    notFound = sharedPrefs.getBoolean("notfound_" + cacheKey, false);
                }
            }

            // Keys flagged not found and the current key are skipped, so neither is ever merged
            // into itself nor retried after a miss.
            if (!notFound && !cacheKey.equals(currentKey)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.pridania.ramadhan_playstore1.extra.FILENAME", cacheKey);
                intent.putExtra("com.pridania.ramadhan_playstore1.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * updateItemProgress, setItemProgress and setItemStatus all apply to the current map only and
     * do nothing when there is none.
     */
    public final void updateItemProgress(String cacheKey, int progress, CacheItemStatus status) {
        if (currentMap != null) {
    	    currentMap.setProgress(cacheKey, progress, status);
        }
    }

    public final void setItemProgress(String cacheKey, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(cacheKey, progress);
        }
    }

    public final void setItemStatus(String cacheKey, CacheItemStatus status) {
    	if (currentMap != null) {
    	    currentMap.setStatus(cacheKey, status);
        }
    }

    /**
     * Requires a network connection and a cached entry; returns true once a delete was started,
     * the file was already gone, or the stored path was empty, and false otherwise.
     */
    public final boolean deleteItem(final String fromUri) {
    	if (currentMap != null) {
    		if (fromUri != null && fromUri.length() > 0 && NetworkChecker.isConnected() &&
                currentMap.isCached(fromUri)) {
                final String path = currentMap.getFilePath(fromUri);

                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                	
            	    // The file is deleted on a background task, and only a successful delete marks
            	    // the item uncached and READY; a missing file is marked the same way
            	    // immediately, without a broadcast.
            	    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(
            	            new FileDeleteTask.DeleteCallback() {

                                @Override
                                public void onDeleted(boolean fileDeleted) {
                            	    if (fileDeleted) {
                            	        currentMap.setFlag(fromUri, false);
                            	        currentMap.setStatus(fromUri, CacheItemStatus.READY);
                            	        broadcastDeleted(fromUri, path);
                            	    } else {
                            	        broadcastErrorMessage(fromUri,
                            	        	getString(R.string.unable_to_delete_file, path));
                                    }
                                }
            	        });
                        task.execute(path);
            	    } else {
                        currentMap.setFlag(fromUri, false);
                        currentMap.setStatus(fromUri, CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the URI is already pending, already present in the cache, or queued now;
     * false for a missing map, an empty URI or no network.
     */
    public final boolean startDownload(
        String fromUri,
        boolean overwrite,
        boolean autoplay,
        PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        Notification downloadNotification = getNotificationBuilder()
            .setContentText("")
            .build();
        // Foreground starts before any check, so every early return below must call
        // decrementActiveDownloads to keep the counter balanced.
        startForegroundNotification(downloadNotification);

        if (currentMap == null || fromUri == null || fromUri.length() <= 0) {
            decrementActiveDownloads();
            return false;
        }

        // Only a cached entry whose file still exists short-circuits; if the file was removed from
        // disk the download goes ahead.
        if (!overwrite && currentMap.isCached(fromUri)) {
            String toPath = currentMap.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                currentMap.setStatus(fromUri, CacheItemStatus.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                decrementActiveDownloads();
                return true;
            }
        }

        if (!NetworkChecker.isConnected()) {
            decrementActiveDownloads();
            return false;
        }

        currentMap.setStatus(fromUri, CacheItemStatus.QUEUED);
        // The cache directory is created before the downloader needs to write into it; the result
        // of mkdirs is not checked.
        new File(currentMap.getDirectory()).mkdirs();

        // The download target is the map's temp path, recorded as the item's file path before the
        // downloader is started.
        String toPath = currentMap.getTempPath(fromUri);
        currentMap.setFilePath(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.FROM_URI", fromUri);
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.TO_PATH", currentMap.getFilePath(fromUri));
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.AUTOPLAY", autoplay);
        // Tagging with currentKey lets FileDownloaderReceiver tell whether the result belongs to
        // the file still open or must go to the updater.
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.AUDIO_CACHE_FILENAME", currentKey);
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.pridania.ramadhan_playstore1.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader always receives OVERWRITE as false; the overwrite argument only decides
        // whether the cache check above is skipped.
        intent.putExtra("com.pridania.ramadhan_playstore1.extra.OVERWRITE", false);

        // HTML responses are listed as unacceptable so that the downloader can reject a web page
        // returned in place of the audio file.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(
        	"com.pridania.ramadhan_playstore1.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);
        // Marked pending after the downloader is started; the DOWNLOADING broadcast adds it again,
        // which ArraySet ignores.
        addPending(fromUri);

        return true;
    }

    /**
     * Queues a download with no overwrite and no autoplay, so an existing cached file is reused.
     */
    public final boolean enqueueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the outcome comes back as a CANCELLED
     * broadcast that releases the pending slot and the counter.
     */
    public final void cancelDownload(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItemStatus status = currentMap.getStatus(fromUri);

            if (status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING) {
                Intent intent = new Intent(
            	    "com.pridania.ramadhan_playstore1.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class
                );

                intent.putExtra("com.pridania.ramadhan_playstore1.extra.FROM_URI", fromUri);
                intent.putExtra("com.pridania.ramadhan_playstore1.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.pridania.ramadhan_playstore1.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
        	}
        }
    }

    /**
     * Without a current map the getters return neutral values: an empty item, false, or "".
     */
    public final CacheItem getCacheItem(String key) {
        return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        return currentMap != null ? currentMap.contains(key) : false;
    }

    public final boolean isCached(String key) {
        return currentMap != null ? currentMap.isCached(key) : false;
    }

    public final String getFilePath(String key) {
        return currentMap != null ? currentMap.getFilePath(key) : "";
    }

    public final String getItemName(String key) {
        return currentMap != null ? currentMap.getItemName(key) : "";
    }

    public final String getCacheDirectory() {
    	return currentMap != null ? currentMap.getDirectory() : "";
    }

    /**
     * A new binder wrapping this instance is returned on each call.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id "audio_cache" must match the one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY sentinel, so listeners are never attached to
        // EMPTY.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }

        currentMap.statusListener = statusListener;

        // Each receiver is registered only once per instance; the saver and loader slots are reset
        // together with their receiver.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridania.ramadhan_playstore1.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pridania.ramadhan_playstore1.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pridania.ramadhan_playstore1.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pridania.ramadhan_playstore1.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pridania.ramadhan_playstore1.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridania.ramadhan_playstore1.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.pridania.ramadhan_playstore1.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.pridania.ramadhan_playstore1.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridania.ramadhan_playstore1.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.pridania.ramadhan_playstore1.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.pridania.ramadhan_playstore1.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.pridania.ramadhan_playstore1.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pridania.ramadhan_playstore1.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.pridania.ramadhan_playstore1.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.pridania.ramadhan_playstore1.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are removed first so that no broadcast can reach a map being detached; the pending
     * save is then started while currentMap is still set.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }

        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * intent and its action must be non-null; START and SET_ITEM only ensure the service is
     * running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.pridania.ramadhan_playstore1.AudioCache.action.START")) {
        } else if (action.equals("com.pridania.ramadhan_playstore1.AudioCache.action.SAVE_CACHE")) {
            String cacheKey = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FILENAME");
        
            // A missing or empty FILENAME falls back to the current key, when there is one.
            if ((cacheKey == null || cacheKey.length() == 0) && currentKey != null &&
                currentKey.length() > 0) {
                cacheKey = currentKey;
            }

            boolean changesOnly = intent.getBooleanExtra("com.pridania.ramadhan_playstore1.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED the save is skipped unless a status change happened after the
            // last completed save.
            if (!changesOnly || hasUnsavedChanges()) {
                saveCache(cacheKey);
            }
        } else if (action.equals("com.pridania.ramadhan_playstore1.AudioCache.action.LOAD_CACHE")) {
            String cacheKey = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FILENAME");
        
            if ((cacheKey == null || cacheKey.length() == 0) && currentKey != null &&
                currentKey.length() > 0) {
                cacheKey = currentKey;
            }

            startLoader(cacheKey);
        } else if (action.equals("com.pridania.ramadhan_playstore1.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.pridania.ramadhan_playstore1.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pridania.ramadhan_playstore1.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pridania.ramadhan_playstore1.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.pridania.ramadhan_playstore1.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.pridania.ramadhan_playstore1.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FROM_URI");
            deleteItem(fromUri);
        }

        // START_NOT_STICKY: the system will not recreate this service on its own after killing it.
        return START_NOT_STICKY;
    }

   /**
    * Returning true asks the system to call onRebind when a client binds again after all had
    * unbound.
    */
   @Override
   public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
