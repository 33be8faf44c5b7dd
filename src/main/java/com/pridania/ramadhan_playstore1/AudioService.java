/*
 * Keeps one MediaPlayer, plus the playlist in a static field that play and the manager hooks
 * update, so the list can change while a track plays. Each ACTION_PLAY start resets the player to
 * the new path and prepares it asynchronously. onPrepared then starts playback, and onCompletion
 * moves to the next index of whatever playlist is current at that moment. The service stops itself
 * after the last track and releases the player when destroyed.
 */
package com.pridania.ramadhan_playstore1;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a track with MediaPlayer and, when it ends, the next track of its playlist. The screens
 * hand it the playlist and the track to play; the playlist managers tell it of playlists loaded
 * and expanded.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static final String ACTION_PLAY = "com.pridania.ramadhan_playstore1.AudioService.action.PLAY";
    private static final String EXTRA_TRACK = "com.pridania.ramadhan_playstore1.extra.TRACK";
    private static final String EXTRA_PATH = "com.pridania.ramadhan_playstore1.extra.PATH";
    /**
     * The playlist whose tracks play in turn. Written from the managers' worker threads.
     */
    private static volatile Playlist playlist;
    private MediaPlayer player;
    private int track;

    /**
     * A loaded playlist replaces the one played under the same id, or takes the empty place.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        Playlist current = playlist;

        // Example: with no playlist, any loaded one is taken; while a playlist with id X plays, a
        // load with id Y is ignored.
        if (current == null || isSameId(current, loaded)) {
            playlist = loaded;
        }
    }

    /**
     * An expanded playlist replaces the one played under the same id, so its tracks play next.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        Playlist current = playlist;

        if (current != null && isSameId(current, expanded)) {
            playlist = expanded;
        }
    }

    private static boolean isSameId(Playlist a, Playlist b) {
        // A null id never matches, so such a playlist is replaced only through play, never by a
        // load or an expand.
        return a.id != null && a.id.equals(b.id);
    }

    /**
     * Plays the file or URL at path, as track number track of list.
     */
    static void play(Context context, Playlist list, int track, String path) {
        // Set before the intent is sent, so onCompletion already sees this list once playback
        // runs.
        playlist = list;
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_TRACK, track);
        intent.putExtra(EXTRA_PATH, path);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            start(intent.getIntExtra(EXTRA_TRACK, 0), intent.getStringExtra(EXTRA_PATH));
        }
        // Not sticky: after the process is killed, the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    private void start(int track, String path) {
        this.track = track;

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        }
        // The reset puts a reused player back in the idle state that setDataSource needs.
        player.reset();

        try {
            player.setDataSource(path);
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A path that cannot be opened skips straight to the next track.
            onCompletion(player);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    /**
     * Also reached when a track fails, so that the next one is tried.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist list = playlist;
        // Example: with 3 tracks, finishing track 2 gives next 3, which is not below 3, so the
        // service stops.
        int next = track + 1;

        if (list != null && next < list.tracks.size()) {
            start(next, list.tracks.get(next).url);
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only, never bound.
        return null;
    }
}
