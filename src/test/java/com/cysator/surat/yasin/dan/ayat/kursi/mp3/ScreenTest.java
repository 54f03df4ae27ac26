/*
 * Runs the Audio442918 activity under Robolectric against a Served instance, so fetching and tag
 * reading go over real HTTP. Each test gets a fresh instance. The constructor binds Host's cache,
 * sets the activity up and waits for the track list to be filled. stop tears down the activity,
 * the cache and the server, which frees the port for the next test. After each click the tests
 * poll with Host.runUntil instead of checking at once.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's screen as a user runs it, its tracks served on the playlist's port. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Port 8642 is the one in the file addresses the playlist arrays give, as
     * choosingATrackShowsItAndCachesIt asserts.
     */
    private final Served server = new Served(8642);
    private final ActivityController<Audio442918> screen = Robolectric.buildActivity(Audio442918.class);
    private final Audio442918 activity;
    private final ListView list;

    public ScreenTest() throws Exception {
        Host.bindCache();
        activity = screen.setup().get();
        list = activity.findViewById(R.id.track_list);
        Host.runUntil(() -> list.getAdapter() != null);
    }

    @After
    public void stop() {
        screen.destroy();
        Host.cache.destroy();
        server.close();
    }

    /**
     * Selects the track by position, also passed as its id, and opens track info. It then waits
     * for the activity's showingTrackInfo flag and returns the latest alert dialog's title and
     * message joined by "|", so one assertion checks both.
     */
    private String trackInfo(int track) throws InterruptedException {
        list.performItemClick(null, track, track);
        activity.findViewById(R.id.track_info).performClick();
        Host.runUntil(() -> activity.showingTrackInfo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void firstStartListsTheTracksFromTheArraysAndSavesThem() throws Exception {
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Surat Yasin", list.getAdapter().getItem(0));
        assertEquals(Audio442918.CACHE_FILENAME, activity.cacheService.currentFilename);
        Host.runUntil(() -> PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);

        // A second activity started after the save finds the file, so the status turns FRESH, and
        // its own list must still get an adapter before it is destroyed.
        ActivityController<Audio442918> again = Robolectric.buildActivity(Audio442918.class).setup();
        Host.runUntil(() -> PlaylistManager.readStatus(app) == PlaylistStatus.FRESH);
        Host.runUntil(() -> ((ListView) again.get().findViewById(R.id.track_list)).getAdapter() != null);
        again.destroy();
    }

    @Test
    public void choosingATrackShowsItAndCachesIt() throws Exception {
        list.performItemClick(null, 1, 1);
        assertEquals("Ayat Kursi", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        Host.runUntil(() -> activity.cacheService.isCached("http://localhost:8642/ayat_kursi.mp3"));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheServedFile() throws Exception {
        // The message is three tag lines read from the served stub file, a blank line, then the
        // track's description; the progress view is hidden once the dialog shows.
        assertEquals("Surat Yasin|Artist: Sample Reciter\nAlbum: Sample Recitations\nYear: 2026\n\n"
                + "Surah 36 of the Quran", trackInfo(0));
        assertFalse(activity.findViewById(R.id.track_progress).isShown());
    }

    @Test
    public void offlineTrackInfoHasTitleAndDescriptionOnly() throws Exception {
        // With no active network, the tag lines stay empty, but the title and description still
        // come from the playlist.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("Ayat Kursi|Artist: \nAlbum: \nYear: \n\nVerse 255 of Surah Al-Baqarah", trackInfo(1));
    }

    @Test
    public void aFailedFetchClosesTheProgressWithAToast() throws Exception {
        list.performItemClick(null, 0, 0);
        // Replacing currentTrack after the selection points the info request at a file the server
        // lacks, so it answers 404 with its HTML page, which the activity keeps in lastBadHtml.
        activity.currentTrack = new AudioItem("http://localhost:8642/missing.mp3", "Missing", "", "mp3");
        activity.findViewById(R.id.track_info).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("<html>No audio here</html>", activity.lastBadHtml);

        // with no answer at all there is no text, and the last one is kept
        server.close();
        // Resetting the toasts means the wait below ends only on a toast from this second attempt.
        ShadowToast.reset();
        activity.findViewById(R.id.track_info).performClick();
        Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("<html>No audio here</html>", activity.lastBadHtml);
    }
}
