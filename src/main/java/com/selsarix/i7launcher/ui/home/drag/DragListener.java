package com.selsarix.i7launcher.ui.home.drag;

import android.graphics.Color;
import android.view.DragEvent;
import android.view.View;

import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.model.AppCategory;
import com.selsarix.i7launcher.model.AppInfo;
import com.selsarix.i7launcher.ui.activities.MainActivity;
import com.selsarix.i7launcher.ui.adapters.AppAdapter;
import com.selsarix.i7launcher.ui.adapters.AppGridAdapter;
import com.selsarix.i7launcher.ui.customviews.EnlargedFolderView;
import com.selsarix.i7launcher.ui.customviews.HiddenAppsFolderView;
import com.selsarix.i7launcher.ui.customviews.recyclerview.CellItemAnimator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Drag listener for the cells of one section. Every view it handles must carry Integer tags for
 * position, section and view type. Section -1 is a folder and -2 the desktop. cellMoved and
 * lastDragTime are static, so all instances share them.
 */
public class DragListener implements View.OnDragListener {
    /**
     * True if we are in the middle of moving an cell
     */
    private static boolean cellMoved;

    /**
     * Last time cell was draged
     */
    private static long lastDragTime;

    /**
     * The view on which {@link #dispatchDrop(DragEvent)} drops
     */
    public View backgroundView;
    private AppAdapter adapter;

    /**
     * Data set used to back this view.
     */
    private ArrayList<AppCategory> cells;

    /**
     * Thirds of the item size; the middle third on both axes is the folder zone.
     */
    private int cellWidth;
    private int cellHeight;

    private int sectionIndex;

    /**
     * True while the pointer rests on the centre of the hovered cell, so a drop makes a folder
     */
    private boolean folderPending;

