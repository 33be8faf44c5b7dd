/*
 * Holds a playlist's tracks and metadata, plus two helpers that produce one. `PlaylistStore` loads
 * or saves a playlist as a JSON object of the form `{savedAt, playlist}`. `PlaylistExpander`
 * builds a playlist from parallel string arrays. Each helper keeps a volatile state that its
 * worker moves forward and another thread can set to `CANCELLED`. The synchronized `setState`
 * never moves a state out of `CANCELLED`, so a cancel holds against every later step. The JSON
 * keys match `Playlist`'s fields one for one, with each track stored as url, title, description
 * and type.
 */
package com.pridania.ramadhan_playstore1;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. The metadata fields are carried from a playlist through its expander
 * and kept in its file.
 */
public class Playlist {
    public final String id;
    public final String name;
    /**
     * The reference is final but the list is mutable; `addTracks` and `fromJson` both fill it in
     * place.
     */
    public final List<AudioItem> tracks = new ArrayList<>();
    public String artist;
    public String year;
    public String album;
    public String genre;
    public String author;
    public String artwork;
    public String subtitle;
    public long timestamp;
    public boolean isRemote;
    public boolean generateUids;
    public String uid;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist in an app-private file, as JSON with the time it was saved.
     * The worker thread loads or saves while the main thread may set state to CANCELLED.
     */
    public static class PlaylistStore {
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public, so another thread cancels by writing `CANCELLED` here directly. Because the
         * field is volatile, the worker's next `isCancelled` check sees that write.
         */
        public volatile StoreState state = StoreState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException and a broken one IOException. A cancel
         * arriving while the file is read leaves the playlist unset.
         */
        public void load(Context context, String filename) throws IOException {
            setState(StoreState.RUNNING);
            try (FileInputStream in = context.openFileInput(filename)) {
                // The channel's size sets the buffer length. `readFully` either fills the buffer
                // or throws `EOFException`, which is an `IOException` and so marks the load
                // `FAILED`.
                byte[] bytes = new byte[(int) in.getChannel().size()];
                new DataInputStream(in).readFully(bytes);
                JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                // Cancel is checked only after the whole file has been read and parsed; on cancel,
                // `timestamp` also keeps its old value.
                if (isCancelled()) {
                    return;
                }
                // A file without `savedAt` or `playlist` throws `JSONException` here and is
                // reported as a broken file.
                timestamp = json.getLong("savedAt");
                playlist = fromJson(json.getJSONObject("playlist"));
                setState(StoreState.DONE);
            } catch (JSONException e) {
                setState(StoreState.FAILED);
                throw new IOException("Broken playlist file " + filename, e);
            } catch (IOException e) {
                setState(StoreState.FAILED);
                throw e;
            }
        }

        /**
         * Returns the playlist passed to the constructor or the one from the last completed load;
         * it is null after a failed or cancelled load on a no-argument store.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time; a save is not cut short by a cancel.
         */
        public void save(Context context, String filename) throws IOException {
            setState(StoreState.RUNNING);
            // `MODE_PRIVATE` replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Set before writing, so after a failed write it holds the time of the failed
                // attempt.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedAt", timestamp);
                json.put("playlist", toJson(playlist));
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // The state becomes `DONE` before try-with-resources closes the stream; an error
                // on close still reaches the catch and turns `DONE` into `FAILED`.
                setState(StoreState.DONE);
            } catch (JSONException e) {
                setState(StoreState.FAILED);
                throw new IOException("Unable to write playlist " + filename, e);
            } catch (IOException e) {
                setState(StoreState.FAILED);
                throw e;
            }
        }

        /**
         * A cancel set from the main thread is never overwritten by the worker.
         */
        private synchronized void setState(StoreState newState) {
            if (state != StoreState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        /**
         * Tracks are written in list order, so a load returns them in the same order.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("artist", playlist.artist);
            json.put("year", playlist.year);
            json.put("album", playlist.album);
            json.put("genre", playlist.genre);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("subtitle", playlist.subtitle);
            json.put("timestamp", playlist.timestamp);
            json.put("isRemote", playlist.isRemote);
            json.put("generateUids", playlist.generateUids);
            json.put("uid", playlist.uid);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        /**
         * A field written as null is left out by JSONObject, so it reads back as null.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null));
            playlist.artist = json.optString("artist", null);
            playlist.year = json.optString("year", null);
            playlist.album = json.optString("album", null);
            playlist.genre = json.optString("genre", null);
            playlist.author = json.optString("author", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.subtitle = json.optString("subtitle", null);
            // Unlike the string fields, `timestamp`, `isRemote`, `generateUids` and `tracks` are
            // required; if any is missing, `JSONException` is thrown and the load fails.
            playlist.timestamp = json.getLong("timestamp");
            playlist.isRemote = json.getBoolean("isRemote");
            playlist.generateUids = json.getBoolean("generateUids");
            playlist.uid = json.optString("uid", null);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.tracks.add(new AudioItem(track.optString("url", null),
                    track.optString("title", null), track.optString("description", null),
                    track.optString("type", null)));
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist of the given id and name from rows of string arrays; the metadata fields
     * set on it are the new playlist's. A cancel from the main thread stops addTracks between rows.
     */
    public static class PlaylistExpander extends Playlist {
        private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Private, so `cancel` is the only way from outside to reach `CANCELLED`.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * One track a row; the four arrays must be of the same length.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // `setState` leaves `CANCELLED` in place, and the loop checks for cancel before its
            // first row, so a cancel that comes before this call means no tracks are added.
            setState(ExpanderState.RUNNING);
            // The loop runs up to `files.length`. A shorter array throws
            // `ArrayIndexOutOfBoundsException`: for example, 3 files with 2 titles fails at i = 2
            // after two tracks have been added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Returns `this`, so a call can chain as `addTracks(...).build()`.
            return this;
        }

        public Playlist build() {
            setState(ExpanderState.DONE);
            // Returns this expander itself, not a copy, even when it was cancelled. The result may
            // then hold only some of the rows, and `isCancelled` tells the two cases apart.
            return this;
        }

        /**
         * Synchronized together with `setState`, so a cancel and a state step never interleave.
         */
        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        private synchronized void setState(ExpanderState newState) {
            if (state != ExpanderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }
    }
}
