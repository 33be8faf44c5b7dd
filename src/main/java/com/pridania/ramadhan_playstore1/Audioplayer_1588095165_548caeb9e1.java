/*
 * Keeps the screen in step with two sources through local broadcasts registered in onCreate. The
 * first is the playlist manager, whose loaded or expanded playlist goes to the adapter; the second
 * is the cache service, whose status, download, delete and error broadcasts redraw the rows and
 * the menu. The cache is reached only once the service is bound, so each use checks cache for
 * null, and rows show a blank status until then. Track info passes through a progress dialog and
 * then one of three callbacks, which fill the info fields, build the dialog text and swap the
 * dialogs.
 */
package com.pridania.ramadhan_playstore1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

/**
 * The audio player screen. It asks its PlaylistManager to load its playlist file; the first time,
 * it expands the playlist from its string arrays and has it saved. Tapping a track plays it
 * through AudioService; a long press selects a track for the menu's Track info, Download and
 * Delete, which go to the bound AudioCacheService. The other player screens extend this one and
 * differ only in their PlaylistManager and their playlist resources.
 */
public class Audioplayer_1588095165_548caeb9e1 extends Activity {
    /**
     * Start of the extra names that the manager's EXPAND action reads.
     */
    private static final String EXTRA_PREFIX = "com.pridania.ramadhan_playstore1.PlaylistManager.extra.";
    /**
     * Start of the cache service's broadcast names; the receiver listens for four of them.
     */
    private static final String CACHE_BROADCAST = "com.pridania.ramadhan_playstore1.AudioCache.broadcast.";
    /**
     * Ids for showDialog and removeDialog, for which onCreateDialog builds each dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Resource ids of this screen's playlist, given by the constructor; a subclass passes its own.
     */
    private final int nameRes;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int trackTypesRes;
    private final int artworkRes;

    /**
     * Package-private so the static nested callbacks can set them; errorMessage is written by
     * TrackPlaybackListener.onFailure and by showError.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoGenre;
    String infoComment;
    String infoUrl;
    boolean trackInfoLoaded;
    /**
     * The text the track info dialog shows, built by applyTrackInfo.
     */
    private CharSequence trackInfoText;
    /**
     * Kept so that onDestroy can cancel a running metadata read; the callbacks set it back to
     * null.
     */
    private AsyncTask<?, ?, ?> trackInfoRequest;
    /**
     * The track that the menu acts on: the one last tapped or long pressed.
     */
    private AudioItem selectedTrack;
    /**
     * Null until the service connection is made, and null again after it is lost.
     */
    AudioCacheApi cache;
    private TrackAdapter adapter;
    private TextView errorView;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Built on each broadcast because getManagerPrefix may be overridden.
            String managerBroadcast = getManagerPrefix() + "broadcast.";

