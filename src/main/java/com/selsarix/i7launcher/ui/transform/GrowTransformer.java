package com.selsarix.i7launcher.ui.transform;

import android.view.View;

/** "Grow": pages stay in place; the incoming one grows from nothing as the outgoing one shrinks. */
public class GrowTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View view, float position) {
        float scale = 1 - Math.abs(position);
        view.setPivotX(view.getWidth() * .5f);
        view.setPivotY(view.getHeight() * .5f);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
