/*
 * A checkbox drawn as a filled circle on a flat rectangle: the circle's paint shows the checked
 * state and the rectangle's paint shows the pressed state. It also sets the background and padding
 * of the views two and three levels above it when attached, and on every press change. It
 * therefore needs at least three ancestors that are Views.
 */
package com.selsarix.i7launcher.ui.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

public class CustomBadgeColor extends CheckBox {
    private Paint checkedPaint;
    private Paint uncheckedPaint;
    private Paint normalPaint;
    private Paint pressedPaint;

    public CustomBadgeColor(Context context) {
        super(context);
        initPaints();
    }

    public CustomBadgeColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CustomBadgeColor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isPressed()) {
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), pressedPaint);
        } else {
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), normalPaint);
        }
        // The radius is half the canvas height less 4, centred across the width; a 40-pixel-tall
        // canvas gives a radius of 16. The width is not used for the radius.
        int radius = (canvas.getHeight() / 2) - 4;
        int x = canvas.getWidth()/2;

        if (isChecked()) {
            canvas.drawCircle(x, canvas.getHeight()/2, radius, checkedPaint);
        } else {
            canvas.drawCircle(x, canvas.getHeight()/2, radius, uncheckedPaint);
        }

    }

    /**
     * Every constructor calls this, so all four paints exist before the first onDraw. Each frame
     * picks one rectangle paint and one circle paint.
     */
    private void initPaints() {
        checkedPaint = new Paint();
        checkedPaint.setAntiAlias(true);
        checkedPaint.setColor(Color.parseColor("#FF5252"));

        uncheckedPaint = new Paint();
        uncheckedPaint.setAntiAlias(true);
        uncheckedPaint.setColor(Color.parseColor("#FF9800"));

        normalPaint = new Paint();
        normalPaint.setAntiAlias(true);
        normalPaint.setColor(Color.WHITE);

        pressedPaint = new Paint();
        pressedPaint.setAntiAlias(true);
        pressedPaint.setColor(Color.rgb(218, 218, 218));

    }

    @Override
    protected void onAttachedToWindow() {
        // The grandparent gets the same white as normalPaint, so the unpressed look blends with
        // the rectangle drawn in onDraw.
        super.onAttachedToWindow();
        ((View) getParent().getParent()).setBackgroundColor(Color.WHITE);

        ((View) getParent().getParent().getParent()).setPadding(0,0,0,0);
        ((View) getParent().getParent()).setPadding(0,0,0,0);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // The grandparent and this view take the same grey as pressedPaint while pressed and white
        // otherwise, matching what onDraw fills.
        if (pressed) {
            ((View) getParent().getParent()).setBackgroundColor(Color.rgb(218, 218, 218));
            setBackgroundColor(Color.rgb(218, 218, 218));
        } else {
            ((View) getParent().getParent()).setBackgroundColor(Color.WHITE);
            setBackgroundColor(Color.WHITE);
        }
    }

}