            if ((managerBroadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                // The manager found no usable playlist file, so a playlist is expanded from
                // resources.
                expandPlaylist();
            } else if ((managerBroadcast + "PLAYLIST_LOADED").equals(action)
                || (managerBroadcast + "PLAYLIST_EXPANDED").equals(action)) {
                adapter.setPlaylist(getPlaylist());
            } else if ((CACHE_BROADCAST + "ERROR").equals(action)) {
                // The ERROR_MESSAGE extra is shown when present, and the FILE extra otherwise.
                String message = intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.ERROR_MESSAGE");
                showError(message != null ? message : intent.getStringExtra("com.pridania.ramadhan_playstore1.extra.FILE"));
                adapter.notifyDataSetChanged();
            } else {
                // Covers STATUS_CHANGE, DOWNLOADED and DELETED, after which row statuses and the
                // Download and Delete items may have changed.
                adapter.notifyDataSetChanged();
                prepareTrackMenu(Audioplayer_1588095165_548caeb9e1.this);
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps the service, which is then used only through AudioCacheApi.
            cache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
            // Each screen's cache file is named after its runtime class, so screens keep separate
            // caches.
            cache.switchToFile(getCacheFilename());
            // Rows drawn before binding had blank statuses and are redrawn now.
            adapter.notifyDataSetChanged();
            prepareTrackMenu(Audioplayer_1588095165_548caeb9e1.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on, menu preparation disables Download and Delete until the service is
            // bound again.
            cache = null;
        }
    };

    /**
     * Uses this screen's own resources; the subclass goes through the protected constructor
     * instead.
     */
    public Audioplayer_1588095165_548caeb9e1() {
        this(R.string.playlist_1165, R.array.files_1165, R.array.titles_1165,
            R.array.descriptions_1165, R.array.track_types_1165, R.drawable.artwork_1165);
    }

    protected Audioplayer_1588095165_548caeb9e1(int nameRes, int filesRes, int titlesRes,
                                                int descriptionsRes, int trackTypesRes, int artworkRes) {
        this.nameRes = nameRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.trackTypesRes = trackTypesRes;
        this.artworkRes = artworkRes;
    }

    /**
     * Each subclass routes this to its own manager class; expandPlaylist also takes its target
     * component from here.
     */
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1588095165_548caeb9e1_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The start of the manager's action and broadcast names.
     */
    protected String getManagerPrefix() {
        return Audioplayer_1588095165_548caeb9e1_PlaylistManager.getNamePrefix();
    }

    /**
     * The current playlist is kept by the manager class through static methods, which are read
     * here and by the receiver.
     */
    protected Playlist getPlaylist() {
        return Audioplayer_1588095165_548caeb9e1_PlaylistManager.getCurrentPlaylist();
    }

    protected void setPlaylist(Playlist playlist) {
        Audioplayer_1588095165_548caeb9e1_PlaylistManager.setCurrentPlaylist(playlist);
    }

    protected TrackResolver.PlaybackListener createPlaybackListener(AudioItem item) {
        return new TrackPlaybackListener(this, item);
    }

    protected MetadataCallback createMetadataCallback(AudioItem item) {
        return new TrackMetadataCallback(this, item);
    }

    protected Runnable createNoMetadataTask(AudioItem item) {
        return new NoMetadataTask(this, item);
    }

    protected Runnable createTrackInfoFailureTask() {
        return new TrackInfoFailureTask(this);
    }

    private String getPlaylistFilename() {
        // Example: this class reads and writes Audioplayer_1588095165_548caeb9e1.playlist, while a
        // subclass uses its own class name, since the runtime class is used.
        return getClass().getSimpleName() + ".playlist";
    }

    private String getCacheFilename() {
        return getClass().getSimpleName() + ".cache";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        ((TextView) findViewById(R.id.playlist_name)).setText(nameRes);
        errorView = findViewById(R.id.error_message);
        // Glide loads the artwork drawable into the header image.
        Glide.with(this).load(artworkRes).into((ImageView) findViewById(R.id.artwork));

        RecyclerView trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new TrackAdapter(this);
        trackList.setAdapter(adapter);

        String managerBroadcast = getManagerPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(managerBroadcast + "PLAYLIST_LOADED");
        filter.addAction(managerBroadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(managerBroadcast + "PLAYLIST_EXPANDED");
        filter.addAction(CACHE_BROADCAST + "STATUS_CHANGE");
        filter.addAction(CACHE_BROADCAST + "DOWNLOADED");
        filter.addAction(CACHE_BROADCAST + "DELETED");
        filter.addAction(CACHE_BROADCAST + "ERROR");
        // The broadcasts carry CATEGORY_DEFAULT, so the filter must list it to match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request below, so the manager's answer cannot arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        startService(createLoadIntent(getPlaylistFilename()));
        // Binding creates the cache service if needed, and onServiceConnected then points it at
        // this screen's cache file.
        bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first keeps broadcasts from reaching the adapter of a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);

        if (trackInfoRequest != null) {
            // Passing true interrupts the metadata read if it is still running.
            trackInfoRequest.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * The playlist file is missing, stale or broken: a new playlist is made the manager's current
     * one and expanded from this screen's arrays, then saved.
     */
    private void expandPlaylist() {
        // The id is the class name, which AudioService compares to pick up this playlist when it
        // is loaded or expanded.
        Playlist playlist = new Playlist(getClass().getSimpleName(), getString(nameRes));
        // Points at the artwork drawable among this app's resources.
        playlist.artwork = "android.resource://" + getPackageName() + "/" + artworkRes;
        setPlaylist(playlist);

        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND");
        // The component comes from the load intent, so the EXPAND action goes to this screen's own
        // manager.
        intent.setComponent(createLoadIntent(null).getComponent());
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesRes);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesRes);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsRes);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesRes);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
        // The result is saved to the same playlist file, so the next start loads it instead of
        // expanding again.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * A null message clears the text.
     */
    private void showError(String message) {
        errorMessage = message;
        errorView.setText(message);
    }

    /**
     * selectedTrack is set so the menu acts on the tapped track, and errorMessage is cleared so a
     * message left from an earlier track is not shown again.
     */
    void playTrack(AudioItem item) {
        selectedTrack = item;
        errorMessage = null;
        new TrackResolver(this, cache).resolve(item, createPlaybackListener(item));
        showError(errorMessage);
        prepareTrackMenu(this);
    }

