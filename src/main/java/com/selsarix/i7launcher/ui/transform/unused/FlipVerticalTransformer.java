/*
 * Flips pages about their horizontal center axis, -180 degrees per page of offset, hiding any page
 * turned past 90 degrees.
 */
package com.selsarix.i7launcher.ui.transform.unused;

import android.view.View;

import com.selsarix.i7launcher.ui.transform.ABaseTransformer;

public class FlipVerticalTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View view, float position) {
        final float rotation = -180f * position;
        // Position 0.6 gives -108 degrees, so that page gets alpha 0.
        view.setAlpha(rotation > 90f || rotation < -90f ? 0 : 1);
        view.setPivotX(view.getWidth() * .5f);
        view.setPivotY(view.getHeight() * .5f);
        view.setRotationX(rotation);
    }

}