    /**
     * Instantiates a new drag event listener.
     *
     * @param cells        the cells collection
     * @param sectionIndex index of section
     */
    public DragListener(AppAdapter modelAdapter, ArrayList<AppCategory> cells, int sectionIndex) {
        this.adapter = modelAdapter;
        this.cells = cells;
        this.sectionIndex = sectionIndex;
        // Example: an item width of 180 px gives cellWidth 60, so the folder zone spans x from 60
        // to 120, both ends excluded.
        cellWidth = ScreenParams.getItemWidthPx() / 3;
        cellHeight = ScreenParams.getItemHeightPx() / 3;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        boolean handled = true;

        // Unboxing throws NullPointerException if a tag is missing.
        int position = (Integer) v.getTag(R.string.tagPositionNum);
        int section = (Integer) v.getTag(R.string.tagSectionNum);
        int itemViewType = (Integer) v.getTag(R.string.tagItemViewType);

        // Ignore drag operations when folders are enlarged to prevent unexpected
        // behaviour
        if (EnlargedFolderView.isEnlarged || HiddenAppsFolderView.isEnlarged) {
            // Events still count as handled, so views keep getting later drag events, but nothing
            // changes while a folder is enlarged.
            return handled;
        }

        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                // -2 is the desktop section
                if (sectionIndex == -2) {
                    Logger.logDebug("ACTION_DRAG_ENTERED  ===> section: " + section + "   position: " + position);
                }
                if (!AppAdapter.animationsEnabled) {
                    AppAdapter.scaleBadge(v, 1, 150);
                    AppAdapter.animationsEnabled = false;
                }
                // Entering a cell resets the per-cell move state and starts the 350 ms dwell
                // timer.
                cellMoved = false;
                folderPending = false;
                lastDragTime = System.currentTimeMillis();
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                // Leaving shrinks the badge back and turns animations on again.
                if (!AppAdapter.animationsEnabled) {
                    AppAdapter.scaleBadge(v, -1, 150);
                    AppAdapter.animationsEnabled = true;
                }
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                // Grows the badge once when the folder zone is reached; clearing animationsEnabled
                // stops the repeat on later location events.
                if (AppAdapter.animationsEnabled && folderPending) {
                    AppAdapter.scaleBadge(v, 1, 150);
                    AppAdapter.animationsEnabled = false;
                }

                // Cell states, 0 is an empty cell
                if (itemViewType == 0) {
                    // An empty cell takes the dragged cell at once, without dwell or animation,
                    // and only once per entry.
                    if (!cellMoved) {
                        Logger.logDebug("Empty cell switched with current dragged cell");
                        v.setBackgroundColor(Color.TRANSPARENT);
                        cellMoved = true;
                        moveCell(v, event, false);
                    }
                } else {
                    // Skip until the pointer has rested long enough or if the
                    // cell was already moved
                    if (lastDragTime + 350L >= System.currentTimeMillis()
                            || cellMoved) {
                        // Occupied cells wait 350 ms. Example: after entering at t=1000, events up
                        // to and including t=1350 are skipped.
                        break;
                    }
                    // The bounds are exclusive: with cellWidth 60, x=60 is outside the zone and
                    // moves the cell.
                    float x = event.getX();
                    float y = event.getY();
                    // Outside the centre third of the cell the cells are moved,
                    // inside it a folder is prepared
                    if (!(x > cellWidth && x < cellWidth * 2 && y > cellHeight
                            && y < cellHeight * 2)) {
                        cellMoved = true;
                        folderPending = false;

                        Logger.logDebug("Move --");
                        v.setBackgroundColor(Color.TRANSPARENT);
                        moveCell(v, event, true);
                    } else {
                        Logger.logDebug("Create folder?");
                        // Restarting the timer makes each check in the centre wait another 350 ms;
                        // leaving the centre after that still moves the cell.
                        lastDragTime = System.currentTimeMillis();
                        folderPending = true;
                    }
                }
                break;

            case DragEvent.ACTION_DROP:
                // folderPending is true only if the last evaluated location was in the centre.
                dropCell(v, event, position, folderPending);
                if (!AppAdapter.animationsEnabled) {
                    AppAdapter.animationsEnabled = true;
                }
                break;

            case DragEvent.ACTION_DRAG_STARTED:
                // The result for ACTION_DRAG_STARTED decides whether this view gets the rest of
                // the drag; dropOnAppCell always returns true.
                handled = dropOnAppCell(v, event, position);
                break;

            case DragEvent.ACTION_DRAG_ENDED:
                v.setBackgroundColor(Color.TRANSPARENT);
                // 3 is a folder cell
                if (itemViewType == 3) {
                    // Folder children hidden by dropOnAppCell are shown again when any drag ends.
                    adapter.showFolderChildren(v);
                }
                v.setScaleX(1f);
                v.setScaleY(1f);
                break;

            default:
                break;
        }
        return handled;
    }

    /**
     * When a drag starts, hide the hovered cell if it shows the dragged item
     *
     * @param hoveredCell hovered cell
     * @param event       dragging event
     * @param position    position of hovered cell
     */
    private boolean dropOnAppCell(View hoveredCell, DragEvent event, int position) {
        try {
            // The local state is the dragged View passed when the drag began.
            View draggedView = (View) event.getLocalState();

            // check if this view was prev hidden
            if (draggedView.getVisibility() == View.INVISIBLE) {
                // Only a source hidden for the drag is matched.
                int draggedViewSection = (Integer) draggedView.getTag(R.string.tagSectionNum);

                // if is from a folder!
                if (draggedViewSection == -1) {
                    AppGridAdapter draggedAdapter = (AppGridAdapter) draggedView.getTag(R.string.tagAdapter);
                    AppCategory hoveredCellInfo = cells.get(position);

                    // Dragged out of the folder shown by the hovered cell: hide that child
                    if (hoveredCellInfo.apps.equals(draggedAdapter.items)) {
                        // Equal lists mean the hovered cell is the folder the app is being dragged
                        // out of.
                        int draggedPosition = (Integer) ((View) event.getLocalState()).getTag(R.string.tagPositionNum);
                        adapter.hideFolderChild(hoveredCell, draggedPosition);
                    }
                } else {
                    AppCategory draggedCellInfo = ((AppAdapter.CellViewHolder)draggedView.getTag(R.string.tagViewHolder)).item;
                    AppCategory hoveredCellInfo = ((AppAdapter.CellViewHolder)hoveredCell.getTag(R.string.tagViewHolder)).item;

                    if (draggedCellInfo != null && hoveredCellInfo != null) {
                        // The hovered cell shows the dragged item, so it is hidden to leave its
                        // slot looking empty.
                        if (draggedCellInfo.equals(hoveredCellInfo)) {
                            hoveredCell.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        } catch (ClassCastException | NullPointerException e) {
            // Views without the expected tags or holders are skipped; the method still returns
            // true.
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Prepare data to move current cell to another position and then call
     * appropriate move function
     *
     * @param hoveredView   hovered cell
     * @param event         dragging event
     * @param showAnimation True if animation should be used when target object is hovered
     */
    private void moveCell(View hoveredView, DragEvent event, boolean showAnimation) {
        View draggedView = (View) event.getLocalState();

        int draggedPosition = (Integer) draggedView.getTag(R.string.tagPositionNum);
        int draggedSectionIndex = (Integer) draggedView.getTag(R.string.tagSectionNum);
        int position = (Integer) hoveredView.getTag(R.string.tagPositionNum);
        int hoveredSectionIndex = (Integer) hoveredView.getTag(R.string.tagSectionNum);

        // Dragged from another section: move the hovered cell to the first empty cell
        if (draggedSectionIndex != hoveredSectionIndex) {
            // A cell from another section has no slot here, so the hovered occupied cell moves to
            // the first empty cell. Nothing moves if the hovered cell is empty or no cell is free.
            int emptyCell = findEmptyCell();
            if (emptyCell != -1 && cells.get(position).apps.size() != 0) {
                swapCells(emptyCell, position, showAnimation);
            }

            // -2 is the desktop section
            if (sectionIndex == -2) {
                // Called on the desktop whether or not a swap happened.
                adapter.listener.onItemMoved(position);
            }

        } else if (draggedPosition != position) {
            // View moved within the same section. Swap it with the hovered cell.
            swapCells(draggedPosition, position, showAnimation);
        }
    }

    /**
     * Handle the dropping event
     *
     * @param hoveredCell cell the item is dropped on
     * @param event       Active drag event
     * @param position    position of hovered cell
     * @param isFolder    True if the drop should make a folder
     */
    private void dropCell(View hoveredCell, DragEvent event, int position, boolean isFolder) {
        Logger.logDebug("dropApp");
        View draggedView = (View) event.getLocalState();
        if (hoveredCell == null || draggedView == null) {
            Logger.logDebug("backgroundView == null || draggedView == null");
            return;
        }

        // A hidden hovered cell is only shown again
        if (hoveredCell.getVisibility() == View.INVISIBLE) {
            // An invisible hovered cell is the dragged item's own slot. It is only shown again,
            // with no wobble reset and no onCellDropped.
            hoveredCell.setVisibility(View.VISIBLE);
        } else {
            Object holder = draggedView.getTag(R.string.tagViewHolder);
            int draggedViewSection = (Integer) draggedView.getTag(R.string.tagSectionNum);
            AppCategory targetInfo = cells.get(position);

            // Regular cells
            if (targetInfo.apps.size() != 0) {
                Logger.logDebug("dropApp1, poistion: " + position);
                // A folder is not dropped onto a cell
                if (holder instanceof AppAdapter.CellViewHolder
                        && ((AppAdapter.CellViewHolder) holder).item.apps.size() > 1) {
                    // A cell holding more than one app is a folder. Dropping it on an occupied
                    // cell is ignored, which also skips resetWobble and onCellDropped.
                    return;
                }

                // Dropped on the centre of the cell: merge them
                if (isFolder) {
                    // Outside the centre nothing merges; the hover already moved the cells.
                    finishDrop(hoveredCell, draggedView, draggedViewSection);
                }

            } else {
                // Handle an empty cell
                handlePulledCell(hoveredCell, draggedView, holder, draggedViewSection);
            }

            // Finish the drop
            adapter.resetWobble();
            // The dragged view's context must be a MainActivity.
            MainActivity activity = (MainActivity) draggedView.getContext();
            activity.onCellDropped();
        }
    }

    /**
     * Handle an empty cell -> prepare data for further actions regarding to
     * cell type
     *
     * @param backgroundView cell to add
     * @param draggedView    cell that was dragged
     * @param holder         ViewHolder of dragged cell
     * @param draggedSection section of dragged cell
     */
    private void handlePulledCell(View backgroundView, View draggedView, Object holder,
                                  int draggedSection) {

        AppAdapter.animationsEnabled = false;

        // Only when the cell comes from another section
        if (draggedSection != ((Integer) backgroundView.getTag(R.string.tagSectionNum))) {

            // Only drops from another section change data here. Same-section swaps already
            // happened during the hover.
            int position = (Integer) backgroundView.getTag(R.string.tagPositionNum);
            int draggedPosition = (Integer) draggedView.getTag(R.string.tagPositionNum);
            AppCategory targetInfo = cells.get(position);

            // Move app out of a folder
            if (draggedSection == -1) {
                // The cell's name becomes the returned value, which is an empty label if the
                // dragged view is not from an AppGridAdapter.
                targetInfo.setName(pullCellFromFolder(backgroundView, draggedView, position, draggedPosition));
            }
            // Move the whole cell from another section
            else {
                targetInfo.setName(movePulledApp(backgroundView, draggedView, holder, draggedSection, position, draggedPosition, targetInfo));
            }
        }
    }

    /**
     * Handle cells dropping when cell IS an application cell
     *
     * @param backgroundView  View that was hovered
     * @param draggedView     View that was dragged
     * @param holder          ViewHolder of dragged cell
     * @param oldSection      section of draggedView
     * @param position        Position of backgroundView
     * @param draggedPosition Position of draggedView
     * @param targetInfo      Info about backgroundView
     * @return name of removed app cell
     */
    private String movePulledApp(View backgroundView, View draggedView, Object holder, int oldSection,
                                 int position, int draggedPosition, AppCategory targetInfo) {

        Logger.logDebug("handlePulledCellIsAnApp");

        // Reset backgroundView transformation
        AppAdapter.scaleBadge(backgroundView, -1, 150);

        // Get paramas for the cell that was dragged
        AppAdapter draggedAdapter = (AppAdapter) draggedView.getTag(R.string.tagAdapter);
        // The dragged cell must sit in draggedAdapter.items at draggedPosition.
        AppCategory draggedCellInfo = draggedAdapter.items.get(draggedPosition);
        String draggedCellName = draggedCellInfo.getName();

        // Change position between data sets which are used to display cells
        targetInfo.apps = draggedCellInfo.apps;
        draggedCellInfo.apps = new ArrayList<>(0);
        draggedCellInfo.setName(null);

        // Dragged from the desktop section
        if (oldSection == -2) {
            ((MainActivity) backgroundView.getContext()).refreshDesktop();
        } else {
            // Sources outside the desktop refresh only the emptied item.
            draggedAdapter.notifyItemChanged(draggedPosition);
        }

        adapter.notifyItemChanged(position);

        // If holder exist and has icon and labelView then reset. If is folder -> iconView is null
        if (holder instanceof AppAdapter.CellViewHolder && ((AppAdapter.CellViewHolder) holder).iconView != null) {
            ((AppAdapter.CellViewHolder) holder).labelView.setText("");
            ((AppAdapter.CellViewHolder) holder).iconView.setImageDrawable(null);
        }

        return draggedCellName;
    }

    /**
     * Handle cell that was dragged when cell IS an application and we had pulled
     * it out of folder. The app is moved from the folder's adapter into the
     * hovered cell and the folder cell is bound again.
     *
     * @param backgroundView View that was hovered
     * @param feedback       View that was dragged
     * @param position       Position of hovered cell
     * @param sourcePosition Position of dragged cell
     * @return id of the folder the cell was dragged from
     */
    private String pullCellFromFolder(View backgroundView, View feedback, int position, int sourcePosition) {
        String label = "";

        // Reset applied animation on backgroundView
        AppAdapter.scaleBadge(backgroundView, -1, 150);

        // Check if view that was dragged inits from folder
        if (feedback != null) {
            // Extract data from AppGridAdapter
            Object folderAdapter = feedback.getTag(R.string.tagAdapter);

            // Check if you really initiated from Folder
            if (folderAdapter != null && folderAdapter instanceof AppGridAdapter) {
                AppGridAdapter adapter = (AppGridAdapter) feedback.getTag(R.string.tagAdapter);
                label = adapter.folderId;

                // When out of range nothing moves, but the folder id is still returned.
                if (sourcePosition < adapter.items.size()) {
                    AppInfo folderInfo = adapter.items.remove(sourcePosition);

                    // Appended to the end of the target cell's apps.
                    cells.get(position).apps.add(folderInfo);

                    // Refresh the folder cell that opened this folder
                    View grandParent = adapter.gridView.sourceView;
                    AppAdapter grandParentAdapter = (AppAdapter) grandParent.getTag(R.string.tagAdapter);
                    AppAdapter.CellViewHolder grandParentHolder = (AppAdapter.CellViewHolder) grandParent.getTag(R.string.tagViewHolder);
                    // Rebinds the folder cell that opened this folder, so it shows one app fewer.
                    grandParentAdapter.bindFolder(grandParentHolder, grandParentHolder.item);

                    // Notify grandparent adapter only if data feed is different
                    if (!grandParentAdapter.equals(this.adapter)) {
                        // When the folder belongs to another adapter, this adapter is refreshed in
                        // full. Otherwise the bindFolder call above is the only refresh.
                        this.adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        return label;
    }

    /**
     * Merge the dragged cell into the hovered one and refresh the affected cells
     *
     * @param backgroundView View that was hovered
     * @param draggedView    View that was dragged
     * @param draggedSection Section of dragged cell
     */
    private void finishDrop(View backgroundView, View draggedView, int draggedSection) {

        LauncherDataHelper.moveAppBetweenCells(draggedView, backgroundView);

        // Dragged out of a folder: bind the folder cell again
        if (draggedSection == -1) {
            Object draggedParent = draggedView.getTag(R.string.tagAdapter);
            if (draggedParent instanceof AppGridAdapter) {
                View grandParent = ((AppGridAdapter) draggedParent).gridView.sourceView;
                AppAdapter grandParentAdapter = (AppAdapter) grandParent.getTag(R.string.tagAdapter);
                AppAdapter.CellViewHolder grandParentHolder = (AppAdapter.CellViewHolder) grandParent.getTag(R.string.tagViewHolder);
                // Rebinds the source folder cell so it reflects the app that left it.
                grandParentAdapter.bindFolder(grandParentHolder, grandParentHolder.item);
            }
        }

        // Refresh backgroundView and reset its scale
        int position = (Integer) backgroundView.getTag(R.string.tagPositionNum);
        adapter.notifyItemChanged(position);
        AppAdapter.scaleBadge(backgroundView, -1, 150);
        // Flips the flag instead of setting it, so the result depends on its value at drop time.
        AppAdapter.animationsEnabled = !AppAdapter.animationsEnabled;
    }

    /**
     * Dispatch a drop event
     *
     * @param event the event
     */
    public void dispatchDrop(DragEvent event) {
        // Uses backgroundView, the empty dock cell at MainActivity.sLastAddedCell. isFolder is
        // false, so this path never merges. A null backgroundView returns early in dropCell.
        dropCell(backgroundView, event, MainActivity.sLastAddedCell, false);
    }

    /**
     * Finds and returns position of the first cell without apps.
     *
     * @return -1 if there is no such cell, otherwise its position
     */
    private int findEmptyCell() {
        // The first match wins; -1 when every cell holds apps.
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).apps.size() == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Dispatches a swap between cells on the background model data set
     *
     * @param from          Draged position
     * @param to            Hover position
     * @param showAnimation True if animation should be used when target object is hovered
     * @return True if successful; otherwise, false
     */
    private boolean swapCells(int from, int to, boolean showAnimation) {
        boolean handled = false;

        // Out-of-range indexes leave the data untouched and return false.
        if (from < cells.size() && to < cells.size()) {

            Collections.swap(cells, from, to);

            Logger.logDebug("showAnimation: " + showAnimation);
            // Static flag read by the animator, set before the notify calls.
            CellItemAnimator.skipAnimation = !showAnimation;
            // The adapter is told about the swap as two moves. Example with from=2, to=5: moving 2
            // to 5 shifts the old item 5 to position 4, and moving 4 to 2 puts it where the
            // dragged item was, matching Collections.swap. With from=5, to=2 the second move is 3
            // to 5.
            adapter.notifyItemMoved(from, to);

            if (from < to) {
                // For adjacent cells this move does nothing; from=2, to=3 gives a move from 2 to
                // 2.
                adapter.notifyItemMoved(to - 1, from);
            } else {
                adapter.notifyItemMoved(to + 1, from);
            }
            handled = true;
        }
        return handled;
    }
}
