/*
 * Runs playlist load, expand and save jobs as a background IntentService, one queued intent at a
 * time, and reports each result to the app through local broadcasts. Each job moves a
 * PlaylistStatus through steps such as LOADING, FRESH, EXPANDING, SAVING or an error. Every
 * setStatus call also writes the status to private SharedPreferences, so other components can poll
 * it with readStatus, isLoading, isSaving and isExpanding. A successful load or expansion stores
 * its playlist in the static sharedPlaylist, which later expand and save intents take as their
 * input. A cancel intent is caught in onStartCommand, which flags the running store or expander
 * and stops the service.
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

public class Audioplayer_1588095397_06099331f0_PlaylistManager extends IntentService {
    /**
     * Ends with a dot so action and broadcast names can be appended directly; SP_NAME strips that
     * dot again.
     */
    private static final String PACKAGE_PREFIX =
        "com.pridania.ramadhan_playstore1.Audioplayer_1588095397_06099331f0.PlaylistManager.";

    private static final String ACTION_PREFIX = PACKAGE_PREFIX + "action.";
    /**
     * Extra keys are built from a shorter base than PACKAGE_PREFIX, so senders and receivers must
     * use these constants rather than derive names from getPackagePrefix.
     */
    private static final String EXTRA_PREFIX = "com.pridania.ramadhan_playstore1.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    //For the broadcast actions, extras FILENAME and STATUS are included where applicable.
    //Extra FILENAME can be null for an EXPANDING playlist that won't be saved.
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * Read by the load action; a value of 0 or less turns the age check in loadPlaylist off, and
     * an absent extra falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name, taken from the status field at the moment the broadcast is
     * built.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * The preferences file name is PACKAGE_PREFIX with its final dot removed; readStatus and
     * saveStatus must both use it.
     */
    private static final String SP_NAME = PACKAGE_PREFIX.replaceAll("\\.$", "");
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives any single service instance; it is written on the worker thread by
     * load and expand and exposed through getSharedPlaylist, with no locking.
     */
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only in onStartCommand and never cleared in this class, so once set it marks the rest of
     * this instance's work as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * assigns and uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore store;
    /**
     * In-memory copy of the last status; broadcasts read this field, while other components read
     * the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1588095397_06099331f0_PlaylistManager() {
        super("Audioplayer_1588095397_06099331f0_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1588095397_06099331f0_PlaylistManager.ACTION_LOAD, null,
                                   context, Audioplayer_1588095397_06099331f0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   //Always load playlist
        return intent;
    }

    /**
     * Returns the stored playlist only when it loaded fully and is young enough; any other outcome
     * returns null and leaves the reason in status for onHandleIntent's broadcast. Example: with
     * maxAgeMillis at one day (86,400,000) and a timestamp 90,000,000 ms old, the age exceeds the
     * limit and the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.store = new Playlist.PlaylistStore();
        if (this.store == null)
            return null;
        PlaylistStatus status;
        try {
            // Taken before load, so time spent reading does not count toward the playlist's age.
            long timeNow = System.currentTimeMillis();
            this.store.load(this, filename);
            // A cancel returns without setting a status, so it stays LOADING; onHandleIntent then
            // reports the cancellation from store.isCancelled(). A failure is ERROR_LOADING.
            if (this.store.isCancelled() || this.store.hasFailed()) {
                if (!this.store.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long playlistAge = timeNow - this.store.timestamp;
            // A negative age, from a timestamp later than now, is treated as stale too; a
            // maxAgeMillis of 0 skips the check.
            if (maxAgeMillis > 0 && (0 > playlistAge || playlistAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = this.store.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            // Only the local is set here; setStatus below persists it, and playlist is still null,
            // so null is returned.
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written; the stored text must be a PlaylistStatus
     * constant name because valueOf converts it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            String statusName = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPackagePrefix() {return PACKAGE_PREFIX;}

    /**
     * Lets other components supply the playlist that a following expand or save intent works on.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Saves through a new PlaylistStore built from the playlist; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistStore(playlist);
            if (this.store == null)
                return;
            try {
                this.store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted copy in step; call it before broadcastError, which reports
     * the field's current value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the status is stored before the following broadcast goes out
     * and a readStatus call elsewhere can see it.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor editor = sp.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    //All params can be null.
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {return sharedPlaylist;}


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so both report true during
        // an expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //A running load is cancelled on destruction; a running save is left to finish.
    @Override
    public void onDestroy() {
        // Tests the in-memory status field, so only a save running in this instance is spared; the
        // store is flagged by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (this.store != null && (this.store.isPending() || this.store.isRunning()))
                this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isLoading reports true while the filename is still
            // being checked.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is one day; createLoadIntent sends 0 to skip it.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Checked before the null result, so a cancelled load reports CANCELLED_LOADING
            // through an error broadcast instead of a not-loaded broadcast; loadPlaylist leaves
            // status at LOADING for a cancel.
            if (cancelled || (this.store != null && this.store.isCancelled())
                          || (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Reached for STALE, NOT_FOUND and ERROR_LOADING; the status extra tells receivers
            // which one.
            if (playlist == null) {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                return;
            }
            if (playlist != null) {
                Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast, so receivers can fetch the new playlist with
                // getSharedPlaylist.
                sharedPlaylist = playlist;
                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(playlistLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion starts from sharedPlaylist, so a load or setSharedPlaylist must come
            // first; without one it ends in ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = sharedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            final String playlistId = playlist.id;
            // Each id defaults to 0 when its extra is missing; all four must name string arrays,
            // because getStringArray throws Resources.NotFoundException for an id it cannot find
            // and nothing here catches it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename still honours the flag and then
            // reaches savePlaylist, which reports ERROR_SAVING.
            final boolean save = "".equals(filename) ? false
                                 : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The expander keeps the source playlist's id and name, and the lines below
                    // copy its author, artwork, subtitle and genre.
                    this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expander.subtitle = playlist.subtitle;
                        expander.genre = playlist.genre;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives from onStartCommand during addTracks or build is detected here
            // and takes precedence over an error.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            //Got an expanded playlist; set as current and continue
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
                Intent playlistExpandedIntent = new Intent();
                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sharedPlaylist = expandedPlaylist;
                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(playlistExpandedIntent);
            }
            if (save) {
                savePlaylist(expandedPlaylist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist once its checks pass.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = sharedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            //No need to stop service; this was already done in onStartCommand()
        }
    }

    //A cancel action sets the cancelled flag, cancels any running load, save or expansion
    //and stops the service. onHandleIntent checks these flags after loading and expanding.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a job that onHandleIntent is still running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (this.store != null)
                this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        // The cancel intent is still handed to super, so it is queued and later reaches the empty
        // cancel branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
