package com.selsarix.i7launcher.ui.customviews.recyclerview;

import android.view.View;

/** Drag shadow of a home or folder cell: the cell itself, touched at its centre. */
public class ItemDragShadow extends View.DragShadowBuilder {

    public ItemDragShadow(View v) {
        super(v);
    }
}
