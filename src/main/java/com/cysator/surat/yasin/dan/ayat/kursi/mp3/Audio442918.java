/*
 * Shows a playlist's tracks, queues the chosen track's file for caching and fetches that file to
 * show its info in a dialog. onCreate registers a local receiver for the playlist broadcasts and
 * binds AudioCacheService. A loaded or expanded playlist fills the list. PLAYLIST_NOT_LOADED
 * instead sets an empty playlist and asks PlaylistManager to expand the resource arrays and save
 * them. Choosing a track sets currentTrack and enables the info view, which starts a Downloader
 * whose listener calls back into showTrackInfo. Nested runnables then fill the trackInfo fields on
 * the UI thread before dialog 2 is rebuilt and shown; dialog 3 is the loading spinner.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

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
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysator.surat.yasin.dan.ayat.kursi.mp3.Downloader.DownloadListener;
import com.cysator.surat.yasin.dan.ayat.kursi.mp3.Playlist.PlaylistExpander;

import java.util.List;

import static com.cysator.surat.yasin.dan.ayat.kursi.mp3.PlaylistManager.EXTRA_PREFIX;

/**
 * The player screen: lists the playlist's tracks, caches the chosen one and shows its info.
 */
public class Audio442918 extends Activity
{
	/**
	 * Serves both as the playlist's file name and as the id given to PlaylistExpander.
	 */
	static final String PLAYLIST_FILENAME = "playlist";
	static final String CACHE_FILENAME = "audio_cache";

	/**
	 * Text of the last failed info fetch, set by TrackInfoListener.onError.
	 */
	String lastBadHtml;
	/**
	 * These fields are the text of dialog 2; onCreateDialog reads them only when it builds that
	 * dialog, so they must be set before refreshTrackInfo drops the cached one.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set true by both info paths just before dialog 2 is shown.
	 */
	boolean showingTrackInfo;

