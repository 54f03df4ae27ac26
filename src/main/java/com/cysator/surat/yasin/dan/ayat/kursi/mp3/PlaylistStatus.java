/*
 * States the playlist manager moves through for load, expand and save, plus UNKNOWN.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

/**
 * The playlist manager's status, stored by name in its preferences.
 */
enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
