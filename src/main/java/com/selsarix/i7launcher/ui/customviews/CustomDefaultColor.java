/*
 * Draws a checkbox as a filled circle on a full-size background, with the background chosen by the
 * pressed state and the circle paint by the checked state. init() creates all four paints once,
 * and onDraw only selects among them. When attached it whitens and unpads its grandparent, and
 * while pressed it tints both that grandparent and itself gray.
 */
package com.selsarix.i7launcher.ui.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

public class CustomDefaultColor extends CheckBox {
    private Paint offPaint;
    private Paint onPaint;
    private Paint backgroundPaint, pressedPaint;

    public CustomDefaultColor(Context context) {
        super(context);
        init();
    }

    public CustomDefaultColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomDefaultColor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // super.onDraw is never called, so this fill and the circle below are all that is drawn
        // for the checkbox.
        if (isPressed()) {
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), pressedPaint);
        } else {
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
        }

        // The radius is half the canvas height less 4px, so a 48px-high canvas gives 20. The
        // circle is centred horizontally whatever the width is.
        int radius = canvas.getHeight() / 2 - 4;
        int x = canvas.getWidth() / 2;
        if (isChecked()) {
            canvas.drawCircle(x, canvas.getHeight() / 2, radius, onPaint);
        } else {
            canvas.drawCircle(x, canvas.getHeight() / 2, radius, offPaint);
        }

    }

    private void init() {
        offPaint = new Paint();
        offPaint.setAntiAlias(true);
        offPaint.setColor(Color.parseColor("#FF5252"));

        onPaint = new Paint();
        onPaint.setAntiAlias(true);
        onPaint.setColor(Color.parseColor("#FF9800"));

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.WHITE);

        pressedPaint = new Paint();
        pressedPaint.setAntiAlias(true);
        pressedPaint.setColor(Color.rgb(218, 218, 218));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ((View) getParent().getParent()).setBackgroundColor(Color.WHITE);
        ((View) getParent().getParent().getParent()).setPadding(0, 0, 0, 0);
        ((View) getParent().getParent()).setPadding(0, 0, 0, 0);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        // Pressing tints the grandparent and this view's own background with the same gray, and
        // releasing sets both back to white.
        if (pressed) {
            ((View) getParent().getParent()).setBackgroundColor(Color.rgb(218, 218, 218));
            this.setBackgroundColor(Color.rgb(218, 218, 218));
        } else {
            ((View) getParent().getParent()).setBackgroundColor(Color.WHITE);
            this.setBackgroundColor(Color.WHITE);
        }

    }
}
