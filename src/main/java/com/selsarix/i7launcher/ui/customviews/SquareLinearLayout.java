/*
 * Squares a linear layout after its normal measure pass, working from the measured size rather
 * than the spec sizes, so that only the content area is square.
 */
package com.selsarix.i7launcher.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SquareLinearLayout extends LinearLayout {
    public SquareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width                 = getMeasuredWidth();
        final int height                = getMeasuredHeight();
        // These hold the content width and height inside the padding.
        final int contentWidth          = width - getPaddingLeft() - getPaddingRight();
        final int contentHeight         = height - getPaddingTop() - getPaddingBottom();

        int size = 0;
        // The smaller content side wins and each axis adds its own padding back, so unequal
        // padding gives a non-square outer box: 300x400 with 10px left and right and 20px top and
        // bottom gives content 280x360, size 280 and an outer size of 300x320.
        if (contentWidth <= contentHeight) {
            size = contentWidth;
        }
        else {
            size = contentHeight;
        }

        setMeasuredDimension(
                size + getPaddingLeft() + getPaddingRight(),
                size + getPaddingTop() + getPaddingBottom());
    }
}
