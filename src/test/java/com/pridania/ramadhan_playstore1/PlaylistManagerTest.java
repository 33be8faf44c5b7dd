/*
 * Runs each of the three playlist manager services through the same load, expand, save and cancel
 * intents, and checks the broadcasts and static state each one leaves. The MANAGERS table holds
 * each service's class, intent prefix and static accessors as function references, so one test
 * body can drive all three. Each intent goes through a Host built from the manager's broadcast
 * names. send clears the recorded broadcasts, starts the intent and waits for the first reply.
 * status reduces that reply to "ACTION STATUS" so one string comparison checks both parts.
 */
package com.pridania.ramadhan_playstore1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Runs the three playlist managers through the same intents; each is its own code.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra-key prefix is the same for all three managers, while the action and broadcast
     * prefixes come from each manager's own prefix.
     */
    private static final String EXTRA = "com.pridania.ramadhan_playstore1.PlaylistManager.extra.";

    /**
     * Holds one manager's service class and its static getters and setters, which differ in name
     * between managers (getCurrentPlaylist, getSharedPlaylist, readStatus, getStatus).
     */
    private static final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Function<ContextWrapper, Boolean> expanding;

        Manager(Class<? extends Service> type, String prefix, Supplier<Playlist> current,
                Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status,
                Function<ContextWrapper, Boolean> expanding) {
            this.type = type;
            this.prefix = prefix;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
            this.expanding = expanding;
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager(Audioplayer_1588095165_548caeb9e1_PlaylistManager.class,
            Audioplayer_1588095165_548caeb9e1_PlaylistManager.getNamePrefix(),
            Audioplayer_1588095165_548caeb9e1_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1588095165_548caeb9e1_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1588095165_548caeb9e1_PlaylistManager::readStatus,
            Audioplayer_1588095165_548caeb9e1_PlaylistManager::isExpanding),
        new Manager(Audioplayer_1588095397_06099331f0_PlaylistManager.class,
            Audioplayer_1588095397_06099331f0_PlaylistManager.getPackagePrefix(),
            Audioplayer_1588095397_06099331f0_PlaylistManager::getSharedPlaylist,
            Audioplayer_1588095397_06099331f0_PlaylistManager::setSharedPlaylist,
            Audioplayer_1588095397_06099331f0_PlaylistManager::readStatus,
            Audioplayer_1588095397_06099331f0_PlaylistManager::isExpanding),
        new Manager(Audioplayer_1588095161_610bc1e2f7_PlaylistManager.class,
            Audioplayer_1588095161_610bc1e2f7_PlaylistManager.getPackagePrefix(),
            Audioplayer_1588095161_610bc1e2f7_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1588095161_610bc1e2f7_PlaylistManager::setCurrentPlaylist,
            Audioplayer_1588095161_610bc1e2f7_PlaylistManager::getStatus,
            Audioplayer_1588095161_610bc1e2f7_PlaylistManager::isExpanding),
    };

    /**
     * Gives the Host the five broadcast action names, e.g. prefix + "broadcast.PLAYLIST_SAVED".
     */
    private static Host host(Manager manager) {
        String broadcast = manager.prefix + "broadcast.";
        return new Host(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
            broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    /**
     * The action is built as prefix + "action." + action and the intent names the service class
     * explicitly. FILENAME is put even when it is null, which is how the SAVE-without-a-name case
     * is sent.
     */
    private static Intent intent(Host host, Manager manager, String action, String filename) {
        return new Intent(manager.prefix + "action." + action).setClass(host.app, manager.type)
            .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Points at four parallel resource arrays and asks for a save after expanding, which is why
     * callers wait for PLAYLIST_SAVED rather than PLAYLIST_EXPANDED.
     */
    private static Intent expand(Host host, Manager manager, String filename) {
        return intent(host, manager, "EXPAND", filename)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.files_1165)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.titles_1165)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions_1165)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types_1165)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Sends the intent and returns the manager's next broadcast.
     */
    private static Intent send(Host host, Intent intent) {
        // Clearing first makes get(0) the reply to this intent and not a broadcast left from an
        // earlier step.
        host.broadcasts.clear();
        host.start(intent);
        host.runUntil(() -> !host.broadcasts.isEmpty());
        return host.broadcasts.get(0);
    }

    private static String status(Intent broadcast) {
        // Keeps only the text after the last dot, so an action ending in
        // "broadcast.PLAYLIST_LOADED" with no STATUS extra becomes "PLAYLIST_LOADED null".
        return broadcast.getAction().replaceAll(".*\\.", "") + " "
            + broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandSavesAPlaylistThatLoadsBackWhole() {
        for (Manager manager : MANAGERS) {
            Host host = host(manager);
            Playlist playlist = new Playlist("recitations", "Recitations");
            playlist.artist = "Qari";
            playlist.year = "2020";
            playlist.album = "Juz Amma";
            playlist.genre = "Recitation";
            playlist.author = "Masjid";
            playlist.artwork = "android.resource://art";
            playlist.subtitle = "Evening";
            playlist.timestamp = 42;
            playlist.isRemote = true;
            playlist.generateUids = true;
            playlist.uid = "u1";
            // Every field is set to a non-default value so that fields() can detect any field the
            // save or load step drops.
            manager.setCurrent.accept(playlist);
            String[] files = host.app.getResources().getStringArray(R.array.files_1165);
            List<ShadowMediaPlayer> players = new ArrayList<>();
            // Records the shadow of each MediaPlayer as it is created, so players.get(0) is the
            // player that AudioService opens.
            ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
            for (String url : new String[] {"http://localhost/before.mp3", files[1]}) {
                // Each URL gets 1000 ms of duration and no preparation delay, so the player can
                // finish the first track and open files[1].
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
            // A track plays under the playlist's id while the playlist is expanded.
            AudioService.play(host.app, playlist, 0, "http://localhost/before.mp3");
            // Waits for the player to be started, so the expand happens while a track of this
            // playlist is playing.
            host.runUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);

            host.start(expand(host, manager, "recitations.json"));
            host.await("PLAYLIST_SAVED");
            // The first recorded action must be EXPANDED, so the expand is reported before the
            // save.
            assertEquals("PLAYLIST_EXPANDED", host.actions().get(0).replaceAll(".*\\.", ""));
            Playlist expanded = manager.current.get();
            // 1001 ms is just past the 1000 ms track, so the first track has ended. The test then
            // expects the player to be on files[1] from the expanded list.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
            assertEquals(DataSource.toDataSource(files[1]), players.get(0).getDataSource());
            host.destroy(AudioService.class);
            assertEquals(files.length, expanded.tracks.size());
            assertEquals(files[2], expanded.tracks.get(2).url);
            assertEquals("stream", expanded.tracks.get(2).type);
            assertEquals("Recitations", expanded.name);

            // Clearing the in-memory playlist makes the following LOAD rebuild it from the saved
            // file alone.
            manager.setCurrent.accept(null);
            assertEquals("PLAYLIST_LOADED null",
                status(send(host, intent(host, manager, "LOAD", "recitations.json"))));
            assertEquals(PlaylistStatus.FRESH, manager.status.apply(host.app));
            Playlist loaded = manager.current.get();
            // Compares one string built from every playlist and track field, so any field lost
            // between save and load changes the string.
            assertEquals(fields(expanded), fields(loaded));
        }
    }

    private static String fields(Playlist p) {
        StringBuilder text = new StringBuilder(p.id + p.name + p.artist + p.year + p.album + p.genre
            + p.author + p.artwork + p.subtitle + p.timestamp + p.isRemote + p.generateUids + p.uid);
        for (AudioItem item : p.tracks) {
            text.append('|').append(item.url).append(item.title).append(item.description).append(item.type);
        }
        return text.toString();
    }

    @Test
    public void loadReportsMissingBrokenAndStaleFiles() throws Exception {
        for (Manager manager : MANAGERS) {
            Host host = host(manager);
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND",
                status(send(host, intent(host, manager, "LOAD", "missing.json"))));

            // Mode 0 is MODE_PRIVATE. The file holds truncated JSON, which must be reported as
            // ERROR_LOADING rather than NOT_FOUND.
            try (OutputStream out = host.app.openFileOutput("broken.json", 0)) {
                out.write("{\"savedAt\":".getBytes());
            }
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING",
                status(send(host, intent(host, manager, "LOAD", "broken.json"))));

            manager.setCurrent.accept(new Playlist("talks", "Talks"));
            host.start(expand(host, manager, "talks.json"));
            host.await("PLAYLIST_SAVED");
            // Sleeping 30 ms makes the saved file older than the 10 ms maximum age, so the load
            // reports STALE.
            Thread.sleep(30);
            assertEquals("PLAYLIST_NOT_LOADED STALE", status(send(host,
                intent(host, manager, "LOAD", "talks.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L))));
            // An empty filename gives an ERROR broadcast, not PLAYLIST_NOT_LOADED.
            assertEquals("ERROR ERROR_LOADING", status(send(host, intent(host, manager, "LOAD", ""))));
        }
    }

    @Test
    public void expandAndSaveFailWithoutAPlaylistOrAFileName() {
        for (Manager manager : MANAGERS) {
            Host host = host(manager);
            manager.setCurrent.accept(null);
            assertEquals("ERROR ERROR_EXPANDING", status(send(host, expand(host, manager, "none.json"))));
            // A failed expand must leave the expanding flag false.
            assertFalse(manager.expanding.apply(host.app));
            assertEquals("ERROR ERROR_SAVING", status(send(host, intent(host, manager, "SAVE", "x.json"))));

            manager.setCurrent.accept(new Playlist("nasheeds", "Nasheeds"));
            // The playlist is set here, so this failure comes only from the null filename.
            assertEquals("ERROR ERROR_SAVING", status(send(host, intent(host, manager, "SAVE", null))));
            assertEquals(PlaylistStatus.ERROR_SAVING, manager.status.apply(host.app));
        }
    }

    @Test
    public void aCancelledManagerReportsItsLoadCancelled() {
        for (Manager manager : MANAGERS) {
            Host host = host(manager);
            // CANCEL is started without waiting for a reply. The next LOAD is expected to report
            // CANCELLED_LOADING.
            host.start(intent(host, manager, "CANCEL", null));
            assertEquals("ERROR CANCELLED_LOADING", status(send(host, intent(host, manager, "LOAD", "any.json"))));
            assertTrue(manager.status.apply(host.app) == PlaylistStatus.CANCELLED_LOADING);

            // An expand after the cancel ends in the one cancellation.
            manager.setCurrent.accept(new Playlist("duas", "Duas"));
            host.broadcasts.clear();
            host.start(expand(host, manager, "duas.json"));
            host.start(intent(host, manager, "SAVE", null));
            List<String> seen = new ArrayList<>();
            // Rebuilds seen from all recorded broadcasts on each pass and stops once the save
            // failure appears.
            host.runUntil(() -> {
                seen.clear();
                host.broadcasts.forEach(broadcast -> seen.add(status(broadcast)));
                return seen.contains("ERROR ERROR_SAVING");
            });
            // Exactly two broadcasts in this order: the expand reports its cancellation once, then
            // the null-name SAVE fails.
            assertEquals(List.of("ERROR CANCELLED_EXPANDING", "ERROR ERROR_SAVING"), seen);
            // Destroys this manager's service before the loop moves to the next manager.
            host.destroy(manager.type);
        }
    }
}
