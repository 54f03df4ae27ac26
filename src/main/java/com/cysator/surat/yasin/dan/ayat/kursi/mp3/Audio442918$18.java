package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

/**
 * Shows the track info dialog with only the item's title and description; every other field is set
 * empty.
 */
final class Audio442918$18 implements Runnable
{
	final Audio442918 outer;
	final AudioItem item;

	Audio442918$18(Audio442918 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run(){
		outer.removeDialog(3);
		outer.dismissTrackProgress();
		outer.updateTrackViews();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
