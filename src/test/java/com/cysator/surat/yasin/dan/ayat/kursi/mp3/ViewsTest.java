/*
 * Inflates the activity's layout against a FrameLayout parent, which supplies layout params
 * without attaching the view. It checks two custom behaviours: the cover's height follows its
 * drawable's aspect ratio within a cap taken from the root's width, and the info control's colour
 * filter follows its tint list and view state.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The views as the app's layout inflates them. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final View root =
            LayoutInflater.from(RuntimeEnvironment.getApplication())
                    .inflate(R.layout.audio442918, new FrameLayout(RuntimeEnvironment.getApplication()), false);

    /**
     * A fixed 400 by 800 px makes the expected sizes below exact; the second call re-measures once
     * the root already has a measured size.
     */
    private void measure() {
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    }

    @Test
    public void coverTakesItsHeightFromTheDrawableAndIsCappedByTheRoot() {
        View cover = root.findViewById(R.id.cover);
        measure();
        // 384 px inside the root's padding, a 2:1 drawable
        assertEquals(384, cover.getMeasuredWidth());
        assertEquals(192, cover.getMeasuredHeight());
        measure();
        // now the root is measured: half its 400 px caps the width the height comes from
        assertEquals(100, cover.getMeasuredHeight());
    }

    @Test
    public void infoControlIsTintedByItsState() {
        TintableImageView info = root.findViewById(R.id.track_info);
        assertEquals(filter(0xFF1E88E5), info.getColorFilter());
        // The default tint list maps the default, pressed and disabled states to three colours in
        // SRC_IN mode; disabling while still pressed is expected to give the disabled colour.
        info.setPressed(true);
        assertEquals(filter(0xFF0D47A1), info.getColorFilter());
        info.setEnabled(false);
        assertEquals(filter(0xFF9E9E9E), info.getColorFilter());

        info.setTintList(ColorStateList.valueOf(0xFF00FF00), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY), info.getColorFilter());
        // A null tint list removes the filter whatever the mode.
        info.setTintList(null, PorterDuff.Mode.SRC_IN);
        assertNull(info.getColorFilter());
    }

    private static PorterDuffColorFilter filter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