    /**
     * Static so the nested listener can call it with the activity it holds.
     */
    static void handleTrackResult(Audioplayer_1588095165_548caeb9e1 activity, AudioItem item, TrackResult result) {
        Playlist playlist = activity.getPlaylist();
        // The index lets AudioService go on with the tracks after this one; for example, the item
        // at index 2 plays, and then index 3 follows.
        AudioService.play(activity, playlist, playlist.tracks.indexOf(item), result.path);
    }

    /**
     * Shows the progress dialog and reads the track's metadata; a track without metadata shows
     * its title and URL only.
     */
    private void requestTrackInfo(AudioItem item) {
        // trackInfoLoaded stays false until a callback has filled the fields.
        trackInfoLoaded = false;
        showDialog(DIALOG_LOADING_TRACK_INFO);

        if (item.hasMetadata()) {
            trackInfoRequest = new TrackResolver(this, cache)
                .readMetadata(item, createMetadataCallback(item), createTrackInfoFailureTask());
        } else {
            // This runs at once on the calling thread, so the progress dialog is replaced by the
            // info dialog straight away.
            createNoMetadataTask(item).run();
        }
    }

    /**
     * Static so the nested callback classes can reach the private field.
     */
    static void clearTrackInfoRequest(Audioplayer_1588095165_548caeb9e1 activity) {
        activity.trackInfoRequest = null;
    }

