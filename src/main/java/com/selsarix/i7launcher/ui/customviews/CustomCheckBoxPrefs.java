/*
 * Draws a checkbox as a rounded track with a circular thumb and slides the thumb between the two
 * ends when the checked state changes. The attribute-taking constructors read a track color before
 * init() builds the paints, so readStyle must run first for that color to be used. init() installs
 * a checked-change listener that puts thumbOffset at the starting end and posts one of two
 * runnables on a Handler. Each runnable moves the thumb 8px, redraws, and reposts itself every 2ms
 * until the far end is reached, while onDraw reads the sizes once and places the thumb at
 * thumbOffset. On attach and on press it also changes its grandparent's background and padding.
 */
package com.selsarix.i7launcher.ui.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.selsarix.i7launcher.resources.StyleableAttrs;

public class CustomCheckBoxPrefs extends CheckBox {
    /**
     * Zero means no color was read (single-argument constructor or attribute absent), and init()
     * then uses a fixed fallback color; a read color of 0 is treated the same way.
     */
    private int checkedColor;
    private Paint checkedPaint;
    private Paint uncheckedPaint;
    private Paint thumbPaint;
    private Paint borderPaint;
    private RectF trackRect;
    private RectF borderRect;
    private boolean needsLayout;
    private int viewWidth;
    private int viewHeight;
    private float cornerRadius;
    /**
     * Horizontal shift of the thumb from the left end in px, from 0 when unchecked to viewWidth -
     * viewHeight when checked.
     */
    private float thumbOffset;
    private Handler handler;
    private Runnable animateInRunnable;
    private Runnable animateOutRunnable;

    public CustomCheckBoxPrefs(Context context) {
        super(context);
        init();
    }

    public CustomCheckBoxPrefs(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyle(context, attrs);
        init();
    }

    public CustomCheckBoxPrefs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readStyle(context, attrs);
        init();
    }

    private void readStyle(Context context, AttributeSet attrs) {
        TypedArray array = context.getTheme()
                .obtainStyledAttributes(attrs, StyleableAttrs.CustomCheckBoxPrefs, 0, 0);

        try {
            // Index 0 is the first attribute of the styleable array; the default of 0 leaves
            // checkedColor unset.
            checkedColor = array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Sizes come from the view on the first draw only. needsLayout is set only in init(), so
        // later size changes are not picked up.
        if (needsLayout) {
            viewWidth = getWidth();
            viewHeight = getHeight();
            borderRect.set(3, 3, viewWidth - 3, viewHeight - 3);
            trackRect.set(0, 0, viewWidth, viewHeight);
            // A view that is already checked on its first draw starts with the thumb at the right
            // end instead of animating there: a 120x48 view gives an offset of 72.
            if (isChecked()) thumbOffset = viewWidth - viewHeight;
            needsLayout = false;
            // Integer division happens before the float is stored, so a height of 49 gives a
            // radius of 24.
            cornerRadius = viewHeight / 2;
        }

        if (isChecked())
            canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, checkedPaint);
        else {
            canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, uncheckedPaint);
            // Only the unchecked state draws the border, inset 3px on every side over the track.
            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
        }

        // The thumb is drawn twice: a track-gray circle of radius h/2 - 3, then a white circle 1px
        // smaller, which leaves a 1px gray ring. With h = 48 and offset 72 the centre is (96, 24)
        // and the radii are 21 and 20.
        canvas.drawCircle(viewHeight / 2 + thumbOffset, viewHeight / 2,
                viewHeight / 2 - 3, uncheckedPaint);
        canvas.drawCircle(viewHeight / 2 + thumbOffset, viewHeight / 2,
                viewHeight / 2 - 4, thumbPaint);
    }

    private void init() {
        needsLayout = true;
        thumbOffset = 0;
        handler = new Handler();
        animateInRunnable = new Runnable() {
            @Override
            public void run() {
                // Steps 8px per frame, so a 72px travel takes 9 steps and the last one lands
                // exactly on 72.
                thumbOffset += 8;

                // The clamp stops a travel that is not a multiple of 8 at the end, and the repost
                // check below then sees equality and stops.
                if (thumbOffset > viewWidth - viewHeight) {
                    thumbOffset = viewWidth - viewHeight;
                }

                invalidate();

                if (thumbOffset < viewWidth - viewHeight) {
                    handler.postDelayed(animateInRunnable, 2);
                }
            }
        };
        animateOutRunnable = new Runnable() {
            @Override
            public void run() {
                thumbOffset -= 8;

                if (thumbOffset < 0) {
                    thumbOffset = 0;
                }

                invalidate();

                if (thumbOffset > 0) {
                    handler.postDelayed(animateOutRunnable, 2);
                }
            }
        };

        checkedPaint = new Paint();
        checkedPaint.setAntiAlias(true);
        // Uses the read color when one is set, otherwise a fixed fallback.
        if (checkedColor != 0)
            checkedPaint.setColor(checkedColor);
        else
            checkedPaint.setColor(Color.rgb(33, 150, 243));

        uncheckedPaint = new Paint();
        uncheckedPaint.setAntiAlias(true);
        uncheckedPaint.setColor(Color.rgb(229, 229, 229));

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.rgb(240, 240, 240));

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setColor(Color.WHITE);

        trackRect = new RectF();
        borderRect = new RectF();

        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The offset jumps to the opposite end before the animation starts, so the thumb
                // always travels the full width. Before the first draw both sizes are 0, so either
                // runnable clamps to 0 on its first step and does not repost.
                if (!isChecked) {
                    thumbOffset = viewWidth - viewHeight;
                    handler.postDelayed(animateOutRunnable, 10);
                } else {
                    thumbOffset = 0;
                    handler.postDelayed(animateInRunnable, 10);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        // Casts the views two and three levels up to View, so the layout holding this checkbox
        // must be at least that deep.
        super.onAttachedToWindow();
        ((View) getParent().getParent()).setBackgroundColor(Color.WHITE);
        ((View) getParent().getParent().getParent()).setPadding(0, 0, 0, 0);
        ((View) getParent().getParent()).setPadding(0, 0, 0, 0);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        // Press feedback is shown on the grandparent's background, not on this view.
        if (pressed) {
            ((View) getParent().getParent()).setBackgroundColor(Color.rgb(218, 218, 218));
        } else {
            ((View) getParent().getParent()).setBackgroundColor(Color.WHITE);
        }
    }
}