	/**
	 * Null until the binding connects and again after a disconnect; chooseTrack checks it, so a
	 * track chosen before binding is shown but not queued.
	 */
	AudioCacheService cacheService;
	AudioItem currentTrack;
	/**
	 * Null until the first listTracks; the item click listener indexes it by list position.
	 */
	private List<AudioItem> tracks;
	private ListView trackList;
	private TextView trackTitle;
	private TextView trackDescription;
	private View trackProgress;
	private View trackInfo;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent){
			// The actions are keyPrefix() + "broadcast." + a name, so matching the suffix picks
			// out the one case; LOADED and EXPANDED both fall to the else branch.
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")){
				// nothing saved yet: build the playlist from the app's arrays and save it
				PlaylistManager.setCurrentPlaylist(
						new PlaylistExpander(PLAYLIST_FILENAME, getString(R.string.app_name)).build());
				// Only resource ids of the four parallel arrays are sent; PlaylistExpander.expand
				// walks them by the files array's length, so the other three must be at least as
				// long.
				startService(new Intent(PlaylistManager.keyPrefix() + "action.EXPAND", null,
						Audio442918.this, PlaylistManager.class)
						.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files)
						.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles)
						.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
						.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
						.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME)
						.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
			} else{
				// Replaces the list's adapter with whatever playlist PlaylistManager now holds.
				listTracks(PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder){
			// The unchecked cast holds only if the bound service returns a LocalBinder wrapping
			// itself; the cache file is selected here, before any track can be queued through
			// cacheService.
			cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			cacheService.setCurrentFile(CACHE_FILENAME, false);
		}

		@Override
		public void onServiceDisconnected(ComponentName name){
			// Later chooseTrack calls then skip queueing.
			cacheService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio442918);
		trackList = findViewById(R.id.track_list);
		trackTitle = findViewById(R.id.track_title);
		trackDescription = findViewById(R.id.track_description);
		trackProgress = findViewById(R.id.track_progress);
		trackInfo = findViewById(R.id.track_info);
		// Position indexes the same list whose titles fed the adapter, in the same order, so the
		// clicked row and the chosen item agree.
		trackList.setOnItemClickListener((parent, view, position, id) -> chooseTrack(tracks.get(position)));
		// requestTrackInfo reads currentTrack, which stays null until a track is chosen; keeping
		// the view disabled until then keeps that null out.
		trackInfo.setOnClickListener(v -> requestTrackInfo());
		// enabled once a track is chosen
		trackInfo.setEnabled(false);

		// Each action is built from the same prefix the receiver's endsWith checks rely on.
		String prefix = PlaylistManager.keyPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		filter.addAction(prefix + "PLAYLIST_EXPANDED");
		filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load request is started, so its reply cannot arrive before a
		// receiver is listening.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// The load's reply, LOADED or NOT_LOADED, chooses the receiver's branch.
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		// Binding completes later, in onServiceConnected; until then cacheService is null.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id){
		// Dialog 3 is the spinner shown while info loads; removeDialog(3) dismisses it and drops
		// the cached instance.
		if (id == 3){
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_track_info));
			return dialog;
		}

		if (id == 2){
			// Activity caches a managed dialog after its first creation, so this text is fixed
			// until refreshTrackInfo removes dialog 2.
			return new AlertDialog.Builder(this)
					.setTitle(trackInfoTitle)
					.setMessage(getString(R.string.track_info, trackInfoArtist, trackInfoAlbum,
							trackInfoYear, trackInfoShoutcast, trackInfoDescription))
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}

		return super.onCreateDialog(id);
	}

	void listTracks(Playlist playlist){
		// Keeps the playlist's own list; titles are copied in the same order for the adapter.
		tracks = playlist.tracks;
		String[] titles = new String[tracks.size()];

		for (int i = 0; i < titles.length; i++)
			titles[i] = tracks.get(i).title;

		trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	void chooseTrack(AudioItem item){
		currentTrack = item;
		updateTrackViews();

		// The track's file URL is the cache key.
		if (cacheService != null)
			cacheService.queueDownload(item.file);
	}

	void requestTrackInfo(){
		// Called from a click on the UI thread, so runOnUiThread runs the offline display at once,
		// with blank info fields.
		if (!NetworkChecker.isOnline()){
			runOnUiThread(new OfflineTrackInfo(this, currentTrack));
			return;
		}

		// Both progress indicators are shown before the thread starts; every outcome path hides or
		// removes them again.
		showDialog(3);
		trackProgress.setVisibility(View.VISIBLE);
		// The listener keeps currentTrack as it is now, so the result is shown for this track even
		// if another is chosen during the fetch.
		new Downloader(currentTrack.file, new TrackInfoListener(this, currentTrack)).start();
	}

	/** Called on the downloader's thread; the dialogs change on the UI thread. */
	void showTrackInfo(AudioItem item, LoadResult loadResult){
		// Every failed fetch ends with a LoadResult whose data is null, whatever its error code.
		if (loadResult.data == null){
			// Both posts run on the UI thread in the order posted: hide the progress view, then
			// drop dialog 3 and show the toast.
			runOnUiThread(this::dismissTrackProgress);
			runOnUiThread(new TrackInfoFailure(this));
			return;
		}

		// Parsed here on the downloader's thread; TrackInfoDisplay also accepts a null result and
		// shows the dialog with blank fields.
		TrackInfo ti = TrackInfo.read(loadResult.data);
		TrackInfoCallback callback = new TrackInfoDisplay(this, item);
		runOnUiThread(() -> callback.onTrackInfo(ti));
	}

	void dismissTrackProgress(){
		trackProgress.setVisibility(View.GONE);
	}

	/** The info dialog is made anew from the fields when next shown. */
	void refreshTrackInfo(){
		removeDialog(2);
	}

	/**
	 * Needs currentTrack set; both info paths call it, and they reach it only after a track was
	 * chosen.
	 */
	void updateTrackViews(){
		trackTitle.setText(currentTrack.title);
		trackDescription.setText(currentTrack.description);
		trackInfo.setEnabled(true);
	}

	/**
	 * Download callback for one track's info. It passes results to the outer object.
	 */
	private static final class TrackInfoListener implements DownloadListener
	{
		final Audio442918 outer;
		final AudioItem item;

		TrackInfoListener(Audio442918 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onLoaded(LoadResult loadResult){
			outer.showTrackInfo(item, loadResult);
		}

		@Override
		public final void onError(String badHtml, int error){
			// the received text is only kept for these two error codes
			switch (error){
				case Downloader.ERROR_NOT_AUDIO:
				case Downloader.ERROR_HTTP:
					// Any other error code leaves the previously stored lastBadHtml in place.
					outer.lastBadHtml = badHtml;
					break;
			}
		}
	}

	/**
	 * Fills the track info fields and shows dialog 2. A null result still shows it, with empty
	 * artist, album and year.
	 */
	private static final class TrackInfoDisplay implements TrackInfoCallback
	{
		final Audio442918 outer;
		final AudioItem item;

		TrackInfoDisplay(Audio442918 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo ti){
			// Runs on the UI thread, posted by showTrackInfo.
			outer.removeDialog(3);
			outer.dismissTrackProgress();
			// The order matters: the fields are set first, refreshTrackInfo then drops the cached
			// dialog 2, and showDialog(2) rebuilds it from the new fields.
			outer.trackInfoTitle = item.title;

			if (ti != null){
				outer.trackInfoArtist = ti.artist;
				outer.trackInfoAlbum = ti.album;
				outer.trackInfoYear = ti.year;
			} else{
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}

			// Shoutcast text is always cleared, so it never carries over from an earlier track.
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.refreshTrackInfo();
			outer.showingTrackInfo = true;
			// Shows currentTrack in the title and description views, which is a different track
			// from item if another was chosen during the fetch.
			outer.updateTrackViews();
			outer.showDialog(2);
		}
	}

	/**
	 * Shows the track info dialog with only the item's title and description; every other field is
	 * set empty.
	 */
	private static final class OfflineTrackInfo implements Runnable
	{
		final Audio442918 outer;
		final AudioItem item;

		OfflineTrackInfo(Audio442918 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run(){
			outer.removeDialog(3);
			outer.dismissTrackProgress();
			// Same order as TrackInfoDisplay: fields set, cached dialog dropped, then dialog 2
			// rebuilt by showDialog.
			outer.updateTrackViews();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.refreshTrackInfo();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}

	/**
	 * Closes dialog 3 and tells the user the track info could not be fetched.
	 */
	private static final class TrackInfoFailure implements Runnable
	{
		final Audio442918 outer;

		TrackInfoFailure(Audio442918 outer) {
			this.outer = outer;
		}

		@Override
		public final void run(){
			// The progress view is hidden by the separate post queued just before this one in
			// showTrackInfo.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
