/*
 * Runs playlist loading, expansion and saving as queued background work, reporting progress
 * through a status kept in SharedPreferences and results through local broadcasts. Each intent is
 * handled in onHandleIntent on the worker thread. LOAD reads a Playlist.PlaylistStore and checks
 * its age. EXPAND rebuilds the shared current playlist with tracks from four string-array
 * resources through a Playlist.PlaylistExpander and may then save it. SAVE writes the current
 * playlist. Cancel arrives through onStartCommand on the main thread, so the flag and the loader
 * and expander references it touches are volatile.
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

public class Audioplayer_1588095165_548caeb9e1_PlaylistManager extends IntentService {
    /**
     * PREFIX is the base for the action, broadcast and preference names; EXTRA_PREFIX is built
     * separately and does not use it.
     */
    private static final String PREFIX = "com.pridania.ramadhan_playstore1.Audioplayer_1588095165_548caeb9e1" + ".";
    private static final String ACTION_PREFIX = PREFIX + "PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_PREFIX = "com.pridania.ramadhan_playstore1.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String PREF_FILENAME = PREFIX + "PlaylistManager";
    public static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives any single instance of the service; it is written only
     * through setCurrentPlaylist, which the loaded and expanded broadcasts call.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the store of the latest load or save, replaced on each one, so onStartCommand and
     * onDestroy can cancel it from the main thread.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the latest status; setStatus also persists it, and the not-loaded and
     * error broadcasts send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never cleared in this instance, so any later load or expand it
     * runs reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1588095165_548caeb9e1_PlaylistManager() {
        super("Audioplayer_1588095165_548caeb9e1_PlaylistManager");
    }

    public static String getNamePrefix() {
        return ACTION_PREFIX;
    }

    @Override public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier intent: it marks the loader cancelled, cancels
     * the expander and stops the service.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy() {
        // While the status is SAVING the store is left alone so a save in progress keeps its
        // state; only running or pending loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	@Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				                                  AlarmManager.INTERVAL_DAY);
				Playlist playlist = null;
				
				// A null or empty name fails at once with ERROR_LOADING; the error broadcast then
				// carries no file name when it was null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAge);
				}
				// Checked after loadPlaylist returns because a cancel may arrive from the main
				// thread while the file is read; any of the three signals turns the result into
				// CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the shared current playlist, so without an earlier successful
				// load or expansion this action ends with ERROR_EXPANDING.
				Playlist playlist = getCurrentPlaylist();
				int filesResId, titlesResId, descsResId, typesResId;
				String filename = "";
				boolean saveAfterExpanding = false;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				String playlistId = null;

                if (playlist != null) {
					playlistId = playlist.id;
					filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null name still reads the flag; savePlaylist then rejects the name and
					// reports ERROR_SAVING after the expansion succeeds.
					if (!"".equals(filename)) {
						saveAfterExpanding =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
												   false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and name and
							// copies its timestamp, remote flag and uid settings, so the built
							// playlist keeps that identity while gaining the tracks from the four
							// resource arrays.
							expander = new Playlist.PlaylistExpander(playlist.id,
                                                                     playlist.name);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descsResId);
								trackTypes = res.getStringArray(typesResId);
								expander.timestamp = playlist.timestamp;
								expander.isRemote = playlist.isRemote;
								expander.generateUids = playlist.generateUids;
								expander.uid = playlist.uid;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Checked after building, since onStartCommand may cancel the expander while
					// tracks are being added.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist keeps the old ID, under which AudioService
						// finds the playlist it plays.
						AudioService.onPlaylistExpanded(playlist); // use old ID
                        broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							// Runs in the same intent, so the status goes EXPANDED, then SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or a missing name ends in
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the store loads and is fresh enough, otherwise null with the
     * status saying why. With maxAge 86400000 and a stored timestamp two hours old, age is
     * 7200000, within the limit, so the result is FRESH; at 25 hours it is STALE and null. A
     * timestamp later than now gives a negative age, which counts as stale unless maxAge is 0 or
     * less.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAge) {
		Playlist playlist = null;
		PlaylistStatus failureStatus = PlaylistStatus.UNKNOWN;

		loader = new Playlist.PlaylistStore();
		
		if (loader != null) {
			try {
				// Taken before the read, so time spent loading does not add to the measured age.
				long rightNow = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancel sets no status here; the caller checks for cancellation.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null; // caller must deal with cancellation
				}
                long age = rightNow - loader.timestamp;
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about fresh playlists; stale ones are dropped
					// without notice.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
				return playlist;
			} catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND, apart from other read errors, which
				// become ERROR_LOADING.
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failureStatus);
		}
		return playlist;
    }

    /**
     * Wraps the playlist in a new store that replaces the loader field, which makes onDestroy skip
     * it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = false;

		// Invalid input skips SAVING and goes straight to ERROR_SAVING; the error broadcast then
		// carries the name as given, or none when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			failed = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
	
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					failed = true;
				}
			}
		}
        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * Each change is persisted at once so readStatus, called from other components, sees the same
     * value as this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_KEY_STATUS, status);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored; a stored name that matches no constant
     * would make valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
			ctx.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			result =
				PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS,
									PlaylistStatus.UNKNOWN.name()));
		}
        return result;
    }

    /**
     * Counts EXPANDING as loading, just as isSaving counts it as saving.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs =
			getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows it.
				editor.commit();
			}
		}
	}

    private void broadcastPlaylistLoaded(String filename,
                                         Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is set before sending, so a receiver calling getCurrentPlaylist
			// sees the one named in the broadcast.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

    private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

    private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers whether the file was stale, missing or failed to read.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * File name and playlist id are added only when non-null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
    }

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent =
			new Intent(ACTION_LOAD, null, ctx, 
					   Audioplayer_1588095165_548caeb9e1_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check, so any playlist that reads without error
		// counts as FRESH.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
