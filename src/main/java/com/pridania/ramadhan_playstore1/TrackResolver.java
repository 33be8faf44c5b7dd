/*
 * Turns an `AudioItem` into a playable source and reads its tags. `resolve` checks the URL
 * synchronously and calls the listener before it returns: either `onResult` with the cached file
 * path or the URL, or `onFailure` with a message and an error code. `readMetadata` chooses the
 * source the same way, reads the tags in an `AsyncTask`, and reports on the main thread to exactly
 * one of its callback or its `onFailure`.
 */
package com.pridania.ramadhan_playstore1;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Finds what to open for a track: its file when the bound cache holds it, else its URL.
 */
public class TrackResolver {
    static final int ERROR_NO_URL = -1;
    static final int ERROR_UNSUPPORTED_URL = -3;

    public interface PlaybackListener {
        void onResult(TrackResult result);

        void onFailure(String message, int errorCode);
    }

    private final Context context;
    /**
     * Null until the screen is bound to AudioCacheService; every track then plays from its URL.
     */
    private final AudioCacheApi cache;

    public TrackResolver(Context context, AudioCacheApi cache) {
        this.context = context;
        this.cache = cache;
    }

    /**
     * A cached file that is gone falls back to the URL.
     */
    private String getSource(AudioItem item) {
        if (cache != null && cache.isCached(item.url)) {
            String path = cache.getFilePath(item.url);

            if (new File(path).exists()) {
                return path;
            }
        }
        return item.url;
    }

    public void resolve(AudioItem item, PlaybackListener listener) {
        // Null and empty URLs are rejected first, so the later checks always get text; the title
        // goes into the message because there is no URL to show.
        if (item.url == null || item.url.length() == 0) {
            listener.onFailure(context.getString(R.string.track_has_no_url, item.title), ERROR_NO_URL);
        } else if (!URLUtil.isNetworkUrl(item.url) && !URLUtil.isFileUrl(item.url)) {
            listener.onFailure(context.getString(R.string.unsupported_track_url, item.url), ERROR_UNSUPPORTED_URL);
        } else {
            // The checks above run on `item.url`, but the result may be a local path taken from
            // the cache.
            listener.onResult(new TrackResult(getSource(item)));
        }
    }

    /**
     * Reads the track's tags with MediaMetadataRetriever off the main thread. The callback gets
     * them, or null when the track holds none; onFailure runs when the source cannot be read.
     */
    public AsyncTask<?, ?, ?> readMetadata(AudioItem item, final MetadataCallback callback,
                                           final Runnable onFailure) {
        // The source is chosen on the calling thread before the task starts, so a change to the
        // cache after this point does not affect this read.
        final String source = getSource(item);

        // The started task is returned so the caller can cancel it; a cancelled `AsyncTask` runs
        // `onCancelled` instead of `onPostExecute`, so in that case neither callback is called.
        return new AsyncTask<Void, Void, TrackMetadata>() {
            // Written in `doInBackground` and read in `onPostExecute`; `AsyncTask` makes writes in
            // the first visible in the second.
            private boolean failed;

            @Override
            protected TrackMetadata doInBackground(Void... params) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    if (URLUtil.isNetworkUrl(source)) {
                        // Network sources use the overload that takes headers, here with no
                        // headers; local paths use the overload that takes a path.
                        retriever.setDataSource(source, new HashMap<String, String>());
                    } else {
                        retriever.setDataSource(source);
                    }
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);

                    // All four tags null counts as having no metadata, so the callback gets null
                    // rather than a `TrackMetadata` whose fields are all empty.
                    if (artist == null && album == null && year == null && genre == null) {
                        return null;
                    }
                    return new TrackMetadata(artist, album, year, genre);
                } catch (RuntimeException e) {
                    failed = true;
                    return null;
                } finally {
                    try {
                        // The retriever is released whether or not the tags were read.
                        retriever.release();
                    } catch (IOException e) {
                        // nothing is left to release
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackMetadata metadata) {
                if (failed) {
                    onFailure.run();
                } else {
                    callback.onMetadata(metadata);
                }
            }
        }.execute();
    }
}
