/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, and reports each
 * outcome through in-process broadcasts and a status name kept in private shared preferences. A
 * load reads a stored playlist through Playlist.PlaylistStore and rejects it if it is older than
 * the requested maximum age. On success it hands the playlist to AudioService and keeps it in a
 * static current playlist. An expand builds a new playlist from the current one's metadata plus
 * four string-array resources, makes it current, and may then save it. Cancellation arrives
 * through onStartCommand on the main thread and sets volatile flags and store state that the
 * worker checks after each step. Static queries read the stored status, so callers outside the
 * service can tell whether work is under way.
 */
package com.pridania.ramadhan_playstore1;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588095161_610bc1e2f7_PlaylistManager extends IntentService {

    ////////////////////////////////////////////////
    // Static fields
    ////////////////////////////////////////////////
    static final String PACKAGE = "com.pridania.ramadhan_playstore1.Audioplayer_1588095161_610bc1e2f7.PlaylistManager";
    /**
     * Action names of the local broadcasts; receivers get the file name, and where known the
     * playlist id or the status name, as extras.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";

    // Actions we can request the service to perform
    private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
    /**
     * Extra keys use their own prefix, so unlike the action and broadcast names they do not start
     * with getPackagePrefix().
     */
    private static final String EXTRA_PREFIX = "com.pridania.ramadhan_playstore1.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Every ACTION_ and BROADCAST_ name declared here starts with this prefix.
     */
    public static String getPackagePrefix() { return PACKAGE + "."; }

    
    ////////////////////////////////////////////////
    // Static data
    ////////////////////////////////////////////////
    private static Playlist currentPlaylist;

    
    ////////////////////////////////////////////////
    // Primitives
    ////////////////////////////////////////////////
    private volatile boolean cancelled;

    
    ////////////////////////////////////////////////
    // References
    ////////////////////////////////////////////////
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which the service lifecycle runs before any intent reaches onStartCommand
     * or onHandleIntent, so the broadcast helpers can use it without a null check.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Created by each expand job and kept afterwards; onStartCommand and onDestroy read it on the
     * main thread while the worker thread may be using it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Shared by load and save: each job replaces it with a new store, so cancellation and
     * onDestroy act on whichever store the last job created.
     */
    private volatile Playlist.PlaylistStore playlistLoader;

    
    ////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////
    public Audioplayer_1588095161_610bc1e2f7_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1588095161_610bc1e2f7_PlaylistManager");
    }

    
    ////////////////////////////////////////////////
    // Lifecycle
    ////////////////////////////////////////////////
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread rather than in onHandleIntent, because
            // intents there are queued behind the running job and would only be seen after it
            // finished.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                // Marks the current store cancelled; onHandleIntent checks isCancelled() after
                // loadPlaylist returns.
                if (this.playlistLoader != null) this.playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                if (this.playlistExpander != null) this.playlistExpander.cancel();
                // Stopping leads to onDestroy, which again cancels any store or expander that is
                // still pending or running.
                this.stopSelf();
            }
        }
        // Every intent, cancel included, is still queued for onHandleIntent, where ACTION_CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // The status tested is the instance field, not the stored one; a store is marked cancelled
        // on destroy only when the last status set was not SAVING, so a save in progress is left
        // to finish.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isPending()
                        || this.playlistLoader.isRunning())
                    this.playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending()
                    || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    
    ////////////////////////////////////////////////
    // Public interface
    ////////////////////////////////////////////////
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as both loading and saving, since an expand can end in a save; the
        // answer comes from the stored status, so no service instance is needed.
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * Shared across the process; only a successful load or expand replaces it, and a failed or
     * cancelled job leaves the previous playlist in place.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Returns UNKNOWN when nothing is stored yet. The stored value outlives the service, so it
     * shows the last status any job wrote; Enum.valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS"))
                retVal = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }


    /**
     * Intent-based interface for loading a playlist. The playlist is loaded
     * regardless of its age.
     *
     * @param context the initiating context
     * @param filename the file name from which the playlist is to be loaded
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        // A maximum age of 0 makes loadPlaylist skip the staleness check; an intent without this
        // extra would instead get one day as its limit in onHandleIntent.
        final Intent retVal = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1588095161_610bc1e2f7_PlaylistManager.class);
        retVal.putExtra(EXTRA_FILENAME, filename);
        retVal.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return retVal;
    }


    ////////////////////////////////////////////////
    // Private interface
    ////////////////////////////////////////////////
    private void broadcastError(String filename,
                                String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn why the job failed from the status name, such as ERROR_SAVING or
        // CANCELLED_EXPANDING; file name and id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }


    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Returns null when the file is missing, stale, unreadable or cancelled. If the store reports
     * cancelled after open, the status is left as the caller set it; failed is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist retVal = null;
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // now is read before load runs, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                boolean okToLoad = true;
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // With the one-day default (86,400,000 ms), a timestamp 90,000,000 ms before
                    // now gives STALE; a timestamp after now gives a negative age and is also
                    // STALE.
                    final long age = now - playlistLoader.timestamp;
                    // A non-positive maximum age disables the staleness check.
                    if (maxAgeMillisecs > 0)
                        okToLoad = (age >= 0 && age <= maxAgeMillisecs);
                    if (okToLoad) {
                        retVal = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // broadcasts or stores it as current.
                        AudioService.onPlaylistLoaded(retVal);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retVal;
    }


    /**
     * Updates both the field used in broadcasts and the stored copy that getStatus reads; the two
     * always change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }


    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty name fails before any store is created, and the
        // status still ends as ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the store exists, so if the service is destroyed mid-save,
        // onDestroy leaves this store running.
        setStatus(PlaylistStatus.SAVING);
        // Replacing the shared store means a cancel during the save targets this store and not a
        // finished load.
        playlistLoader = new Playlist.PlaylistStore(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    // Handles the intents delivered to this service via startService().
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers one intent at a time on its worker thread, so jobs never overlap,
        // but main-thread code can still read the fields meanwhile.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the name is checked, so isLoading reports true from the
                // start of the job.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets a one-day limit, while createLoadIntent sends
                // 0 to disable the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a playlist loaded just before a
                // cancel is not made current, although loadPlaylist has already passed it to
                // AudioService.
                if (this.cancelled
                        || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                        || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    final Intent sending = new Intent();
                    sending.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    sending.addCategory(Intent.CATEGORY_DEFAULT);
                    sending.putExtra(EXTRA_STATUS, this.status.name());
                    sending.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(sending);
                }
                else if (playlist != null) {
                    final Intent sending = new Intent();
                    sending.setAction(BROADCAST_PLAYLIST_LOADED);
                    sending.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    sending.putExtra(EXTRA_FILENAME, filename);
                    sending.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(sending);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is copied to a local, so the job keeps using the same
                // source even if another caller replaces it.
                final Playlist srcPlaylist = currentPlaylist;
                if (srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = srcPlaylist.id;
                // Each of the four ids must name a string array resource; an id missing from the
                // intent defaults to 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test, since "".equals(null) is false; savePlaylist
                // then rejects it with ERROR_SAVING.
                final boolean save = (!"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;

                // A cancel that arrived before the build begins stops the job without creating an
                // expander.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                    return;
                }
                else if (srcPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The new playlist keeps the source's id and name; the next lines copy
                        // artist, year, album and genre.
                        this.playlistExpander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                        if (this.playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            this.playlistExpander.artist = srcPlaylist.artist;
                            this.playlistExpander.year = srcPlaylist.year;
                            this.playlistExpander.album = srcPlaylist.album;
                            this.playlistExpander.genre = srcPlaylist.genre;
                            expandedPlaylist = this.playlistExpander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after the build, so a cancel during the build discards its result even
                // if a playlist was returned.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; the playlist is then made current and broadcast,
                    // and saved last.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent sending = new Intent();
                        sending.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        sending.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        sending.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(sending);
                    }
                    // A save moves the status from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING, with its own broadcast.
                    if (save) savePlaylist(expandedPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist turns this into ERROR_SAVING and an
                // error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }


    /**
     * Uses the same preferences file and key that getStatus reads; commit writes synchronously,
     * which is acceptable because it runs on the worker thread.
     */
    private void storeStatus(String keyName, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(keyName, status.name());
                editor.commit();
            }
        }
    }

}
