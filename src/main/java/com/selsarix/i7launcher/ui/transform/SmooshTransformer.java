package com.selsarix.i7launcher.ui.transform;

import android.view.View;

/** "Smoosh": while it slides, the page is squeezed against the edge it leaves or enters by. */
public class SmooshTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View view, float position) {
        view.setPivotX(position < 0 ? 0 : view.getWidth());
        view.setScaleX(1 - Math.abs(position));
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }
}
