/*
 * Makes an image view square at the smaller of its two measure-spec sizes, replacing the size its
 * own measurement produced.
 */
package com.selsarix.i7launcher.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(final Context context, final AttributeSet attrs) {

        super(context, attrs);
    }

    public SquareImageView(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Specs of 200 wide and 120 high give a 120x120 view.
        final int value = (maxWidth <= maxHeight) ? maxWidth : maxHeight;
        setMeasuredDimension(value, value);
    }
}
