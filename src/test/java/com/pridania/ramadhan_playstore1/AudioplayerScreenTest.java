/*
 * Drives the three Audioplayer_ screens through Robolectric and Host. Each test builds a screen
 * and lets Host run the services it starts until the track list shows the expected rows. It then
 * acts on rows by click or by the long-press menu, or calls the screen directly. ShadowMediaPlayer
 * and ShadowMediaMetadataRetriever are primed with the tracks' data sources, and a create listener
 * collects each player's shadow so tests read its data source and state. Titles and files come
 * from resource arrays; one test saves its own playlist that points at an AudioServer.
 */
package com.pridania.ramadhan_playstore1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreenTest {
    private static final String CACHE = "com.pridania.ramadhan_playstore1.AudioCache.broadcast.";
    /**
     * Filled by the create listener that playable sets, in creation order; playerState reads the
     * newest.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * Reads only the rows the RecyclerView has laid out, so it matches the playlist only when
     * every track fits on screen.
     */
    private static String[] shownTitles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.tracks);
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = text(list.getChildAt(i), R.id.track_title);
        }
        return titles;
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.tracks);
    }

    /**
     * setup() takes the activity through create, start and resume; Host then runs until trackCount
     * rows are laid out, failing after 20 seconds.
     */
    private Activity showScreen(Host host, Class<? extends Activity> type, int trackCount) {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        host.runUntil(() -> list(screen).getChildCount() == trackCount);
        return screen;
    }

    /**
     * Each URL gets media 1000 ms long with no preparation delay, so a started player completes
     * after 1000 ms of looper time.
     */
    private void playable(String... urls) {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (String url : urls) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    private ShadowMediaPlayer.State playerState() {
        return players.get(players.size() - 1).getState();
    }

    @Test
    public void eachScreenExpandsItsPlaylistFirstAndLoadsItAfterwards() {
        Class<?>[] screens = {Audioplayer_1588095165_548caeb9e1.class,
            Audioplayer_1588095397_06099331f0.class, Audioplayer_1588095161_610bc1e2f7.class};
        // The managers expose different prefix methods; each broadcast action is that prefix plus
        // "broadcast." and the event name.
        String[] managers = {Audioplayer_1588095165_548caeb9e1_PlaylistManager.getNamePrefix(),
            Audioplayer_1588095397_06099331f0_PlaylistManager.getPackagePrefix(),
            Audioplayer_1588095161_610bc1e2f7_PlaylistManager.getPackagePrefix()};
        int[] titles = {R.array.titles_1165, R.array.titles_1397, R.array.titles_1161};
        List<String> actions = new ArrayList<>();
        for (String manager : managers) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
                actions.add(manager + "broadcast." + name);
            }
        }
        Host host = new Host(actions.toArray(new String[0]));

        for (int i = 0; i < screens.length; i++) {
            String[] expected = host.app.getResources().getStringArray(titles[i]);
            // The first launch must expand its playlist from resources and save it before the list
            // shows every title.
            ActivityController<? extends Activity> first =
                Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup();
            host.await(managers[i] + "broadcast.PLAYLIST_SAVED");
            host.runUntil(() -> list(first.get()).getChildCount() == expected.length);
            assertArrayEquals(expected, shownTitles(first.get()));
            // A phone keeps the grid's count.
            assertEquals(1, ((GridLayoutManager) list(first.get()).getLayoutManager()).getSpanCount());
            RecyclerView firstList = list(first.get());
            // Destroying the screen must detach the adapter from its list.
            first.pause().stop().destroy();
            assertNull(firstList.getAdapter());

            // Broadcasts are cleared so an expand from the first launch cannot count; the second
            // launch must load the saved playlist without expanding.
            host.broadcasts.clear();
            Activity second = showScreen(host, screens[i].asSubclass(Activity.class), expected.length);
            host.await(managers[i] + "broadcast.PLAYLIST_LOADED");
            assertNull(host.last(managers[i] + "broadcast.PLAYLIST_EXPANDED"));
            assertArrayEquals(expected, shownTitles(second));
        }
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void aLandscapeTabletGetsMoreColumns() {
        // This screen's resource playlist shows two rows.
        Activity screen = showScreen(new Host(), Audioplayer_1588095161_610bc1e2f7.class, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The list is 1264 px wide and the screen 800 px in portrait: 632 px cells come closest.
        assertEquals(2, ((GridLayoutManager) list(screen).getLayoutManager()).getSpanCount());
        // Attached again, the list keeps the count.
        ViewGroup parent = (ViewGroup) list(screen).getParent();
        RecyclerView list = list(screen);
        parent.removeView(list);
        parent.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void glideDecodesWithTheManifestModulesFormat() throws Exception {
        showScreen(new Host(), Audioplayer_1588095165_548caeb9e1.class, 3);
        // getDecodeFormat is not public, so reflection reads the format the manifest's Glide
        // module set.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void tappingATrackPlaysItsUrlAndThenTheNextTrack() {
        // Every file of the playlist is made playable, so playback can move on to the second
        // track.
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.files_1165);
        playable(files);
        Host host = new Host();
        Activity screen = showScreen(host, Audioplayer_1588095165_548caeb9e1.class, 3);

        list(screen).getChildAt(0).performClick();
        host.runUntil(() -> !players.isEmpty() && playerState() == ShadowMediaPlayer.State.STARTED);
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(files[0]), player.getDataSource());

        // 1001 ms of looper time passes the 1000 ms track length, so the same player completes and
        // must be started again on files[1].
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertEquals(DataSource.toDataSource(files[1]), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void aTrackThatCannotBeResolvedShowsItsMessage() {
        Audioplayer_1588095165_548caeb9e1 screen = (Audioplayer_1588095165_548caeb9e1)
            showScreen(new Host(), Audioplayer_1588095165_548caeb9e1.class, 3);
        // An empty URL gives the no-URL message built from the title; an ftp URL gives the
        // unsupported message built from the URL.
        screen.playTrack(new AudioItem("", "Untitled", "", "file"));
        assertEquals(screen.getString(R.string.track_has_no_url, "Untitled"),
            ((TextView) screen.findViewById(R.id.error_message)).getText().toString());
        screen.playTrack(new AudioItem("ftp://localhost/a.mp3", "Far", "", "file"));
        assertEquals(screen.getString(R.string.unsupported_track_url, "ftp://localhost/a.mp3"), screen.errorMessage);
    }

    @Test
    public void trackInfoShowsTheMetadataOrTheTitleAloneOrAFailure() {
        Host host = new Host();
        Activity screen = showScreen(host, Audioplayer_1588095397_06099331f0.class, 3);
        String[] files = screen.getResources().getStringArray(R.array.files_1397);
        // The first track gets artist and genre, the second throws on retrieval, and the third has
        // no metadata at all.
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ustadz Ahmad");
        ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[1]), new IllegalArgumentException());

        list(screen).getChildAt(0).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.track_info);
        // A progress dialog shows while the info is fetched; an AlertDialog titled with the
        // track's title replaces it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("On fasting", shadowOf(info).getTitle().toString());
        assertEquals("Artist: Ustadz Ahmad\nGenre: Talk\nAddress: " + files[0], shadowOf(info).getMessage().toString());

        // The third track has no metadata, so only the address line remains.
        list(screen).getChildAt(2).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.track_info);
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Live talk", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals("Address: " + files[2], shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // The first dialog is dismissed; the failing second track must show its message as a
        // toast.
        info.dismiss();
        list(screen).getChildAt(1).performLongClick();
        shadowOf(screen).clickMenuItem(R.id.track_info);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileUntilItIsDeleted() throws Exception {
        try (AudioServer server = new AudioServer(0)) {
            Host host = new Host(CACHE + "DOWNLOADED", CACHE + "DELETED");
            // The screen loads its saved playlist, whose track is on this test's server.
            String url = server.url("/audio/marhaban_ramadhan.mp3");
            String name = Audioplayer_1588095161_610bc1e2f7.class.getSimpleName();
            Playlist playlist = new Playlist(name, host.app.getString(R.string.playlist_1161));
            playlist.tracks.add(new AudioItem(url, "Marhaban Ramadhan", "Welcoming the month", "file"));
            // Saved under the screen's simple name plus .playlist, the file the screen must load
            // instead of its resource playlist.
            new Playlist.PlaylistStore(playlist).save(host.app, name + ".playlist");
            Activity screen = showScreen(host, Audioplayer_1588095161_610bc1e2f7.class, 1);

            list(screen).getChildAt(0).performLongClick();
            // The download menu item starts a cached download; the row's status text must then
            // turn to DOWNLOADED.
            shadowOf(screen).clickMenuItem(R.id.download);
            String path = host.await(CACHE + "DOWNLOADED").getStringExtra("com.pridania.ramadhan_playstore1.extra.TO_PATH");
            assertArrayEquals(AudioServer.body("/audio/marhaban_ramadhan.mp3"), Files.readAllBytes(new File(path).toPath()));
            host.runUntil(() -> text(list(screen).getChildAt(0), R.id.track_status).equals("DOWNLOADED"));

            // Both the URL and the cached path are playable, so the player's data source shows
            // which one the screen chose.
            playable(url, path);
            list(screen).getChildAt(0).performClick();
            host.runUntil(() -> !players.isEmpty() && playerState() == ShadowMediaPlayer.State.STARTED);
            assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());

            list(screen).getChildAt(0).performLongClick();
            // After the delete item, the file must be gone and the row's status back to READY.
            shadowOf(screen).clickMenuItem(R.id.delete);
            host.await(CACHE + "DELETED");
            assertFalse(new File(path).exists());
            host.runUntil(() -> text(list(screen).getChildAt(0), R.id.track_status).equals("READY"));
        }
    }
}
