/*
 * Recolors the image through a color filter picked from a ColorStateList, so the tint follows
 * pressed, focused or other drawable states. The list comes from the tint attribute at inflation
 * or from setTintList. drawableStateChanged then reapplies the color that matches each new state.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private PorterDuff.Mode tintMode;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must be set before loadAttributes, because its applyTint passes this mode to
        // setColorFilter.
        tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        tintMode = PorterDuff.Mode.SRC_IN;
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList == null) {
            return;
        }
        // A state with no matching entry yields 0, which is transparent.
        setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context == null)
            return;

        try {

            TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView,
                    defStyleAttr, 0);
            // A resource reference is resolved through AppCompatResources so color selector files
            // load; an inline color has id 0 and is read straight from the array.
            int id = array.getResourceId(R.styleable.TintableImageView_tint, 0);
            if (id != 0) {
                tintList = AppCompatResources.getColorStateList(context, id);
            } else {
                tintList = array.getColorStateList(R.styleable.TintableImageView_tint);
            }
            array.recycle();

            applyTint();
        } catch (Resources.NotFoundException ignored) {
        }
    }

    public final void setTintList(ColorStateList list, PorterDuff.Mode mode) {
        tintList = list;
        tintMode = mode;

        // A mode given here replaces the SRC_IN default; a null list removes any filter.
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateless list gives the same color in every state, so reapplying it is skipped.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
