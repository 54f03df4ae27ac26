/*
 * Loads a saved playlist from an app-private file, expands the current playlist from string-array
 * resources, and writes it back, with each step sent as an intent and handled in turn on the
 * IntentService worker. The worker records a status that is committed to preferences and keeps the
 * result in the static currentPlaylist. It also tells AudioService and sends a local broadcast
 * carrying the status, the filename or the playlist id. EXPAND and SAVE need an earlier LOAD or
 * EXPAND to have filled currentPlaylist. A CANCEL intent is acted on in onStartCommand on the main
 * thread, which sets flags that the running load or expand polls.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cysator.surat.yasin.dan.ayat.kursi.mp3.Playlist.PlaylistExpander;
import com.cysator.surat.yasin.dan.ayat.kursi.mp3.Playlist.PlaylistLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save one intent at a time on its worker thread. Status
 * is mirrored to shared preferences for readStatus, and results go out as local broadcasts.
 */
public class PlaylistManager extends IntentService
{
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so it always refers to the latest loader. Cancel and
	 * onDestroy reach the work in progress through it.
	 */
	private volatile PlaylistLoader playlistLoader;
	/**
	 * Set only by expandPlaylist and kept after the expand ends, so a later LOAD on the same
	 * instance still checks whether this expander was cancelled.
	 */
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and never cleared on this instance. Once it is set, every later LOAD
	 * or EXPAND handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Obtained in onCreate; every broadcast helper relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance. EXPAND and SAVE act on whatever the last LOAD
	 * or EXPAND stored.
	 */
	private static Playlist currentPlaylist;

	// constants

	static final String EXTRA_PREFIX =
			"com.cysator.surat.yasin.dan.ayat.kursi.mp3.PlaylistManager.extra.";

	/**
	 * Preferences file that holds only the status, so setStatus and readStatus can share it
	 * without binding to the service.
	 */
	private static final String PREFERENCES_NAME =
			Audio442918.class.getName() + ".PlaylistManager";

	private static final String STATUS_PREFERENCE = "STATUS";

	/**
	 * Actions are matched with equals in onStartCommand and onHandleIntent; an intent with any
	 * other action does nothing.
	 */
	private static final String ACTION_LOAD =
			Audio442918.class.getName() + ".PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND =
			Audio442918.class.getName() + ".PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE =
			Audio442918.class.getName() + ".PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL =
			Audio442918.class.getName() + ".PlaylistManager.action.CANCEL";

	/**
	 * Extra keys share EXTRA_PREFIX. FILENAME is read by load, expand and save, and is also put
	 * into the result broadcasts.
	 */
	private static final String FILENAME_KEY =
			EXTRA_PREFIX + "FILENAME";

	private static final String MAX_AGE_MILLISECS_KEY =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String FILES_RES_ID_KEY =
			EXTRA_PREFIX + "FILES_RES_ID";

	private static final String TITLES_RES_ID_KEY =
			EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String DESCRIPTIONS_RES_ID_KEY =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String TRACK_TYPES_RES_ID_KEY =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Read only for EXPAND; it is false when the extra is missing.
	 */
	private static final String SAVE_AFTER_EXPANDING_KEY =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PLAYLIST_ID_KEY =
			EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Carries the status name in the NOT_LOADED and ERROR broadcasts.
	 */
	private static final String STATUS_KEY =
			EXTRA_PREFIX + "STATUS";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them; each one
	 * carries CATEGORY_DEFAULT.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST =
			Audio442918.class.getName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String PLAYLIST_EXPANDED_BROADCAST =
			Audio442918.class.getName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String PLAYLIST_SAVED_BROADCAST =
			Audio442918.class.getName() + ".PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String PLAYLIST_NOT_LOADED_BROADCAST =
			Audio442918.class.getName() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ERROR_BROADCAST =
			Audio442918.class.getName() + ".PlaylistManager.broadcast.ERROR";

	// constructor

	public PlaylistManager() {
		// The name given to IntentService is used for its worker thread.
		super(PlaylistManager.class.getSimpleName());
	}

	// static methods

	static Intent createLoadIntent(Context context, String filename){
		// The explicit component makes the intent target this service whatever its action.
		Intent iPlaylistManager = new Intent(ACTION_LOAD, null,
				context, PlaylistManager.class);
		iPlaylistManager.putExtra(FILENAME_KEY, filename);
		// A max age of 0 accepts a saved playlist of any age. Intents without this extra default
		// to one day (86400000 ms).
		iPlaylistManager.putExtra(MAX_AGE_MILLISECS_KEY, 0L);
		return iPlaylistManager;
	}

	/**
	 * Returns the prefix shared by this class's action and broadcast names, so ACTION_LOAD equals
	 * keyPrefix() + "action.LOAD".
	 */
	public static String keyPrefix(){
		return Audio442918.class.getName() + ".PlaylistManager.";
	}

