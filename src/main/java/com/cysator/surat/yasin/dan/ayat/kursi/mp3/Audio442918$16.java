package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import com.cysator.surat.yasin.dan.ayat.kursi.mp3.Downloader.DownloadListener;

/**
 * Download callback for one track's info. It passes results to the outer object.
 */
final class Audio442918$16 implements DownloadListener
{
	final Audio442918 outer;
	final AudioItem item;

	Audio442918$16(Audio442918 outer, AudioItem item) {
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
			case -3:
			case -1:
				// Any other error code leaves the previously stored lastBadHtml in place.
				outer.lastBadHtml = badHtml;
				break;
		}
	}
}
