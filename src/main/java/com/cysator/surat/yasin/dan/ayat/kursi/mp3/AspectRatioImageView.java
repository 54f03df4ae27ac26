/*
 * An ImageView that sizes itself to keep its drawable's intrinsic proportions. The constructor
 * reads styled attributes into final fields, and onMeasure uses them. It first takes the content
 * space from the measure specs minus padding, and may shrink it to a fraction of a chosen
 * ancestor's size. It then rewrites one or both specs as EXACTLY before ImageView measures. With
 * no drawable, no fixed side, or a non-positive intrinsic size, the incoming specs pass through
 * unchanged.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	// constructors

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		// Passes defStyle 0, so all attribute reading happens in the three-argument constructor.
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);

		// The TypedArray must be recycled after the last read, which happens just below.
		TypedArray typedArray = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// fixedSides holds flag bits: 1 fixes the width, 2 fixes the height
		fixWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_fixedSides, 0) & 1) == 1;
		fixHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_fixedSides, 0) & 2) == 2;
		ratioViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioView,
				View.NO_ID);
		// With both ratios at their 1.0 default, or no id, onMeasure applies no ancestor cap.
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		typedArray.recycle();
	}

	// variables

	private final boolean fixWidth;
	private final boolean fixHeight;
	/**
	 * Holds View.NO_ID when the ratioView attribute is absent, which turns off the ancestor
	 * lookup.
	 */
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	// protected methods

	@SuppressWarnings("deprecation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		int pleft = getPaddingLeft() + getPaddingRight();
		int ptop = getPaddingTop() + getPaddingBottom();
		// Content space is the spec size minus padding, so it can be zero or negative.
		double newWidth = MeasureSpec.getSize(widthMeasureSpec) - pleft;
		double newHeight = MeasureSpec.getSize(heightMeasureSpec) - ptop;

		if ((ratioViewId != View.NO_ID) &&
						((widthRatio != 1) || (heightRatio != 1))){
			// walk up the view ancestors until the one with the configured id is found
			View v = (getParent() instanceof View) ? (View) getParent() : null;

			while (v != null){
				if (v.getId() == ratioViewId){
					ViewGroup.LayoutParams lp = v.getLayoutParams();

					if (lp != null){
						// MATCH_PARENT and WRAP_CONTENT are negative, so only an explicit size is
						// used; otherwise the ancestor's last measured width is. Example: width
						// 400, widthRatio 0.5, padding 20 gives a cap of 180, so a newWidth of 300
						// drops to 180.
						double ancestorWidth = (lp.width > 0) ?
										lp.width : v.getMeasuredWidth();
						double widthRestriction = ancestorWidth * widthRatio - pleft;
						double heightRestriction;

						if (lp.height > 0){
							heightRestriction =
											lp.height * heightRatio - ptop;
						} else{
							heightRestriction =
											v.getMeasuredHeight() * heightRatio - ptop;
						}

						// A cap of zero or less is skipped, so an ancestor not yet measured does
						// not collapse this view.
						if (widthRestriction > 0){
							if (newWidth > widthRestriction)
								newWidth = widthRestriction;
						}

						if (heightRestriction > 0){
							if (newHeight > heightRestriction)
								newHeight = heightRestriction;
						}
					}

					// Only the nearest ancestor with the id is checked.
					break;
				}

				v = (v.getParent() instanceof View) ? (View) v.getParent() : null;
			}
		}

		Drawable d = getDrawable();

		if (d != null){
			if (fixWidth && fixHeight){
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();

				if ((w <= 0) || (h <= 0)){
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else{
					// The smaller scale factor fits the image inside both bounds. Example: 300x200
					// content and a 100x100 drawable give min(3, 2) = 2, so 200x200 plus padding;
					// the added 0.5 rounds to the nearest pixel.
					double ratio =
									Math.min(Math.abs(newWidth / w), Math.abs(newHeight / h));
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(
									pleft + (int) (w * ratio + 0.5), MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(
									ptop + (int) (h * ratio + 0.5), MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixWidth){
				double w = d.getIntrinsicWidth();

				// Drawables without an intrinsic size report -1, so normal measuring is used.
				if (w <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else{
					double h = d.getIntrinsicHeight();
					// Only the height spec is rewritten; the width spec stays as given. Example:
					// newWidth 300 and a 150x100 drawable give 200 plus vertical padding.
					heightMeasureSpec =
									MeasureSpec.makeMeasureSpec(ptop + (int) (newWidth * h / w + 0.5),
													MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fixHeight){
				double h = d.getIntrinsicHeight();

				if (h <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else{
					double w = d.getIntrinsicWidth();
					// This mirrors the fixed-width case with the roles of width and height
					// swapped.
					widthMeasureSpec =
									MeasureSpec.makeMeasureSpec(pleft + (int) (newHeight * w / h + 0.5),
													MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
