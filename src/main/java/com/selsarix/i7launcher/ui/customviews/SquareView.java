/*
 * Measures itself as a square whose side is the smaller of the width and height from the parent's
 * measure specs; for example, specs of 300 by 500 give 300 by 300. The superclass call measures
 * the children first, and they are not measured again at the new size.
 */
package com.selsarix.i7launcher.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * SquareView
 * force equal width + height
 */
public class SquareView extends LinearLayout {

	public SquareView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (width > height) {
			width = height;
		} else {
			height = width;
		}
		setMeasuredDimension(width, height);
	}
}
