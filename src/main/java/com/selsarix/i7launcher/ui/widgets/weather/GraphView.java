/*
 * Image view that plots two series as white dots joined by lines, one point per column across five
 * equal columns. Each value is shifted by offset and scaled by range into the view height minus a
 * 14 px margin, half kept above and half below. Nothing is drawn until lowValues is set, and
 * highValues must then hold at least as many entries.
 */
package com.selsarix.i7launcher.ui.widgets.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GraphView extends ImageView {

    /**
     * Read in step with lowValues by index inside onDraw.
     */
    private float[] highValues;
    private float[] lowValues;

    private Paint linePaint, highPointPaint, lowPointPaint;

    private Path highPath = new Path(), lowPath = new Path();

    /**
     * Range is the value span mapped onto the usable height; offset is the value placed at the
     * bottom.
     */
    private float range, offset;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float lowY, highY, x, columnWidth;

        float offsetTop = 14;

        float usableHeight = canvas.getHeight() - offsetTop;

        columnWidth = canvas.getWidth() / 5;

        if (lowValues != null) {
            lowPath.reset();
            highPath.reset();
            for (int i = 0; i < lowValues.length; i++) {
                // Both branches compute value minus offset; with height 128, range 20, offset -5
                // and value 3, y is 121 - 8 * 114 / 20 = 75.4, rounded to 75.
                if (offset < 0) {
                    lowY = usableHeight + offsetTop / 2 - (Math.abs(offset) + lowValues[i]) * usableHeight / range;
                    highY = usableHeight + offsetTop / 2 - (Math.abs(offset) + highValues[i]) * usableHeight / range;
                } else {
                    lowY = usableHeight + offsetTop / 2 - (lowValues[i] - offset) * usableHeight / range;
                    highY = usableHeight + offsetTop / 2 - (highValues[i] - offset) * usableHeight / range;
                }

                lowY = Math.round(lowY);
                highY = Math.round(highY);

                // Column centers: a 500 px wide view puts points at 50, 150, 250 and so on.
                x = columnWidth / 2 + i * columnWidth;

                // Draw points
                canvas.drawPoint(x, lowY, highPointPaint);
                canvas.drawPoint(x, highY, lowPointPaint);

                // Draw path
                if (i == 0) {
                    // The first point starts each path; later points join it with straight
                    // segments.
                    lowPath.moveTo(x, lowY);
                    highPath.moveTo(x, highY);
                } else {
                    lowPath.lineTo(x, lowY);
                    highPath.lineTo(x, highY);
                }
            }
            canvas.drawPath(lowPath, linePaint);
            canvas.drawPath(highPath, linePaint);
        }
    }

    private void initPaints() {
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        // Lines are 4 px wide; the point paints copy this with width 14 and round caps, so points
        // show as dots.
        linePaint.setStrokeWidth(4);

        lowPointPaint = new Paint(linePaint);
        lowPointPaint.setColor(Color.WHITE);
        lowPointPaint.setStrokeWidth(14);

        highPointPaint = new Paint(lowPointPaint);
    }
}
