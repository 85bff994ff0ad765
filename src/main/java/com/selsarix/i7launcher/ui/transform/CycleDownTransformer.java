package com.selsarix.i7launcher.ui.transform;

import android.view.View;

import com.selsarix.i7launcher.ui.transform.unused.FlipVerticalTransformer;

/** "Cycle down": the vertical flip of "Cycle up" (FlipVerticalTransformer), turning the other way. */
public class CycleDownTransformer extends FlipVerticalTransformer {

    @Override
    protected void onTransform(View view, float position) {
        super.onTransform(view, -position);
    }
}
