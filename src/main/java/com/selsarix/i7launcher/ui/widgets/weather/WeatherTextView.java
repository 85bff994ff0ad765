/*
 * Text view subclass that runs its applyStyle hook right after the superclass constructor, using
 * the constructing context.
 */
package com.selsarix.i7launcher.ui.widgets.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class WeatherTextView extends TextView {

    public WeatherTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyle(context);
    }

    private void applyStyle(Context context) {
    }
}