    /**
     * Puts the info fields into the text of the track info dialog, which is made anew when next
     * shown; empty fields are left out.
     */
    static void applyTrackInfo(Audioplayer_1588095165_548caeb9e1 activity) {
        StringBuilder text = new StringBuilder();
        appendInfo(activity, text, R.string.info_artist, activity.infoArtist);
        appendInfo(activity, text, R.string.info_album, activity.infoAlbum);
        appendInfo(activity, text, R.string.info_year, activity.infoYear);
        appendInfo(activity, text, R.string.info_genre, activity.infoGenre);
        appendInfo(activity, text, R.string.info_comment, activity.infoComment);
        appendInfo(activity, text, R.string.info_url, activity.infoUrl);
        // trim drops the newline after the last line; with every field empty, the text is empty.
        activity.trackInfoText = text.toString().trim();
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    private static void appendInfo(Context context, StringBuilder text, int labelRes, String value) {
        if (value != null && value.length() > 0) {
            // The label string is formatted with the value as its argument.
            text.append(context.getString(labelRes, value)).append('\n');
        }
    }

    /**
     * Has the menu made anew for the selected track and the cache's state of it.
     */
    static void prepareTrackMenu(Audioplayer_1588095165_548caeb9e1 activity) {
        // onPrepareOptionsMenu runs again before the menu is next shown.
        activity.invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.track_info, Menu.NONE, R.string.track_info);
        menu.add(Menu.NONE, R.id.download, Menu.NONE, R.string.download);
        menu.add(Menu.NONE, R.id.delete, Menu.NONE, R.string.delete);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Example: with nothing selected, all items are disabled; with a selection but no binding,
        // only Track info is enabled; once bound and not cached, Download is added; when cached,
        // Delete replaces Download.
        boolean cached = selectedTrack != null && cache != null && cache.isCached(selectedTrack.url);
        menu.findItem(R.id.track_info).setEnabled(selectedTrack != null);
        menu.findItem(R.id.download).setEnabled(selectedTrack != null && cache != null && !cached);
        menu.findItem(R.id.delete).setEnabled(cached);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Without a selection, every item falls through to the default handling.
        if (selectedTrack == null) {
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.track_info) {
            requestTrackInfo(selectedTrack);
        } else if (id == R.id.download && cache != null) {
            // Any change shows on screen once the cache broadcasts it to the receiver.
            cache.enqueueDownload(selectedTrack.url);
        } else if (id == R.id.delete && cache != null) {
            cache.deleteItem(selectedTrack.url);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_LOADING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        } else if (id == DIALOG_TRACK_INFO) {
            // Takes infoTitle and trackInfoText only when it is built, and showDialog reuses a
            // built dialog until it is removed.
            return new AlertDialog.Builder(this)
                .setTitle(infoTitle)
                .setMessage(trackInfoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Lists the playlist's tracks, each with its cache status.
     */
    static final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        private final Audioplayer_1588095165_548caeb9e1 activity;
        /**
         * Set by the receiver once the manager reports a loaded or expanded playlist.
         */
        private Playlist playlist;

        TrackAdapter(Audioplayer_1588095165_548caeb9e1 activity) {
            this.activity = activity;
        }

        void setPlaylist(Playlist playlist) {
            this.playlist = playlist;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // With no playlist yet there are no rows, so onBindViewHolder never reads a null
            // playlist.
            return playlist != null ? playlist.tracks.size() : 0;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = playlist.tracks.get(position);
            AudioCacheApi cache = activity.cache;
            holder.title.setText(item.title);
            // Shows the status name of the cache's item for the track URL, or a blank until the
            // service is bound.
            holder.status.setText(cache != null ? cache.getCacheItem(item.url).status.name() : "");
            // The listeners capture this row's track and are set again on each rebind as views are
            // recycled.
            holder.itemView.setOnClickListener(view -> activity.playTrack(item));
            // A long press selects the track without playing it and opens the menu for it.
            holder.itemView.setOnLongClickListener(view -> {
                activity.selectedTrack = item;
                prepareTrackMenu(activity);
                activity.openOptionsMenu();
                return true;
            });
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            status = view.findViewById(R.id.track_status);
        }
    }

    /**
     * Forwards a successful result for the item to the activity's static handler.
     */
    static final class TrackPlaybackListener implements TrackResolver.PlaybackListener {
        final Audioplayer_1588095165_548caeb9e1 activity;
        final AudioItem item;

        TrackPlaybackListener(Audioplayer_1588095165_548caeb9e1 audioplayer, AudioItem audioitem) {
            activity = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onResult(TrackResult trackresult) {
            Audioplayer_1588095165_548caeb9e1.handleTrackResult(activity, item, trackresult);
        }

        @Override
        public final void onFailure(String message, int errorCode) {
            // Only these two codes record the message; any other failure code is ignored.
            if (errorCode == TrackResolver.ERROR_UNSUPPORTED_URL || errorCode == TrackResolver.ERROR_NO_URL) {
                activity.errorMessage = message;
            }
        }

    }

    /**
     * Fills the activity's track info fields for the item and shows the track info dialog.
     */
    static final class TrackMetadataCallback implements MetadataCallback {
        final Audioplayer_1588095165_548caeb9e1 activity;
        final AudioItem item;

        TrackMetadataCallback(Audioplayer_1588095165_548caeb9e1 audioplayer, AudioItem audioitem) {
            activity = audioplayer;
            item = audioitem;
        }

        @Override
        public final void onMetadata(TrackMetadata trackmetadata) {
            // The progress dialog is removed and the request dropped before the fields are set.
            activity.removeDialog(DIALOG_LOADING_TRACK_INFO);
            Audioplayer_1588095165_548caeb9e1.clearTrackInfoRequest(activity);
            activity.infoTitle = item.title;
            // Null metadata leaves artist, album and year blank, which appendInfo then leaves out.
            if (trackmetadata != null) {
                activity.infoArtist = trackmetadata.artist;
                activity.infoAlbum = trackmetadata.album;
                activity.infoYear = trackmetadata.year;
            }
            else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            // The comment is always cleared, because metadata never supplies one.
            activity.infoComment = "";
            activity.infoUrl = item.url;
            Audioplayer_1588095165_548caeb9e1.applyTrackInfo(activity);
            activity.trackInfoLoaded = true;
            Audioplayer_1588095165_548caeb9e1.prepareTrackMenu(activity);
            // Shown after applyTrackInfo removed the old dialog, so it is rebuilt with the new
            // text.
            activity.showDialog(DIALOG_TRACK_INFO);
        }

    }

    /**
     * Shows the info dialog with only the item's title and URL; every other field is blank.
     */
    static final class NoMetadataTask implements Runnable {
        final Audioplayer_1588095165_548caeb9e1 activity;
        final AudioItem item;

        NoMetadataTask(Audioplayer_1588095165_548caeb9e1 audioplayer, AudioItem audioitem) {
            activity = audioplayer;
            item = audioitem;
        }

        @Override
        public final void run() {
            activity.removeDialog(DIALOG_LOADING_TRACK_INFO);
            Audioplayer_1588095165_548caeb9e1.clearTrackInfoRequest(activity);
            // Here the menu is prepared before applyTrackInfo, the reverse of the metadata callback.
            Audioplayer_1588095165_548caeb9e1.prepareTrackMenu(activity);
            // Fields from an earlier track are all overwritten, so nothing stale reaches the
            // dialog.
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoComment = "";
            activity.infoUrl = item.url;
            Audioplayer_1588095165_548caeb9e1.applyTrackInfo(activity);
            activity.trackInfoLoaded = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }

    }

    /**
     * Closes the loading dialog and reports that track info could not be obtained.
     */
    static final class TrackInfoFailureTask implements Runnable {
        final Audioplayer_1588095165_548caeb9e1 activity;

        TrackInfoFailureTask(Audioplayer_1588095165_548caeb9e1 audioplayer) {
            activity = audioplayer;
        }

        @Override
        public final void run() {
            // The loading dialog is removed and no info dialog is shown.
            activity.removeDialog(DIALOG_LOADING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
