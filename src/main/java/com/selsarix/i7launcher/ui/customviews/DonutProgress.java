/*
 * Ring view that shows progress out of 100 as two arcs. Each onDraw sizes the ring from the view
 * bounds and the thicker stroke, then draws the unfinished part followed by the finished part
 * starting at twelve o'clock. Setters change the two paints or the progress and call invalidate.
 */
package com.selsarix.i7launcher.ui.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Percentage ring (0..100) of the booster cell: the finished arc in its colour, the rest in the unfinished colour. */
public class DonutProgress extends View {

    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp turned into pixels, e.g. density 2 gives an 8 px stroke for both paints.
        float strokeWidth = 4 * getResources().getDisplayMetrics().density;
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setStrokeWidth(strokeWidth);
        finishedPaint.setColor(Color.rgb(66, 145, 241));
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStrokeWidth(strokeWidth);
        unfinishedPaint.setColor(Color.rgb(204, 204, 204));
    }

    public float getFinishedStrokeWidth() {
        return finishedPaint.getStrokeWidth();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Redraws on every change; the value is stored as given.
        invalidate();
    }

    public void setUnfinishedStrokeWidth(float width) {
        unfinishedPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setFinishedStrokeWidth(float width) {
        finishedPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setFinishedStrokeColor(int color) {
        finishedPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets by half the thicker stroke so no part of the ring is cut off at the edges, e.g.
        // an 8 px stroke gives a 4 px inset.
        float inset = Math.max(finishedPaint.getStrokeWidth(), unfinishedPaint.getStrokeWidth()) / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Progress 25 gives a 90 degree sweep; the finished arc runs clockwise from -90 (twelve
        // o'clock) to 0, and the unfinished arc covers the other 270 degrees.
        float sweep = progress * 360f / 100;
        canvas.drawArc(bounds, -90 + sweep, 360 - sweep, false, unfinishedPaint);
        canvas.drawArc(bounds, -90, sweep, false, finishedPaint);
    }
}
