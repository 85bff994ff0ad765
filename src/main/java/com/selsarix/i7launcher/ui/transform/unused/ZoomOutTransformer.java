/*
 * Page transform that grows each page about its center and fades it as it leaves the center. For
 * example, at position 0.5 the scale is 1.5 and the alpha 0.5.
 */
package com.selsarix.i7launcher.ui.transform.unused;

import android.view.View;

import com.selsarix.i7launcher.ui.transform.ABaseTransformer;

public class ZoomOutTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View view, float position) {
        // Scale grows with distance from center: 1 at position 0, 2 at ±1.
        float scale = 1 + Math.abs(position);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setPivotX(view.getWidth() * .5f);
        view.setPivotY(view.getHeight() * .5f);
        // Alpha is 1 - |position| inside [-1, 1] and 0 outside it.
        float alpha = position < -1f || position > 1f ? 0f : 1f - (scale - 1);
        // A NaN position gives a NaN alpha, which fails this check and leaves the view's alpha as
        // it was.
        if (alpha >= 0 && alpha <= 1) {
            view.setAlpha(alpha);
        }
        // Only a position of exactly -1 moves the page one full width to the left.
        if (position == -1) {
            view.setTranslationX(view.getWidth() * -1);
        }
    }
}
