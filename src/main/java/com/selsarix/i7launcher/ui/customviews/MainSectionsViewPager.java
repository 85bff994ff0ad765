/*
 * Extends the home-screen pager with drag-and-drop paging and vertical gestures. At drag start it
 * adds an empty page. While dragging, hovering near a screen edge changes the page, wrapping at
 * the ends, and hovering goes to an open folder view when there is one. When the drag ends it
 * restores the dragged view and validates the pages. Touches seen in onInterceptTouchEvent feed a
 * gesture detector whose listener opens activities on multi-finger swipes and grows a pull-down
 * search bar on a one-finger pull. setSwipeEnabled gates touch paging and programmatic page
 * changes.
 */
package com.selsarix.i7launcher.ui.customviews;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.LauncherDataHelper;
import com.selsarix.i7launcher.helpers.LauncherSetup;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.ui.pager.PagerAdapter;
import com.selsarix.i7launcher.ui.activities.MainActivity;
import com.selsarix.i7launcher.ui.activities.MoreActivity;
import com.selsarix.i7launcher.ui.activities.hideapps.HideAppsIntroActivity;
import com.selsarix.i7launcher.ui.activities.hideapps.PassCodeActivity;

public class MainSectionsViewPager extends ViewPager {

    /**
     * The drag-start event, kept so scrollPage can dispatch it again after a page change; null
     * when no drag is in progress.
     */
    private DragEvent dragEvent;
    /**
     * Set once the open folder view reports that it took the hover, which stops further
     * handleTouch calls until the next drag start resets it.
     */
    public boolean dragHandled;
    /**
     * Pointer count of the last touch fed to the gesture detector; the listener reads it to tell
     * one-finger swipes from multi-finger ones.
     */
    private int pointerCount;
    private int dragPosition;
    /**
     * Prevents a second empty page when ACTION_DRAG_STARTED arrives again, which redispatchDrag
     * causes after each edge scroll.
     */
    private boolean dragActive;

    private View searchBarView;
    private ConstraintLayout.LayoutParams searchBarParams;
    private boolean searchBarShown;
    // Set by a full one-finger pull: the bar then stays open for typing until a later touch lifts.
    private boolean searchBarOpen;

    private GestureDetectorCompat gestureDetector;

    /**
     * True for 1200ms after an automatic page change, which blocks further edge scrolls.
     */
    private boolean autoScrolling;

    private boolean swipeEnabled = true;