	/**
	 * Returns the status setStatus last committed, or UNKNOWN when none is stored. A stored name
	 * that matches no constant would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw){
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);

		if (sp != null){
			if (sp.contains(STATUS_PREFERENCE))
				ps = PlaylistStatus.valueOf(sp.getString(STATUS_PREFERENCE, ps.name()));
		}

		return ps;
	}

	static boolean isLoading(ContextWrapper cw){
		PlaylistStatus ps = readStatus(cw);
		// EXPANDING counts as both loading and saving, because an expand may end with a save.
		return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw){
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw){
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
	}

	// service lifecycle methods

	@Override
	public void onCreate(){
		super.onCreate();
		// Must exist before onHandleIntent sends anything, which is why it is created here rather
		// than lazily.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if (intent != null){
			String action = intent.getAction();

			// Cancel is handled here because the worker is busy with the running intent, which
			// polls these flags. The cancel intent is still queued and does nothing in
			// onHandleIntent.
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				// stopSelf without a start id asks the whole service to stop, not only this start.
				stopSelf();
			}
		}

		// The IntentService super call is what queues the intent for onHandleIntent on the worker.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy(){
		// A loader is not cancelled while SAVING, so a write in progress is not marked cancelled
		// on destroy.
		if ((status != PlaylistStatus.SAVING) &&
				(playlistLoader != null)){
			// Only PENDING or RUNNING loaders are marked, so DONE, FAILED or already CANCELLED
			// states stay as they were.
			boolean waiting =
					(playlistLoader.state == PlaylistLoader.LoaderState.PENDING) ||
							(playlistLoader.state == PlaylistLoader.LoaderState.RUNNING);

			if (waiting)
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null){
			boolean waiting =
					(playlistExpander.state == PlaylistExpander.ExpanderState.PENDING) ||
							(playlistExpander.state == PlaylistExpander.ExpanderState.RUNNING);

			if (waiting)
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		// A null intent does nothing.
		if (intent != null){
			Playlist playlist;
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_KEY);
				// A missing extra gives one day, but createLoadIntent always puts 0, which turns
				// the age check off.
				long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_KEY,
						86400000L);

				// An empty or missing filename fails at once with ERROR_LOADING and creates no
				// loader.
				if ((filename == null) || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else{
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Any cancellation during the load reports CANCELLED_LOADING, even if a
					// playlist was read.
					if (!cancelled &&
							((playlistLoader == null) || !playlistLoader.isCancelled()) &&
							((playlistExpander == null) || !playlistExpander.isCancelled())){
						// When playlist is null, status still holds whatever loadPlaylist set
						// last.
						if (playlist == null){
							Intent i = new Intent();
							i.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as NOT_FOUND or STALE, so
							// receivers know why nothing loaded.
							i.putExtra(STATUS_KEY, status.name());
							i.putExtra(FILENAME_KEY, filename);
							broadcaster.sendBroadcast(i);
						} else if (playlist != null){
							Intent i = new Intent();
							i.setAction(PLAYLIST_LOADED_BROADCAST);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers calling getCurrentPlaylist
							// see the new playlist.
							setCurrentPlaylist(playlist);
							i.putExtra(FILENAME_KEY, filename);
							// Receivers get only the id and fetch the playlist itself through
							// getCurrentPlaylist.
							i.putExtra(PLAYLIST_ID_KEY, playlist.id);
							broadcaster.sendBroadcast(i);
						}
					} else{
						// broadcastError reads the status field, so it must be set before the
						// broadcast is sent.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)){
				// EXPANDING is stored first, so isLoading and isSaving report true for the whole
				// expand, including any save at its end.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = getCurrentPlaylist();

				// With no earlier LOAD or EXPAND in this process there is nothing to expand.
				if (pl == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is kept before expanding, so cancel and error broadcasts can name the
				// source playlist even when no result is built.
				String playlistId = pl.id;
				int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
				String filename = intent.getStringExtra(FILENAME_KEY);
				// Only an empty filename turns off saving; a null one reaches savePlaylist and
				// ends in ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);

				// A CANCEL that arrived before this intent reached the worker skips the expand
				// entirely.
				if (cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					playlist = null;
				} else{
					Resources res = getResources();

					// With no resources the result stays null, and the branch below reports
					// ERROR_EXPANDING.
					if (res == null)
						playlist = null;
					else
						playlist = expandPlaylist(pl, res, filesResId, titlesResId,
								descriptionsResId, trackTypesResId);
				}

				// Expander cancellation takes priority over a playlist that was built anyway.
				if ((playlistExpander != null) && playlistExpander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null){
					// AudioService is told before the broadcast goes out and before
					// currentPlaylist is replaced.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null){
						Intent i = new Intent();
						i.setAction(PLAYLIST_EXPANDED_BROADCAST);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE writes
						// the expanded form.
						setCurrentPlaylist(playlist);
						i.putExtra(PLAYLIST_ID_KEY, playlist.id);
						broadcaster.sendBroadcast(i);
					}

					// The save runs inside this intent, so status goes EXPANDED, then SAVING, then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)){
				// SAVE writes whatever currentPlaylist holds; with nothing set, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(FILENAME_KEY));
			} else if (ACTION_CANCEL.equals(action)){
				// cancelling is handled in onStartCommand
			}
		}
	}

	// static accessor methods

	static Playlist getCurrentPlaylist(){
		// Null until a LOAD or EXPAND succeeds in this process, or after setCurrentPlaylist(null).
		return currentPlaylist;
	}

	// private methods

	private void broadcastError(String filename, String playlistId){
		// Every failure and cancel is reported here, and receivers tell them apart by the STATUS
		// extra. Because that extra is the field's current value, setStatus must be called first.
		// The filename and the id are added only when they are non-null.
		Intent i = new Intent();
		i.setAction(ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(STATUS_KEY, status.name());

		if (filename != null)
			i.putExtra(FILENAME_KEY, filename);

		if (playlistId != null)
			i.putExtra(PLAYLIST_ID_KEY, playlistId);

		broadcaster.sendBroadcast(i);
	}

	/**
	 * Builds a new expander from the playlist's id and name, copies over its title, description
	 * and times, then expands it with the four resource arrays. The expander stays in the field,
	 * so a cancel can reach it during the expand and onHandleIntent can check it afterwards.
	 */
	private Playlist expandPlaylist(Playlist playlist,
																	Resources res, int filesResId, int titlesResId,
																	int descriptionsResId, int trackTypesResId){
		Playlist p = null;
		playlistExpander = new PlaylistExpander(playlist.id, playlist.name);

		if (playlistExpander != null){
			// An id of 0, the default for a missing extra, makes getStringArray throw
			// Resources.NotFoundException.
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] trackTypes = res.getStringArray(trackTypesResId);
			playlistExpander.title = playlist.title;
			playlistExpander.creationTime = playlist.creationTime;
			playlistExpander.description = playlist.description;
			playlistExpander.modificationTime = playlist.modificationTime;
			p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		}

