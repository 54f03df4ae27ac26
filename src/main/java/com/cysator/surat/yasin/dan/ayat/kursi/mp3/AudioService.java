/*
 * Keeps the most recently loaded or expanded playlist in a volatile static field, so every thread
 * reads the latest reference; both callbacks store it the same way.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

/**
 * Stand-in for the app's player service: no playback is asked for anywhere, so it only keeps the
 * playlist it was last told of.
 */
final class AudioService
{
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist p){
		playlist = p;
	}

	static void onPlaylistExpanded(Playlist p){
		playlist = p;
	}
}
