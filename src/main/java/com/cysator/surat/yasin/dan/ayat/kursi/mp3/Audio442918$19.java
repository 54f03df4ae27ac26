package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio442918$19 implements Runnable
{
	final Audio442918 outer;

	Audio442918$19(Audio442918 outer) {
		this.outer = outer;
	}

	@Override
	public final void run(){
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
