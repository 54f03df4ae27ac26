/*
 * Immutable record of one playlist entry, filled from the resource arrays or a saved file and
 * written back field by field in the order file, title, description, type.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

/**
 * One track of a playlist: the URL of its file, its title, description and track type.
 */
final class AudioItem
{
	/**
	 * Also the URL that Audio442918 queues for caching and fetches for track info.
	 */
	final String file;
	final String title;
	final String description;
	final String type;

	AudioItem(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
