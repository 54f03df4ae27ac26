/*
 * Single-method callback that delivers a TrackInfo result to the caller that asked.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

/**
 * Receives a track's info; null when the track has none.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo ti);
}
