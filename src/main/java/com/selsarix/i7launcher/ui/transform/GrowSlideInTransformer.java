package com.selsarix.i7launcher.ui.transform;

import android.view.View;

/** "Grow slide in": the page slides as in the plain pager and grows to full size at the centre. */
public class GrowSlideInTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View view, float position) {
        // Half size at a page's width from the centre; e.g. 0.5 either side gives 0.75.
        float scale = 1 - Math.abs(position) / 2;
        view.setPivotX(view.getWidth() * .5f);
        view.setPivotY(view.getHeight() * .5f);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