		return p;
	}

	private void savePlaylist(Playlist playlist, String filename){
		if ((playlist == null) ||
				(filename == null) ||
				"".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets a cancel or onDestroy reach the loader doing this write.
			playlistLoader = new PlaylistLoader(playlist);

			if (playlistLoader != null){
				// The loader state moves from RUNNING to DONE or FAILED, following the write.
				playlistLoader.state = PlaylistLoader.LoaderState.RUNNING;
				DataOutputStream out = null;

				try{
					try{
						out =
								new DataOutputStream(new BufferedOutputStream(
										openFileOutput(filename, MODE_PRIVATE)));
						playlistLoader.write(out);
						playlistLoader.state = PlaylistLoader.LoaderState.DONE;
					} catch (IOException e){
						playlistLoader.state = PlaylistLoader.LoaderState.FAILED;
						// Rethrown so the outer catch reports ERROR_SAVING; the finally still
						// flushes and closes first.
						throw (e);
					} finally{
						if (out != null){
							// If flush or close throws, the save is reported as failed even after
							// a successful write; the stream is closed either way.
							try{
								out.flush();
							} finally{
								out.close();
							}
						}
					}

					// Reached only when opening, writing, flushing and closing all succeeded.
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(PLAYLIST_SAVED_BROADCAST);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(FILENAME_KEY, filename);
					broadcaster.sendBroadcast(i);
					// Returning here skips the shared failure lines below.
					return;
				} catch (IOException e){
					e.printStackTrace();
				}

				// Reached only through the caught IOException.
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Reads the file with a new loader and compares its saved timestamp with now. Within
	 * maxAgeMillisecs, or with the check off, it builds a Playlist, sets FRESH and tells
	 * AudioService. An old file sets STALE, a missing file NOT_FOUND and any other IOException
	 * ERROR_LOADING. It returns null in every case except FRESH, and a cancelled or FAILED load
	 * leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		playlistLoader = new PlaylistLoader();

		if (playlistLoader != null){
			try{
				// Taken before loading, so the age includes the load time.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() &&
						(playlistLoader.state != PlaylistLoader.LoaderState.FAILED)){
					// Example: an age of 90000000 against the default 86400000 gives STALE.
					long age = (now - playlistLoader.timestamp);

					// A future timestamp (negative age) is stale unless max age is off. Example:
					// saved 2 h ago with a one-day max gives FRESH.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))){
						Playlist p = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
						return p;
					}

					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e){
				// FileNotFoundException must be caught before IOException, its superclass, so that
				// a missing file reads as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	/**
	 * The status goes to the field for broadcasts and is committed synchronously to preferences,
	 * so readStatus sees it at once.
	 */
	private void setStatus(PlaylistStatus newStatus){
		// The field is written first, so a broadcast sent right after on the worker reads the new
		// status.
		status = newStatus;
		SharedPreferences sp =
				getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (sp != null){
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null){
				editor.putString(STATUS_PREFERENCE, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Package-visible, so other classes can set or clear the shared playlist; the worker sets it
	 * after LOAD and EXPAND.
	 */
	static void setCurrentPlaylist(Playlist p){
		currentPlaylist = p;
	}
}
