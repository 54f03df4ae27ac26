/*
 * Exercises AudioCacheService through its public calls and its action intents: downloads from a
 * Served server, the map file written for each current file, deletes, and merging another file's
 * map. Heard records the named local broadcasts. Host.runUntil delivers the services the cache
 * starts until a given broadcast or state appears. Each test gets a newly bound service and
 * server, and stop destroys both.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import static com.cysator.surat.yasin.dan.ayat.kursi.mp3.CacheItem.CacheItemState.*;
import static com.cysator.surat.yasin.dan.ayat.kursi.mp3.Heard.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The cache service run on its intents and public calls, its services delivered by the host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Names are given without the prefix P; only these broadcasts are recorded.
     */
    private final Heard heard = Heard.of("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ALREADY_IN_CACHE",
            "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
            "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED");
    /**
     * Bound in the field initializer, so every test starts with a new controller in Host.cache.
     */
    private final AudioCacheService service = Host.bindCache();
    private final Served server = new Served(0);

    public AudioCacheServiceTest() throws Exception {
    }

    @After
    public void stop() {
        // Ends the bound service before the next test binds a new one.
        Host.cache.destroy();
        server.close();
    }

    /**
     * Makes filename the cache's current file and waits for the ERROR broadcast from its failed
     * map load. It then clears what was heard, so the test starts with no broadcasts.
     */
    private void current(String filename) throws InterruptedException {
        service.setCurrentFile(filename, false);
        // no map is stored under the name yet
        Host.runUntil(() -> heard.get("AudioCache.broadcast.ERROR") != null);
        heard.intents.clear();
    }

    /**
     * Sends the action straight to the bound service's onStartCommand, bypassing the
     * started-service queue. A Boolean value becomes a boolean extra, and any other value is cast
     * to String.
     */
    private void command(String action, String extra, Object value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        Host.cache.withIntent(value instanceof Boolean ? intent.putExtra(P + "extra." + extra, (boolean) value)
                : intent.putExtra(P + "extra." + extra, (String) value)).startCommand(0, 1);
    }

    @Test
    public void downloadsIntoTheCacheAndSavesTheMapThenFindsItCached() throws Exception {
        String url = server.url("surat_yasin.mp3");
        current("download");
        // The item is already QUEUED before any service runs.
        assertTrue(service.queueDownload(url));
        assertEquals(QUEUED, service.getItem(url).status);
        // After SAVED, the checks compare the file against the stub byte for byte and read the map
        // back from its file.
        Host.runUntil(() -> heard.get("AudioCache.broadcast.SAVED") != null);

        assertTrue(service.isCached(url));
        assertEquals(DOWNLOADED, service.getItem(url).status);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/surat_yasin.mp3")),
                Files.readAllBytes(Paths.get(service.getFilePath(url))));
        assertTrue(AudioCacheMap.readFrom(app, "download").exists(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Queueing again still returns true but starts no service and sends ALREADY_IN_CACHE
        // instead.
        assertTrue(service.queueDownload(url));
        Host.runUntil(() -> heard.get("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineQueuesNothing() {
        // With no active network, queueDownload refuses at once and tracks nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String url = server.url("surat_yasin.mp3");
        assertFalse(service.queueDownload(url));
        assertFalse(service.isTracked(url));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void anHtmlAnswerIsRefused() throws Exception {
        String url = server.url("page.html");
        assertTrue(service.queueDownload(url));
        // An HTML page marks the item ERROR and leaves no file behind.
        Host.runUntil(() -> service.getItem(url).status == ERROR);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deletesACachedFileOrSaysWhyNot() throws Exception {
        String url = server.url("ayat_kursi.mp3");
        service.queueDownload(url);
        Host.runUntil(() -> service.isCached(url));
        String path = service.getFilePath(url);
        // DELETE removes the file and puts the item back to READY.
        command("DELETE", "FROM_URI", url);
        Host.runUntil(() -> heard.get("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        assertEquals(READY, service.getItem(url).status);

        // a folder with a file in it can't be deleted
        String other = server.url("surat_yasin.mp3");
        // Marked downloaded without any download, so a folder can be made at its cache path.
        service.setDownloaded(other, true);
        File folder = new File(service.getFilePath(other));
        assertTrue(new File(folder, "inside").mkdirs());
        command("DELETE", "FROM_URI", other);
        Host.runUntil(() -> heard.get("AudioCache.broadcast.ERROR") != null);
        // The error message is the unable_to_delete_file string filled with the folder path.
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                heard.get("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void savesTheMapOnlyIfChangedAndLoadsItBack() throws Exception {
        String url = server.url("surat_yasin.mp3");
        current("saved");
        // The status change marks the map changed and sends STATUS_CHANGE with the new status
        // name.
        service.setStatus(url, QUEUED);
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        Host.runUntil(() -> heard.get("AudioCache.broadcast.SAVED") != null);
        assertEquals("QUEUED", heard.get("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        // Nothing changed since the save, so this SAVE_CACHE starts no service.
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(app).getNextStartedService());

        // a new process: the map is read from its file
        Host.cache.destroy();
        // Clearing the static entry for the name forces the new service to read the map from its
        // file.
        AudioCacheService.putCacheMap("saved", null);
        AudioCacheService fresh = Host.bindCache();
        fresh.setCurrentFile("saved", false);
        Host.runUntil(() -> heard.get("AudioCache.broadcast.LOADED") != null);
        assertEquals(QUEUED, fresh.getItem(url).status);

        // Loading a name that was never saved ends in ERROR.
        command("LOAD_CACHE", "FILENAME", "never saved");
        Host.runUntil(() -> heard.get("AudioCache.broadcast.ERROR") != null);
    }

    @Test
    public void aDownloadForAnotherFileIsWrittenToThatFilesMap() throws Exception {
        String url = server.url("ayat_kursi.mp3");
        current("first");
        service.queueDownload(url);
        // The download intent is taken while first is current and delivered only after switching
        // to second.
        Intent download = shadowOf(app).getNextStartedService();
        current("second");
        Host.deliver(download);
        Host.runUntil(() -> heard.get("AudioCache.broadcast.DOWNLOADED") != null);
        // The url lands in first's map on disk, while the current map for second does not track
        // it.
        assertTrue(AudioCacheMap.readFrom(app, "first").exists(url));
        assertFalse(service.isTracked(url));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFilesMapIntoTheCurrentOne() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded("http://old/a.mp3", true);
        old.writeTo(app, "old");
        current("merged");
        service.setStatus("http://new/b.mp3", QUEUED);

        // The loader service is run directly on old's map with MERGE_AND_DELETE set.
        Host.deliver(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "old")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        // Waits for both the LOADED broadcast and the deletion of old's file.
        Host.runUntil(() -> heard.get("AudioCache.broadcast.LOADED") != null && !app.getFileStreamPath("old").exists());
        assertTrue(service.isTracked("http://old/a.mp3"));
        assertTrue(service.isTracked("http://new/b.mp3"));
        // Once its file is deleted, old reads as not found.
        assertTrue(AudioCacheService.isNotFound(app, "old"));
    }
}
