package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

/**
 * Attribute arrays that the app's views read by index; aapt makes them from res/values/attrs.xml.
 */
final class AttrResources
{
	static final class StyleAttrs
	{
		/** 0 flags (1 fixes the width, 2 the height), 1 height ratio, 2 ancestor id, 3 width ratio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
