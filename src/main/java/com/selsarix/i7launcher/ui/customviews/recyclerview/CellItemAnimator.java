package com.selsarix.i7launcher.ui.customviews.recyclerview;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.ui.adapters.AppAdapter;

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

    /**
     * A moved cell keeps its view without being bound again, so the position tags set at bind
     * time are brought up to date here.
     */
    @Override
    public void onMoveFinished(RecyclerView.ViewHolder item) {
        int position = item.getAdapterPosition();
        item.itemView.setTag(R.string.tagPositionNum, position);
        if (item instanceof AppAdapter.CellViewHolder && ((AppAdapter.CellViewHolder) item).closeIcon != null) {
            ((AppAdapter.CellViewHolder) item).closeIcon.setTag(R.string.tagPositionNum, position);
        }
    }
}
