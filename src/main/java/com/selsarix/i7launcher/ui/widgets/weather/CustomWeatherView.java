/*
 * Image view that plays a short intro for a weather icon and text: an expanding, fading white
 * circle, the text sliding in from the left, then the icon sliding in, then both at rest. Progress
 * is the phase counter in drawAnimation; each frame posts tickRunnable, which only invalidates,
 * and showIconAndText loads the content and posts the first tick. On API 16 and below, or once any
 * instance finishes, the static legacyMode flag makes onDraw draw the final layout directly.
 */
package com.selsarix.i7launcher.ui.widgets.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selsarix.i7launcher.helpers.util.DeviceUtils;

public class CustomWeatherView extends ImageView {

    /**
     * Pixels after density scaling in setPadding; subtracted from the square side in onMeasure.
     */
    private int padding;

    private Handler handler;
    private Runnable tickRunnable;

    private Paint circlePaint, textPaint;

    private Rect textBounds;

    /**
     * -2 is idle, -1 circle, 0 layout, 1 text slide, 2 icon slide, 3 final.
     */
    private int phase;

    private Bitmap icon;
    /**
     * Static, so every instance shares the value set by the latest init.
     */
    private static int iconTopOffset = 0;
    private float iconX, textX;
    /**
     * Slides are the remaining left offsets, each counted down by its step to zero.
     */
    private float iconSlide, textSlide, iconStep, textStep;
    private String text;

    /**
     * A negative radius marks the circle as not yet sized for the canvas.
     */
    private float radius, maxRadius, radiusStep;

    private static boolean legacyMode;

    public CustomWeatherView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomWeatherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        iconTopOffset = DeviceUtils.dpToPx(4);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) legacyMode = true;

        handler = new Handler();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#ffffff"));
        circlePaint = new Paint(textPaint);
        textBounds = new Rect();

        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // Only promotes the idle phase to -1, so the first tick starts the circle and
                // later ticks just redraw.
                if (phase < -1) phase = -1;
                invalidate();
            }
        };
        text = "";
        phase = -2;

        radius = -10f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!legacyMode) drawAnimation(canvas);
        else {
            // Fallback to simple rendering for legacy devices
            int textSize = canvas.getHeight() / 4;
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Centers the text horizontally, with the baseline half the text height above the
            // bottom.
            textX = canvas.getWidth() / 2 - textBounds.width() / 2;
            canvas.drawText(text, textX, canvas.getHeight() - textBounds.height() / 2, textPaint);

            if (icon != null) {
                iconX = canvas.getWidth() / 2 - icon.getWidth() / 2;
                canvas.drawBitmap(icon, iconX, iconTopOffset, null);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Square on the smaller offered size: 200x120 with padding 10 measures 110x110.
        int shortEdge = width > height ? height : width;
        setMeasuredDimension(shortEdge - padding, shortEdge - padding);
    }

    private void drawAnimation(final Canvas canvas) {
        if (phase == -1) {
            // Show circle
            if (radius < 0) {
                maxRadius = canvas.getWidth() / 2;
                // For maxRadius 150 the step is 10; the phase ends once radius exceeds 130, after
                // fourteen frames.
                radiusStep = maxRadius / 15f;
                radius = 0;
            }
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius, circlePaint);
            radius += radiusStep;
            // Alpha falls as the circle grows, down to 255 - 14 * 255 / 15 = 17 on the last frame.
            circlePaint.setAlpha(0xff - (int) (radius * 0xff / maxRadius));
            if (radius > maxRadius - radiusStep * 2) {
                phase = 0;
                // A longer pause before layout than the 1 ms frame delay.
                handler.postDelayed(tickRunnable, 100);
            } else handler.postDelayed(tickRunnable, 1);
        } else if (phase == 0) {
            // Lay out image/text
            if (icon != null) iconX = canvas.getWidth() / 2 - icon.getWidth() / 2;

            int textSize = canvas.getHeight() / 4;
            textPaint.setTextSize(textSize);
            // With empty text the phase stays 0 and nothing is posted, so the animation waits for
            // another tick.
            if (text != null && !text.isEmpty()) {
                textPaint.getTextBounds(text, 0, text.length(), textBounds);
                textX = canvas.getWidth() / 2 - textBounds.width() / 2;
                // Both slides start at a third of the text width and take ten steps; 90 px text
                // starts 30 px left and moves 3 px per frame.
                textSlide = textBounds.width() / 3;
                iconSlide = textSlide;
                textStep = textSlide / 10f;
                iconStep = textStep;
                phase = 1;

                handler.postDelayed(tickRunnable, 1);
            }
        } else if (phase == 1) {
            // Slide text
            if (text != null && !text.isEmpty()) {
                canvas.drawText(text, textX - textSlide, canvas.getHeight() - textBounds.height() / 2, textPaint);
                if (textSlide > 0) {
                    textSlide -= textStep;
                    handler.postDelayed(tickRunnable, 1);
                } else {
                    phase = 2;
                    handler.postDelayed(tickRunnable, 1);
                }
            }
        } else if (phase == 2) {
            // Slide image
            if (icon != null) {
                // A null icon leaves phase 2 without drawing or posting, which halts the sequence.
                if (text != null && !text.isEmpty()) {
                    canvas.drawText(text, textX, canvas.getHeight() - textBounds.height() / 2, textPaint);
                }
                canvas.drawBitmap(icon, iconX - iconSlide, iconTopOffset, null);
                if (iconSlide > 0) iconSlide -= iconStep;
                else phase = 3;
                handler.postDelayed(tickRunnable, 1);
            }
        } else if (phase == 3) {
            if (text != null && !text.isEmpty()) {
                canvas.drawText(text, textX, canvas.getHeight() - textBounds.height() / 2, textPaint);
            }
            if (icon != null) canvas.drawBitmap(icon, iconX, iconTopOffset, null);

            // The flag is static, so this and every other instance use the static layout from now
            // on.
            legacyMode = true;
        }
    }

    public void showIconAndText(int resourceID, String text, int delay) {
        icon = BitmapFactory.decodeResource(getResources(), resourceID);
        this.text = text;
        // delay is in milliseconds before the first tick.
        handler.postDelayed(tickRunnable, delay);
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        // Converts dp to pixels; requestLayout re-runs onMeasure with the new value.
        this.padding = (int) (padding * getResources().getDisplayMetrics().density);
        invalidate();
        requestLayout();
    }
}
