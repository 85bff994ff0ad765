package com.selsarix.i7launcher.ui.customviews.recyclerview;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

/** Item animator of the cell grids; moves jump straight to place while skipAnimation is set. */
public class CellItemAnimator extends DefaultItemAnimator {

    public static boolean skipAnimation;

    public CellItemAnimator() {
        super();
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        if (skipAnimation) {
            dispatchMoveFinished(holder);
            return false;
        }
        return super.animateMove(holder, fromX, fromY, toX, toY);
    }
}
