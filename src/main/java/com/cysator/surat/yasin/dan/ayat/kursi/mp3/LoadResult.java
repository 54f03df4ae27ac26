/*
 * Pairs a fetched body with a code: Downloader passes the bytes with 0 on success, and null with
 * its negative ERROR_ code on failure.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

/**
 * What a Downloader fetched: the bytes, or null with the error code when the fetch failed.
 */
final class LoadResult
{
	final byte[] data;
	final int error;

	LoadResult(byte[] data, int error) {
		this.data = data;
		this.error = error;
	}
}
