/*
 * Drives AudioCacheService and FileDownloader end to end against a local AudioServer, with Host
 * running the started services and recording their local broadcasts. Most tests build a Host and
 * switch the service to a fresh cache file. They then call the service and block on broadcasts
 * whose action suffix names the outcome. Assertions check the broadcast order, the bytes on disk,
 * each URL's CacheItem status and the AudioCacheMap files written to app storage. The last test
 * drives an AudioCacheMap alone, with a capacity of two and a callback that records each eviction.
 */
package com.pridania.ramadhan_playstore1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.pridania.ramadhan_playstore1.CacheItem.CacheItemStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and extra prefixes; Host matches recorded actions by suffix, so tests name only the
     * tail, such as CACHE + "ERROR".
     */
    private static final String CACHE = "com.pridania.ramadhan_playstore1.AudioCache.broadcast.";
    private static final String DOWNLOADER = "com.pridania.ramadhan_playstore1.FileDownloader.broadcast.";
    private static final String EXTRA = "com.pridania.ramadhan_playstore1.extra.";

    /**
     * Subscribes to every broadcast these tests wait on; an action not listed here is never
     * recorded, so host.last returns null for it and await times out.
     */
    private static Host host() {
        return new Host(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "STATUS_CHANGE",
            CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR", CACHE + "DELETED", CACHE + "SAVED",
            CACHE + "LOADED", DOWNLOADER + "PROGRESS", DOWNLOADER + "CANCELLED", DOWNLOADER + "ERROR",
            "com.pridania.ramadhan_playstore1.AudioCacheUpdater.broadcast.SAVED");
    }

    /**
     * Clears earlier broadcasts first, so await cannot return the DOWNLOADED of a previous
     * download, and returns the TO_PATH extra of the new one.
     */
    private static String download(Host host, AudioCacheService cache, String url) {
        host.broadcasts.clear();
        assertTrue(cache.startDownload(url, false, false, null));
        return host.await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    /**
     * A cache file not saved yet is not found, which the service reports as an error.
     */
    private static AudioCacheService switchTo(Host host, String filename) {
        // Host builds and binds this same instance in its constructor, and service() returns the
        // cached one, so calls here reach the service other components bind to.
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchToFile(filename);
        // Blocks until the switch has reported, so the test's own calls and broadcasts start after
        // it.
        host.await(CACHE + "ERROR");
        return cache;
    }

    /**
     * An explicit intent with an action, which Host.start delivers to onStartCommand; Host skips
     * the cache service's intents only when they have no action.
     */
    private static Intent cacheIntent(Host host, String action, String filename) {
        return new Intent("com.pridania.ramadhan_playstore1.AudioCache.action." + action)
            .setClass(host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void aDownloadArrivesWholeAndIsThenInTheCache() throws Exception {
        // Port 0 lets the system pick a free port; server.url reads the bound port back.
        try (AudioServer server = new AudioServer(0)) {
            Host host = host();
            AudioCacheService cache = switchTo(host, "downloads");
            String url = server.url("/audio/a.mp3");

            String path = download(host, cache, url);
            // AudioServer.body regenerates the same 3 MB from the path, so the file must match the
            // served bytes exactly.
            assertArrayEquals(AudioServer.body("/audio/a.mp3"), Files.readAllBytes(new File(path).toPath()));
            // subList(0, 7) fixes only the opening sequence, so broadcasts that come after
            // DOWNLOADED do not affect the check.
            assertEquals(List.of("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.STATUS_CHANGE",
                    "AudioCache.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.PROGRESS",
                    "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED"),
                host.actions().subList(0, 7));
            // host.last returns the newest STATUS_CHANGE, which must carry DOWNLOADED as its
            // STATUS extra.
            assertEquals("DOWNLOADED", host.last(CACHE + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
            assertTrue(cache.isCached(url));

            host.broadcasts.clear();
            // A URL that is already cached must answer ALREADY_IN_CACHE with the same path as the
            // first download, and the service must leave the foreground.
            assertTrue(cache.enqueueDownload(url));
            assertEquals(path, host.await(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void refusedDownloadsEndInErrorsAndLeaveNoFile() throws Exception {
        try (AudioServer server = new AudioServer(0)) {
            Host host = host();
            AudioCacheService cache = switchTo(host, "refused");
            // The HTML page comes back 200 but typed text/html, the missing file as 404; each must
            // end in an ERROR whose FILE extra names that cause.
            for (String path : new String[] {"/page.html", "/missing.mp3"}) {
                String url = server.url(path);
                host.broadcasts.clear();
                assertTrue(cache.startDownload(url, false, false, null));
                String message = host.await(CACHE + "ERROR").getStringExtra(EXTRA + "FILE");
                assertTrue(message, message.contains(path.equals("/page.html") ? "text/html" : "404"));
                // Either failure leaves the item in ERROR and no file at the path the cache would
                // have used.
                assertEquals(CacheItemStatus.ERROR, cache.getCacheItem(url).status);
                assertFalse(new File(cache.getFilePath(url)).exists());
            }

            host.broadcasts.clear();
            // A downloader intent carrying only a target path and no action reports the
            // invalid-parameters string through FileDownloader's error broadcast.
            host.start(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "TO_PATH", "/tmp/x.mp3"));
            assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.await(DOWNLOADER + "ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));

            // With no active network, startDownload must return false and the service must leave
            // the foreground.
            shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            assertFalse(cache.startDownload(server.url("/audio/offline.mp3"), false, false, null));
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void aCancelledDownloadEndsCancelled() throws Exception {
        try (AudioServer server = new AudioServer(0)) {
            Host host = host();
            AudioCacheService cache = switchTo(host, "cancels");
            // /slow.mp3 stalls after 2.5 MB until server.release, so the download is still running
            // when it is cancelled.
            String url = server.url("/slow.mp3");
            assertTrue(cache.startDownload(url, false, false, null));
            host.await(DOWNLOADER + "PROGRESS");
            // Expects a maximum of 3 * 1048576 = 3145728 bytes and a current value within 8192 of
            // 2097152; the ints are compared as doubles with that delta.
            Notification progress = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
            assertEquals(3 * 1048576, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertEquals(2 * 1048576, progress.extras.getInt(Notification.EXTRA_PROGRESS), 8192);

            cache.cancelDownload(url);
            host.await(DOWNLOADER + "CANCELLED");
            // FileDownloader stopped itself; Android ends it, and its queue with it.
            host.destroy(FileDownloader.class);
            // Released only after the downloader is gone, so the rest of the body cannot finish
            // the download; the test then waits for the partial file to be removed.
            server.release();
            host.runUntil(() -> !new File(cache.getFilePath(url)).exists());
            // No DOWNLOADED may have been broadcast at any point, and the item must end CANCELLED.
            assertNull(host.last(CACHE + "DOWNLOADED"));
            assertEquals(CacheItemStatus.CANCELLED, cache.getCacheItem(url).status);
        }
    }

    @Test
    public void cancelIntentsReachOnlyTheDownloadTheyName() throws Exception {
        try (AudioServer server = new AudioServer(0)) {
            Host host = host();
            AudioCacheService cache = switchTo(host, "named");
            // A cancel without extras is meant for whatever runs.
            host.start(new Intent(FileDownloader.ACTION_CANCEL).setClass(host.app, FileDownloader.class));
            // The downloader reports CANCELLED even with nothing running, then is destroyed, so
            // the next download goes to a new instance.
            host.await(DOWNLOADER + "CANCELLED");
            host.destroy(FileDownloader.class);

            String slow = server.url("/slow.mp3");
            String queued = server.url("/audio/queued.mp3");
            String last = server.url("/audio/last.mp3");
            assertTrue(cache.startDownload(slow, false, false, null));
            // Waiting for progress makes slow the running download before queued is started behind
            // it.
            host.await(DOWNLOADER + "PROGRESS");
            assertTrue(cache.startDownload(queued, false, false, null));
            // The running download is another, so this cancel changes nothing.
            cache.cancelDownload(queued);
            assertTrue(cache.startDownload(last, false, false, null));
            // The intents reach the downloader while the slow download still runs.
            host.runUntil(() -> true);
            // The test waits for last, the final download started, then expects queued to have
            // downloaded despite its cancel, and no downloader error.
            server.release();
            host.runUntil(() -> cache.isCached(last));
            assertNull(host.last(DOWNLOADER + "ERROR"));
            assertEquals(CacheItemStatus.DOWNLOADED, cache.getCacheItem(queued).status);
        }
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        try (AudioServer server = new AudioServer(0)) {
            Host host = host();
            AudioCacheService cache = switchTo(host, "deletes");
            String first = server.url("/audio/first.mp3");
            String path = download(host, cache, first);
            // deleteItem returns true on request; the outcome arrives as a DELETED broadcast
            // carrying the removed path.
            assertTrue(cache.deleteItem(first));
            assertEquals(path, host.await(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
            assertFalse(new File(path).exists());
            assertFalse(cache.isCached(first));

            String second = server.url("/audio/second.mp3");
            String kept = download(host, cache, second);
            // A folder with a file in it cannot be deleted.
            new File(kept).delete();
            new File(kept, "inside").mkdirs();
            // deleteItem still returns true; the failure arrives as an ERROR whose message is the
            // unable-to-delete string formatted with the path.
            assertTrue(cache.deleteItem(second));
            assertEquals(host.app.getString(R.string.unable_to_delete_file, kept),
                host.await(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
    }

    @Test
    public void aSavedCacheLoadsInANewServiceAndAnOldOneFoldsIn() throws Exception {
        try (AudioServer server = new AudioServer(0)) {
            Host host = host();
            AudioCacheService cache = switchTo(host, "old");
            String oldUrl = server.url("/audio/old.mp3");
            String oldPath = download(host, cache, oldUrl);

            host.broadcasts.clear();
            // Switching away from old saves it first, so the SAVED broadcast names old, not a.
            cache.switchToFile("a");
            assertEquals("old", host.await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
            String url = server.url("/audio/new.mp3");
            String path = download(host, cache, url);
            host.broadcasts.clear();
            // The SAVE_CACHE intent for a goes through Host.start to onStartCommand and must
            // answer SAVED naming a.
            host.start(cacheIntent(host, "SAVE_CACHE", "a"));
            assertEquals("a", host.await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));

            // A new process: no map is held, so a new service reads the files.
            host.destroy(AudioCacheService.class);
            // Both names are reset, old included, so the later requestLoad of old must also read
            // its file from storage.
            AudioCacheService.registerMap("a", null);
            AudioCacheService.registerMap("old", null);
            AudioCacheService fresh = host.service(AudioCacheService.class);
            host.broadcasts.clear();
            fresh.switchToFile("a");
            assertEquals("a", host.await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
            assertTrue(fresh.isCached(url));
            assertEquals(path, fresh.getFilePath(url));
            // The loaded a holds only its own download; oldUrl stays untracked until old is folded
            // in.
            assertFalse(fresh.isTracked(oldUrl));
            host.broadcasts.clear();
            // LOAD_CACHE with a null filename must reload the current file, a.
            host.start(cacheIntent(host, "LOAD_CACHE", null));
            assertEquals("a", host.await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));

            host.broadcasts.clear();
            // Loading old into the service keeps a's entries: old's path returns unchanged and
            // new.mp3 stays cached.
            fresh.requestLoad("old");
            assertEquals("old", host.await(CACHE + "LOADED").getStringExtra(EXTRA + "FILENAME"));
            assertEquals(oldPath, fresh.getFilePath(oldUrl));
            assertTrue(fresh.isCached(url));
            // After folding in, the old cache file must be deleted and notfound_old set true in
            // the AudioCacheService preferences.
            host.runUntil(() -> !host.app.getFileStreamPath("old").exists());
            assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
        }
    }

    @Test
    public void aDownloadForAnotherCacheFileIsSavedInThatFile() throws Exception {
        try (AudioServer server = new AudioServer(0)) {
            Host host = host();
            AudioCacheService cache = switchTo(host, "b");
            // /slow.mp3 keeps the download running across the switch to c.
            String url = server.url("/slow.mp3");
            assertTrue(cache.startDownload(url, false, false, null));
            host.await(CACHE + "DOWNLOADING");
            // The switch saves b while its download is still in flight.
            cache.switchToFile("c");
            host.await(CACHE + "SAVED");
            host.broadcasts.clear();
            server.release();

            String path = host.await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
            // The AudioCacheUpdater SAVED broadcast must come before DOWNLOADED, so b's stored
            // file holds the finished item by the time DOWNLOADED is sent.
            int updated = host.actions().indexOf("AudioCacheUpdater.broadcast.SAVED");
            assertTrue(updated >= 0 && updated < host.actions().indexOf("AudioCache.broadcast.DOWNLOADED"));
            AudioCacheMap saved = AudioCacheMap.read(host.app, "b");
            assertTrue(saved.isCached(url));
            assertEquals(path, saved.getFilePath(url));
            assertEquals(CacheItemStatus.DOWNLOADED, saved.getStatus(url));
            // The service now uses c, which never tracked the URL.
            assertFalse(cache.isTracked(url));
        }
    }

    @Test
    public void aFullMapDropsItsEldestItemAndDeletesItsFile() throws Exception {
        Host host = host();
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the callback records each evicted URI with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
        String[] uris = {"http://localhost/1.mp3", "http://localhost/2.mp3", "http://localhost/3.mp3", "http://localhost/4.mp3"};
        List<File> files = new ArrayList<>();
        for (String uri : uris) {
            File file = new File(host.app.getFilesDir(), uri.substring(uri.lastIndexOf('/') + 1));
            files.add(file);
            // For 2.mp3 a non-empty folder stands in the file's place, so its deletion fails and
            // the callback gets false.
            if (uri.endsWith("2.mp3")) {
                new File(file, "inside").mkdirs();
            } else {
                file.createNewFile();
            }
            // Four items into a map of two: the test expects the first two to be evicted, in
            // order.
            map.setFilePath(uri, file.getPath());
            map.setFlag(uri, true);
        }
        // Waits up to Host's 20 second limit for both evictions to be reported.
        host.runUntil(() -> deleted.size() == 2);
        // Evicting 1.mp3 deletes its file (true); evicting 2.mp3 fails on the folder (false).
        assertEquals(List.of(uris[0] + " true", uris[1] + " false"), deleted);
        assertFalse(files.get(0).exists());
        assertFalse(map.contains(uris[0]) || map.contains(uris[1]));
        assertTrue(map.isCached(uris[3]));
    }
}
