/*
 * Pages right of center are shifted back by their offset so they stay stacked beneath; left pages
 * scroll normally.
 */
package com.selsarix.i7launcher.ui.transform.unused;

import android.view.View;

import com.selsarix.i7launcher.ui.transform.ABaseTransformer;

public class StackTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View view, float position) {
        view.setTranslationX(position < 0 ? 0f : -view.getWidth() * position);
    }

}
