package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

/**
 * Fills the track info fields and shows dialog 2. A null result still shows it, with empty artist,
 * album and year.
 */
final class Audio442918$17 implements TrackInfoCallback
{
	final Audio442918 outer;
	final AudioItem item;

	Audio442918$17(Audio442918 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti){
		outer.removeDialog(3);
		outer.dismissTrackProgress();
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
		outer.updateTrackViews();
		outer.showDialog(2);
	}
}
