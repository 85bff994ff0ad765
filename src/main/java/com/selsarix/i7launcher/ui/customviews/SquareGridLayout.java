/*
 * Makes a grid layout square at the smaller spec size minus an extra padding amount. That amount
 * comes from an integer style attribute in dp or from setPadding, and both convert it to pixels
 * with the display density.
 */
package com.selsarix.i7launcher.ui.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;

import com.selsarix.i7launcher.resources.StyleableAttrs;

public class SquareGridLayout extends GridLayout {
    /**
     * Pixels subtracted from the square side; this is separate from the view's standard padding.
     */
    private int paddingPx = 0;

    public SquareGridLayout(final Context context) {

        super(context);
    }

    public SquareGridLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.getTheme()
                .obtainStyledAttributes(attrs, StyleableAttrs.SquareGridLayout, 0, 0);

        try {
            // Index 0 of the styleable array times the density: 8 at density 2.0 gives 16px, and
            // the cast truncates any fraction.
            paddingPx = (int) (array.getInteger(0, 0) * getResources().getDisplayMetrics().density);
        } finally {
            array.recycle();
        }
    }

    public SquareGridLayout(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Specs of 400 and 600 with 16px of padding give a 384x384 grid.
        final int value = ((maxWidth <= maxHeight) ? maxWidth : maxHeight) - paddingPx;
        setMeasuredDimension(value, value);
    }

    public int getPadding() {
        return paddingPx;
    }

    /**
     * A new one-argument method, not View's four-argument setPadding. It takes dp while getPadding
     * returns px, so setPadding(8) at density 3 makes getPadding() return 24.
     */
    public void setPadding(int paddingPx) {
        this.paddingPx = (int) (paddingPx * getResources().getDisplayMetrics().density);
        invalidate();
        // requestLayout makes onMeasure run again and apply the new side.
        requestLayout();
    }
}
