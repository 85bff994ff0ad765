/*
 * Rotates each page about its left edge when right of center, otherwise its right edge, so
 * neighbors fold in like cube faces.
 */
package com.selsarix.i7launcher.ui.transform.unused;

import android.view.View;

import com.selsarix.i7launcher.ui.transform.ABaseTransformer;

public class CubeInTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View view, float position) {
        view.setPivotX(position > 0 ? 0 : view.getWidth());
        view.setPivotY(0);
        view.setRotationY(-90f * position);
    }

    @Override
    public boolean isPagingEnabled() {
        return true;
    }
}
