package com.selsarix.i7launcher.ui.customviews.recyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/** Grid layout of the home pages and the dock, which do not scroll. */
public class CustomGridLayoutManager extends GridLayoutManager {

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
