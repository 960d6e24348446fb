/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio, set up from XML attributes:
 * a flags bitmask picks which axes follow the drawable, and an optional ancestor id with two
 * ratios caps the space to a fraction of that ancestor. The constructor reads the attributes once
 * into final fields. onMeasure takes the content box from the measure specs minus padding, may
 * shrink it using the ancestor, then passes specs built from the drawable's proportions to
 * ImageView.onMeasure.
 */
package com.fensavan.iphoneringtone.iringtonex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 1 of the flags sets fixedWidth and bit 2 sets fixedHeight, so a flags value of 3 sets
	 * both and 0 leaves measuring to ImageView.
	 */
	private final boolean fixedWidth, fixedHeight;
	/**
	 * A value of -1, the default when the attribute is absent, turns off the ancestor limit.
	 */
	private final int referenceViewId;
	/**
	 * Both ratios default to 1, and the ancestor limit is only looked up when at least one of them
	 * differs from 1.
	 */
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The TypedArray must be recycled once all values are read, which the last line of the
		// constructor does.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		fixedWidth = (a.getInt(R.styleable.AspectRatioImageView_arivFlags, 0) & 1) == 1;
		fixedHeight = (a.getInt(R.styleable.AspectRatioImageView_arivFlags, 0) & 2) == 2;
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_arivReferenceViewId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arivWidthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arivHeightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingW = getPaddingLeft() + getPaddingRight();
		int paddingH = getPaddingTop() + getPaddingBottom();
		// These limits are in content pixels; for example, a 300 px spec with 10 px padding on
		// each side gives 280.
		double maxWidth = widthSize - paddingW, maxHeight = heightSize - paddingH;

		// limit the available size to a fraction of the referenced ancestor view
		if (referenceViewId != -1 && (widthRatio != 1d || heightRatio != 1d)) {
			// Walks up the ancestors until one has the referenced id. If none matches, the loop
			// ends past the top view, whose parent is not a View, and the limits stay as they are.
			View rootView = getParent() instanceof View ? (View) getParent() : null;
			while (rootView != null) {
				if (rootView.getId() == referenceViewId) {
					ViewGroup.LayoutParams rootParams = rootView.getLayoutParams();
					if (rootParams != null) {
						// A positive layout-param size (MATCH_PARENT and WRAP_CONTENT are
						// negative) is used before the measured size, which may still be 0 if the
						// ancestor has not been measured. Example: width 600, ratio 0.5 and
						// padding 20 give 280.
						double newWidth = rootParams.width > 0 ? rootParams.width * widthRatio - paddingW : rootView.getMeasuredWidth() * widthRatio - paddingW;
						double newHeight = rootParams.height > 0 ? rootParams.height * heightRatio - paddingH : rootView.getMeasuredHeight() * heightRatio - paddingH;
						// The ancestor can only shrink a limit; a result of zero or less is
						// ignored.
						if (newWidth > 0 && maxWidth > newWidth)
							maxWidth = newWidth;
						if (newHeight > 0 && maxHeight > newHeight)
							maxHeight = newHeight;
					}
					// The search stops at the nearest ancestor with the id, even if its layout
					// params are null.
					break;
				}
				rootView = rootView.getParent() instanceof View ? (View) rootView.getParent() : null;
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (fixedWidth && fixedHeight) {
				double originalWidth = d.getIntrinsicWidth(), originalHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so they fall back to plain
				// ImageView measuring.
				if (originalWidth > 0 && originalHeight > 0) {
					// Fit inside the box. For example, a 200x100 drawable in a 400x400 box gives
					// scaleX 2 and scaleY 4, so the min of 2 yields 400x200. An unspecified axis,
					// as in a scroll container, sets no limit; with neither limited the drawable
					// keeps its own size.
					double scaleX = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(maxWidth / originalWidth);
					double scaleY = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : Math.abs(maxHeight / originalHeight);
					double scale = Math.min(scaleX, scaleY);
					if (Double.isInfinite(scale))
						scale = 1d;
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int newWidth = (int) (originalWidth * scale + 0.5d);
					int newHeight = (int) (originalHeight * scale + 0.5d);
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth + paddingW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight + paddingH, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (fixedWidth) {
				double originalWidth = d.getIntrinsicWidth();
				// The width keeps the incoming mode, and the height is fixed from the ratio. For
				// example, a max width of 280 with a 200x100 drawable gives a height of 140 plus
				// padding.
				if (originalWidth > 0)
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) maxWidth + paddingW, widthMode), MeasureSpec.makeMeasureSpec(paddingH + (int) (maxWidth * d.getIntrinsicHeight() / originalWidth + 0.5d), MeasureSpec.EXACTLY));
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (fixedHeight) {
				double originalHeight = d.getIntrinsicHeight();
				// Mirrors the width case; for example, a max height of 150 with a 200x100 drawable
				// gives an exact width of 300 plus padding.
				if (originalHeight > 0)
					super.onMeasure(MeasureSpec.makeMeasureSpec(paddingW + (int) (maxHeight * d.getIntrinsicWidth() / originalHeight + 0.5d), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) maxHeight + paddingH, heightMode));
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
