/*
 * Keeps per-URI download state in a LinkedHashMap in insertion order, which write saves and read
 * restores in the same order. Setters go through item, which adds a missing URI with a name
 * guessed from it, while getters hand back an unstored empty item, so only writes grow the map.
 * Each new URI past the size limit evicts the eldest entry and starts a background delete of its
 * file, which is reported to mapListener. Only status changes notify statusListener.
 */
package com.pridania.ramadhan_playstore1;

import android.content.Context;
import android.webkit.URLUtil;

import com.pridania.ramadhan_playstore1.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by URI, eldest first. It holds at most the size it was made
 * with: past that the eldest item is dropped and its file deleted. Its methods are synchronized,
 * since the saver and loader read and fill maps on their worker threads.
 */
public class AudioCacheMap {
    public interface MapEventListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * With a limit of 0 every put evicts at once, so this map never keeps an item and setters on
     * it change nothing that lasts.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Public, and read under the lock in setStatus; when it is null nobody is told of status
     * changes.
     */
    public StatusListener statusListener;
    public MapEventListener mapListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, MapEventListener mapListener) {
        this.mapListener = mapListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example with maxSize 2: a third URI makes the size 3, so the eldest is deleted
                // and removed, leaving 2. Re-putting a URI already present keeps the size and
                // changes nothing here.
                if (size() <= maxSize) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Only a cached item has a file to delete; the listener is read when the delete has ended.
     */
    private void deleteFile(final String fromUri, CacheItem item) {
        final String path = item.path;

        if (item.cached && path.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean fileDeleted) {
                    MapEventListener listener = mapListener;

                    if (listener != null) {
                        listener.onFileDeleted(fromUri, path, fileDeleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Unlike getItem, this stores the new empty item, so every setter and getTempPath add the URI
     * to the map and may evict the eldest one.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = CacheItem.empty();
            item.name = URLUtil.guessFileName(key, null, null);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing URI gives a fresh empty item that is not stored, so changes made to it are lost
     * and contains stays false.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemName(String key) {
        return getItem(key).name;
    }

    public synchronized CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheItemStatus status) {
        CacheItem item = item(key);

        // Setting the same status again is ignored, so the listener hears each change once; it is
        // called while this map's lock is held.
        if (item.status != status) {
            item.status = status;

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setFlag(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).path = path;
    }

    /**
     * The file a download of the URI is written to: its name, made unique by the URI's hash.
     */
    public synchronized String getTempPath(String key) {
        // Example: a URI whose hashCode is 255 and whose name is track.mp3 gives
        // audio_cache/ff_track.mp3 under the app's files directory, and negative hashes give eight
        // hex digits. Calling it adds the URI to the map.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + item(key).name).getPath();
    }

    /**
     * Not synchronized, as it reads no map state; it needs AudioPlayerApplication.onCreate to have
     * run already.
     */
    public String getDirectory() {
        return new File(AudioPlayerApplication.instance.getFilesDir(), "audio_cache").getPath();
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgress(String key, int progress, CacheItemStatus status) {
        item(key).progress = progress;
        setStatus(key, status);
    }

    /**
     * The other map's items are newer, so they replace items of the same URI.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Both locks are held so that neither map changes during the copy. Since the order is by
        // insertion, a replaced URI keeps its old place, while new URIs go last and may evict the
        // eldest.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Writes every item to the app-private file, as a JSON array, eldest first.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        // Private-mode openFileOutput replaces any earlier contents. The status is stored by name,
        // which read turns back with valueOf.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            JSONArray array = new JSONArray();

            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("name", item.name)
                    .put("path", item.path)
                    .put("cached", item.cached)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a file written by write; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // Items are put straight into this map in file order, so the saved order comes back and
        // the default size limit applies while reading.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

        try (FileInputStream in = context.openFileInput(fileName)) {
            // The whole file is read at once, with its length taken from the channel.
            byte[] bytes = new byte[(int) in.getChannel().size()];
            new DataInputStream(in).readFully(bytes);
            JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));

            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.name = json.getString("name");
                item.path = json.getString("path");
                item.cached = json.getBoolean("cached");
                item.status = CacheItemStatus.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                map.items.put(json.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A status name that CacheItemStatus lacks makes valueOf throw
            // IllegalArgumentException; it and bad JSON both become one IOException naming the
            // file. A FileNotFoundException from openFileInput is not caught here and reaches the
            // caller as it is.
            throw new IOException("Broken cache file " + fileName, e);
        }
        return map;
    }
}
