/*
 * Pages at or left of center stay in place at full size; a page to the right fades, shrinks and
 * stays put under the sliding page.
 */
package com.selsarix.i7launcher.ui.transform.unused;

import android.view.View;

import com.selsarix.i7launcher.ui.transform.ABaseTransformer;

public class DepthPageTransformer extends ABaseTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    protected void onTransform(View view, float position) {
        if (position <= 0) {
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
        } else if (position <= 1) {
            // Linear from 1 at position 0 to MIN_SCALE at 1; position 0.5 gives 0.75 + 0.25 * 0.5
            // = 0.875.
            final float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            view.setAlpha(1 - position);
            view.setPivotY(0.5f * view.getHeight());
            // Cancels the pager's own scroll offset so the page remains beneath the current one.
            view.setTranslationX(view.getWidth() * -position);
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        }
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