    public MainSectionsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetectorCompat(context, new SwipeGestureListener());
    }

    @Override
    public boolean dispatchDragEvent(@NonNull DragEvent event) {

        // The superclass dispatch runs first, so children receive the event before the pager
        // reacts.
        boolean handled = super.dispatchDragEvent(event);

        int action = event.getAction();
        MainActivity activity = (MainActivity) getContext();

        switch (action) {

            case DragEvent.ACTION_DRAG_STARTED:
                dragEvent = event;
                dragHandled = false;

                View v = (View) event.getLocalState();

                if (v != null) {

                    v.setVisibility(View.INVISIBLE);
                    // The dragged view must carry an int tag under tagPositionNum, or the unboxing
                    // cast fails.
                    dragPosition = (int) v.getTag(R.string.tagPositionNum);

                }

                if (!dragActive) {
                    dragActive = true;
                    // Adds a page to the app groups and rebuilds the pager adapter, so a fresh
                    // page is available as a drop target.
                    LauncherDataHelper.addEmptyPage(((MyApplication) activity.getApplication()).getAppGroups(), ScreenParams.getCellCount());
                    activity.updatePagerAdapter();
                }

                break;
            case DragEvent.ACTION_DRAG_ENDED:
                dragEvent = null;
                dragActive = false;
                View v2 = (View) event.getLocalState();

                if (v2 != null) {
                    v2.setVisibility(VISIBLE);
                }

                if (activity.enlargedFolderView != null) {

                    if ((activity.enlargedFolderView instanceof EnlargedFolderView) &&
                            !EnlargedFolderView.isEnlarged) {

                        // Only drag positions under 9 refresh the folder's adapter, but the folder
                        // reference is cleared either way once the folder is no longer enlarged.
                        if (dragPosition < 9) {
                            ((EnlargedFolderView) activity.enlargedFolderView).refreshAdapter();
                        }

                        activity.enlargedFolderView = null;
                    }
                }

                // Runs after every drag end, whether or not a folder was involved: the empty page
                // added at the start goes again if it stayed empty.
                LauncherDataHelper.endDragValidation(activity);
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // workaround to autoscroll pager while dragging and hovering on screen edges

                if (activity.enlargedFolderView != null
                        && activity.enlargedFolderView instanceof EnlargedFolderView) {

                    // handleTouch is called on each hover event until it returns true, then not
                    // again during this drag.
                    if (!dragHandled) {
                        dragHandled = ((EnlargedFolderView) activity.enlargedFolderView)
                                           .handleTouch((int) event.getX(), (int) event.getY(),
                                                   dragPosition);
                    }

                } else {

                    if (!autoScrolling) {
                        // Edge scrolling is skipped while an earlier auto-scroll is still inside
                        // its 1200ms window.
                        handleDragEdge(event);
                    }
                }
                break;
        }

        return handled;
    }

    private void handleDragEdge(DragEvent event) {

        // The edge zones are the outer 5% of the screen width: on a 1080px screen, x below 54
        // scrolls left and x above 1026 scrolls right.
        float leftBoundary = .05f * ScreenParams.getScreenWidthPx();
        float rightBoundary = .95f * ScreenParams.getScreenWidthPx();

        if (event.getX() < leftBoundary) {

            // Scrolling left is blocked on the first selected page, while scrolling right from the
            // last page is allowed when infinite scroll is on.
            if (PagerAdapter.selectedPosition != 0) {
                scrollPage(-1);
            }

        } else if (event.getX() > rightBoundary) {

            if (PagerAdapter.infiniteScroll || PagerAdapter.selectedPosition < PagerAdapter.pageCount - 1) {
                scrollPage(1);
            }
        }
    }

    private void scrollPage(int shift) {
        try {
            int currentItem = getCurrentItem();
            autoScrolling = true;

            int selection;

            // Wraps around: left from 0 goes to the last page, and right from the last page goes
            // to 0.
            if (getCurrentItem() == 0 && shift == -1) {
                selection = getAdapter().getCount() - 1;
            } else if (currentItem == getAdapter().getCount() - 1 && shift == 1) {
                selection = 0;
            } else {
                selection = currentItem + shift;
            }

            // While swipe is disabled this call changes nothing, though autoScrolling is still set
            // and then cleared 1200ms later.
            setCurrentItem(selection, true);
            // Dispatching the stored start event again also hides the dragged view again and
            // resets dragHandled. The empty-page step is skipped because dragActive is still true.
            redispatchDrag();
            postDelayed(resetScrollRunnable, 1200);

        } catch (NullPointerException npe) {
            // On a null lookup, such as a missing adapter, the stack trace is printed and the
            // scroll is abandoned.
            npe.printStackTrace();
        }
    }

    private Runnable resetScrollRunnable = new Runnable() {
        @Override
        public void run() {
            autoScrolling = false;
        }
    };

    private void redispatchDrag() {

        if (dragEvent != null) {
            dispatchDragEvent(dragEvent);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean handled = false;
        try {
            if (swipeEnabled) {
                // With swipe disabled the touch is reported unhandled. An IllegalArgumentException
                // from the superclass can only occur when swipe is enabled, so the catch reports
                // it handled after logging it.
                handled = super.onTouchEvent(ev);
            }
        } catch (IllegalArgumentException e) {
            CrashReporter.logException(e);
            handled = swipeEnabled;
        }

        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        final int action = ev.getActionMasked();

        // Lifting or cancelling the touch removes the pull-down search bar, except at the end of
        // the full pull that opened it.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            if (searchBarOpen) {
                searchBarOpen = false;
            } else {
                hideSearchBar();
            }
        }
        else if(!EnlargedFolderView.isEnlarged && !HiddenAppsFolderView.isEnlarged){
            // Gestures are tracked only while neither folder view is enlarged. The pointer count
            // is saved before the detector runs, so the listener callbacks see the current value.
            pointerCount = ev.getPointerCount();
            gestureDetector.onTouchEvent(ev);
        }

        boolean handled = false;
        try {
            if (swipeEnabled) {
                handled = super.onInterceptTouchEvent(ev);
            }
        } catch (IllegalArgumentException e) {
            CrashReporter.logException(e);
            handled = swipeEnabled;
        }

        return handled;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (swipeEnabled) {
            super.setCurrentItem(item, smoothScroll);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        if (swipeEnabled) {
            super.setCurrentItem(item);
        }
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public boolean hasDragEvent() {
        return dragEvent != null;
    }

    /**
     * Turns a vertical drag into at most one swipe action per touch: gestureActive is set on down
     * and cleared only when onSwipeUp or onSwipeDown fires, while resizing the search bar leaves
     * it set.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        private boolean gestureActive;

        private boolean searchEnabled, hideAppsEnabled, moreActivityEnabled;
        private float downY;

        @Override
        public boolean onDown(MotionEvent e) {
            downY = e.getY();

            // Preferences are read again on every down, so a change takes effect from the next
            // touch.
            moreActivityEnabled = PreferencesHelper.getBoolean(R.string.key_g1, true);
            searchEnabled = PreferencesHelper.getBoolean(R.string.key_g2, false);
            hideAppsEnabled = PreferencesHelper.getBoolean(R.string.key_g3, true);

            gestureActive = true;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            if (!gestureActive) {
                return false;
            }
            else {

                // More than 250px sideways skips vertical handling for this event.
                float horizontalTravel = e1.getX() - e2.getX();

                if (Math.abs(horizontalTravel) > 250) {
                    return false;
                }
            }

            final float distanceToTop = downY - e2.getY();

            // Thresholds on a 1600px available height: up needs over 800px and down over 1072px.
            // With searchEnabled, a pull between 200px and 1072px resizes the search bar.
            if (distanceToTop > ScreenParams.getAvailableHeightPx() / 2) {
                onSwipeUp();
            } else {
                final float distanceToBottom = e2.getY() - downY;

                if (distanceToBottom > .67f * ScreenParams.getAvailableHeightPx()) {
                    onSwipeDown();
                } else if (searchEnabled && e2.getY() - downY > ScreenParams.getAvailableHeightPx() / 8) {

                    // The bar height is the finger's total downward travel since the down,
                    // truncated to int.
                    final int offset = (int) (e2.getY() - downY);
                   resizeSearchBar(offset);

                }
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        private void onSwipeDown() {
            gestureActive = false;

            // With more than one finger, a swipe down starts MoreActivity when that preference
            // allows it.
            if (pointerCount == 1) {
                if (searchEnabled) {
                    searchBarOpen = true;
                }
            } else {
                if (moreActivityEnabled) {
                    getContext().startActivity(new Intent(getContext(), MoreActivity.class));
                }
            }
        }

        private void onSwipeUp() {
            gestureActive = false;

            // Only a multi-finger swipe up acts. It opens the intro activity when
            // isAppsTutorialHidden returns true and the passcode screen otherwise.
            if (pointerCount != 1 && hideAppsEnabled) {
                final Intent intent = LauncherSetup.isAppsTutorialHidden(getContext())
                        ? new Intent(getContext(), HideAppsIntroActivity.class)
                        : new Intent(getContext(), PassCodeActivity.class);
                getContext().startActivity(intent);
            }
        }
    }

    private void resizeSearchBar(final int height) {
        // The first call inflates the bar and adds it pinned to the top of the parent at
        // wrap-content height, and later calls resize it. The parent must be a ConstraintLayout.
        if (!searchBarShown) {
            if (pointerCount == 1) {

                ConstraintLayout parent = (ConstraintLayout) getParent();
                searchBarShown = true;
                searchBarParams =
                        new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
                                ConstraintLayout.LayoutParams.WRAP_CONTENT);
                searchBarParams.topToTop = parent.getId();
                searchBarView = LayoutInflater.from(getContext())
                        .inflate(R.layout.toolbar_search_activity, null);
                parent.addView(searchBarView, searchBarParams);
            }
        }
        else {
            // A second finger during the pull removes the bar.
            if (pointerCount == 1) {
                // The net effect sets the bar's height to the finger's downward travel in px.
                searchBarParams.height += height - searchBarParams.height;
                searchBarView.setLayoutParams(searchBarParams);
            }
            else{
                hideSearchBar();
            }
        }
    }

    private void hideSearchBar() {
        // Guarded by searchBarShown, so a call while no bar is shown does nothing.
        if (searchBarShown) {

            if (searchBarView != null) {
                ConstraintLayout parent = (ConstraintLayout) getParent();
                parent.removeView(searchBarView);
            }

            searchBarShown = false;
        }
    }

    public DragEvent getDragEvent() {
        return dragEvent;
    }

}
