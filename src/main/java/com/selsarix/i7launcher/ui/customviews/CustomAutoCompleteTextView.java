/*
 * An auto-complete field that drops its focus when the back key is released before the input
 * method handles it. Every other key gets the default pre-IME handling.
 */
package com.selsarix.i7launcher.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

import com.selsarix.i7launcher.helpers.core.logging.Logger;

public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)   {
        boolean handled = false;

        // Returning false leaves the back event unconsumed, so the input method can still act on
        // it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            Logger.logDebug("On back in AutoCompleteTextView");
            clearFocus();
        } else {
            handled = super.onKeyPreIme(keyCode, event);
        }

        return handled;
    }
}
