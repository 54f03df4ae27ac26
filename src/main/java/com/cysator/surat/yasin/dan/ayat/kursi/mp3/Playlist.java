/*
 * An immutable playlist value with two builders: PlaylistLoader reads from and writes to a private
 * file, and PlaylistExpander fills in tracks from parallel arrays. Each builder keeps a volatile
 * state, so another thread can switch it to CANCELLED during its loop; the loop then stops adding
 * tracks and the state stays CANCELLED instead of DONE. Playlists built from a loader share its
 * track list, while PlaylistExpander.build copies its list.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, title, description, times and tracks. PlaylistLoader reads and writes
 * it in a private file; PlaylistExpander builds it from resource arrays.
 */
class Playlist
{
	final String id;
	final String name;
	final String title;
	final String description;
	final long creationTime;
	final long modificationTime;
	final List<AudioItem> tracks;

	private Playlist(String id, String name, String title, String description,
			long creationTime, long modificationTime, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.title = title;
		this.description = description;
		this.creationTime = creationTime;
		this.modificationTime = modificationTime;
		this.tracks = tracks;
	}

	Playlist(PlaylistLoader loader, Context context) {
		// The loader's list itself is taken, not a copy, so a later load on the same loader adds
		// to this playlist's tracks.
		this(loader.id, loader.name, loader.title, loader.description,
				loader.creationTime, loader.modificationTime, loader.tracks);
	}

	/**
	 * Reads or writes a playlist file: the save time, the playlist's fields, then each track.
	 */
	static class PlaylistLoader
	{
		enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Package-visible and written directly; isCancelled becomes true only once someone sets it
		 * to CANCELLED.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved. */
		long timestamp;
		private String id = "";
		private String name = "";
		private String title = "";
		private String description = "";
		private long creationTime;
		private long modificationTime;
		private final List<AudioItem> tracks = new ArrayList<>();

		PlaylistLoader() {
		}

		/**
		 * Copies the fields and track references in order, so write can save an existing playlist.
		 */
		PlaylistLoader(Playlist p) {
			id = p.id;
			name = p.name;
			title = p.title;
			description = p.description;
			creationTime = p.creationTime;
			modificationTime = p.modificationTime;
			tracks.addAll(p.tracks);
		}

		boolean isCancelled(){
			return state == LoaderState.CANCELLED;
		}

		/** A missing file throws FileNotFoundException. */
		void load(Context context, String filename) throws IOException{
			// Reads in the exact order write uses: save time, id, name, title, description, both
			// times, track count, then four strings per track.
			state = LoaderState.RUNNING;

			try (DataInputStream in = new DataInputStream(
					new BufferedInputStream(context.openFileInput(filename)))){
				timestamp = in.readLong();
				id = in.readUTF();
				name = in.readUTF();
				title = in.readUTF();
				description = in.readUTF();
				creationTime = in.readLong();
				modificationTime = in.readLong();

				// A cancel stops the loop with only some tracks added; the list is never cleared,
				// so loading twice on one loader appends.
				for (int i = in.readInt(); (i > 0) && !isCancelled(); i--)
					tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
			} catch (IOException e){
				// Marks the failure and rethrows, FileNotFoundException included, so the caller
				// still tells the cases apart.
				state = LoaderState.FAILED;
				throw e;
			}

			// Only a load that is still RUNNING becomes DONE; a CANCELLED state is kept.
			if (state == LoaderState.RUNNING)
				state = LoaderState.DONE;
		}

		void write(DataOutputStream out) throws IOException{
			// Stamps the time of writing; the timestamp field itself is never written.
			out.writeLong(System.currentTimeMillis());
			out.writeUTF(id);
			out.writeUTF(name);
			out.writeUTF(title);
			out.writeUTF(description);
			out.writeLong(creationTime);
			out.writeLong(modificationTime);
			// The count comes before the tracks because load loops on it.
			out.writeInt(tracks.size());

			for (AudioItem item : tracks){
				out.writeUTF(item.file);
				out.writeUTF(item.title);
				out.writeUTF(item.description);
				out.writeUTF(item.type);
			}
		}
	}

	/**
	 * Builds a playlist with one track for each file of the given arrays, in order.
	 */
	static class PlaylistExpander
	{
		enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING;
		final String id;
		final String name;
		/**
		 * Nothing in this class sets these, so the playlist Audio442918 builds keeps empty strings
		 * and zero times.
		 */
		String title = "";
		String description = "";
		long creationTime;
		long modificationTime;
		private final List<AudioItem> tracks = new ArrayList<>();

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		void cancel(){
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled(){
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * Every array is indexed up to the files array's length, so a shorter titles, descriptions
		 * or types array throws ArrayIndexOutOfBoundsException; another call appends after earlier
		 * tracks, and returning this lets build follow directly.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes){
			state = ExpanderState.RUNNING;

			for (int i = 0; (i < files.length) && !isCancelled(); i++)
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));

			// A cancel during the loop leaves the state CANCELLED.
			if (state == ExpanderState.RUNNING)
				state = ExpanderState.DONE;

			return this;
		}

		Playlist build(){
			// The copy keeps later expand calls from changing a playlist already built.
			return new Playlist(id, name, title, description, creationTime, modificationTime,
					new ArrayList<>(tracks));
		}
	}
}
