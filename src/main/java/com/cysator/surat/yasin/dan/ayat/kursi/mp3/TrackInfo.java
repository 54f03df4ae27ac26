/*
 * Parses the data's tag once with ID3v2TagFactory and keeps three text fields, turning absent ones
 * into empty strings; read returns null instead of throwing when no tag parses.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

/**
 * A track's artist, album and year, read from the ID3v2 tag at the start of its file.
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String year;

	private TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Null when the data has no readable tag. */
	static TrackInfo read(byte[] data){
		try{
			ID3v2 tag = ID3v2TagFactory.createTag(data);
			return new TrackInfo(text(tag.getArtist()), text(tag.getAlbum()), text(tag.getYear()));
		} catch (NoSuchTagException | UnsupportedTagException | InvalidDataException e){
			return null;
		}
	}

	/**
	 * Maps null to the empty string, so the three fields are never null.
	 */
	private static String text(String s){
		return (s != null) ? s : "";
	}
}
