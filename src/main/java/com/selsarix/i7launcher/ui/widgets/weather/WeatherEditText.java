/*
 * Edit text that sets a typeface created from a bundled font asset, freshly loaded for each
 * instance from its three-argument constructor.
 */
package com.selsarix.i7launcher.ui.widgets.weather;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class WeatherEditText extends EditText {

    public WeatherEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    private void applyFont(Context context) {
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Aspergit.otf"));
    }
}
