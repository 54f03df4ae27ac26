/*
 * Drives the PlaylistManager service through Host with explicit intents whose action and extra
 * keys are built from its prefixes. Each run waits for any of five broadcasts recorded by Heard,
 * then reads the status the manager stored. expandAndSave writes a two-track playlist from the
 * resource arrays under a name, which gives the load tests a file to read back. Because run stops
 * waiting as soon as anything is recorded, the recorder is emptied between runs.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import static com.cysator.surat.yasin.dan.ayat.kursi.mp3.PlaylistStatus.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.cysator.surat.yasin.dan.ayat.kursi.mp3.Playlist.PlaylistExpander;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The playlist manager run on its intents, as the host runs it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = PlaylistManager.keyPrefix() + "action.";
    private static final String EXTRA = Heard.P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Heard heard = Heard.of("Audio442918.PlaylistManager.broadcast.PLAYLIST_LOADED",
            "Audio442918.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            "Audio442918.PlaylistManager.broadcast.PLAYLIST_SAVED",
            "Audio442918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            "Audio442918.PlaylistManager.broadcast.ERROR");

    /**
     * An explicit intent to the PlaylistManager component, with an action suffix such as LOAD,
     * SAVE, EXPAND or CANCEL; the filename may be null or empty.
     */
    private Intent intent(String action, String filename) {
        return new Intent(ACTION + action, null, app, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Delivers through Host and spins until any broadcast is recorded, then returns the stored
     * status from readStatus rather than the broadcast's own extra.
     */
    private PlaylistStatus run(Intent intent) throws InterruptedException {
        Host.deliver(intent);
        Host.runUntil(() -> !heard.intents.isEmpty());
        return PlaylistManager.readStatus(app);
    }

    private void expandAndSave(String filename) throws InterruptedException {
        // Starts from a playlist with id "id" and name "name", which the expand request fills from
        // the four parallel arrays and then saves because SAVE_AFTER_EXPANDING is true.
        PlaylistManager.setCurrentPlaylist(new PlaylistExpander("id", "name").build());
        assertEquals(SAVED, run(intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        assertEquals("id", heard.get("Audio442918.PlaylistManager.broadcast.PLAYLIST_EXPANDED")
                .getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(2, AudioService.playlist.tracks.size());
        // Clearing makes the next run wait for its own broadcast, and nulling the current playlist
        // means a later load must set it again.
        heard.intents.clear();
        PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackFresh() throws Exception {
        expandAndSave("saved");
        // FRESH means the file just written was read back, and its name, second track and
        // AudioService's playlist must match what was expanded.
        assertEquals(FRESH, run(PlaylistManager.createLoadIntent(app, "saved")));

        assertNotNull(heard.get("Audio442918.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("name", playlist.name);
        assertEquals(2, playlist.tracks.size());
        assertEquals("Ayat Kursi", playlist.tracks.get(1).title);
        assertEquals("http://localhost:8642/ayat_kursi.mp3", playlist.tracks.get(1).file);
        assertEquals("mp3", playlist.tracks.get(1).type);
        assertEquals(playlist, AudioService.playlist);
    }

    @Test
    public void missingOrOldFileIsNotLoaded() throws Exception {
        assertEquals(NOT_FOUND, run(PlaylistManager.createLoadIntent(app, "missing")));
        assertEquals("NOT_FOUND", heard.get("Audio442918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
                .getStringExtra(EXTRA + "STATUS"));

        expandAndSave("old");
        // After 20 ms the file is at least 20 ms old, which is past the 10 ms MAX_AGE_MILLISECS,
        // so the load reports STALE.
        Thread.sleep(20);
        assertEquals(STALE, run(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertNotNull(heard.get("Audio442918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void emptyNameOrNoPlaylistIsAnError() throws Exception {
        // An empty filename fails the load with ERROR_LOADING, announced on the ERROR broadcast
        // with the status name as an extra, and the loading flag is cleared afterwards.
        assertEquals(ERROR_LOADING, run(intent("LOAD", "")));
        assertEquals("ERROR_LOADING", heard.get("Audio442918.PlaylistManager.broadcast.ERROR")
                .getStringExtra(EXTRA + "STATUS"));
        assertFalse(PlaylistManager.isLoading(app));

        // With no current playlist, a save ends as ERROR_SAVING, clears the saving flag and writes
        // no file.
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals(ERROR_SAVING, run(intent("SAVE", "any")));
        assertFalse(PlaylistManager.isSaving(app));
        assertFalse(app.getFileStreamPath("any").exists());
    }

    @Test
    public void cancelledLoadReportsCancelled() throws Exception {
        expandAndSave("kept");
        // The service is built directly rather than through Host, so both commands reach one
        // instance in order: the cancel with start id 1, then the load with start id 2, which must
        // end as CANCELLED_LOADING.
        ServiceController<PlaylistManager> manager =
                Robolectric.buildService(PlaylistManager.class).create();
        manager.withIntent(intent("CANCEL", null)).startCommand(0, 1);
        manager.withIntent(PlaylistManager.createLoadIntent(app, "kept")).startCommand(0, 2);
        Host.runUntil(() -> !heard.intents.isEmpty());

        assertEquals(CANCELLED_LOADING, PlaylistManager.readStatus(app));
        assertTrue(heard.get("Audio442918.PlaylistManager.broadcast.ERROR") != null);
    }
}
