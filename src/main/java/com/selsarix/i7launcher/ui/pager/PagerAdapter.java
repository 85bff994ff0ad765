/*
 * Supplies the pages of a ViewPager as AppListFragment instances, each showing one section of
 * apps, and reacts to the pager's page events. With infinite scrolling the count is
 * Integer.MAX_VALUE and a page's section is its position modulo pageCount. Once any page has been
 * destroyed, new pages instead take their section from a loaded neighbour. A static SparseArray
 * maps pager positions to live fragments, and getSecNum, the indicator radio buttons and the
 * wobble handling all read it. setPageCount flags a refresh so that getItemPosition decides which
 * pages are kept and which are rebuilt.
 */
package com.selsarix.i7launcher.ui.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.selsarix.i7launcher.MyApplication;
import com.selsarix.i7launcher.helpers.core.AppContext;
import com.selsarix.i7launcher.helpers.core.CrashReporter;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.ui.activities.MainActivity;
import com.selsarix.i7launcher.ui.adapters.AppAdapter;
import com.selsarix.i7launcher.ui.pages.AppListFragment;

public class PagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
    /**
     * Public and static, so every instance and every outside reader sees one value. It is set by
     * the constructor, and setPageCount changes it only when the value differs.
     */
    public static int pageCount;
    /**
     * Filled in getItem and instantiateItem (which also hands out pages restored with the
     * activity) and emptied in destroyItem and by a new adapter, so it holds only the pages the
     * pager currently keeps alive; a key reused for a new page overwrites the old entry.
     */
    private static SparseArray<AppListFragment> fragments = new SparseArray<>();
    /**
     * Last position reported by onPageSelected. onPageScrolled compares against it to tell the
     * scroll direction.
     */
    public static int selectedPosition;
    public static boolean infiniteScroll;
    /**
     * True only while setPageCount's notifyDataSetChanged runs, which is when getItemPosition does
     * its section checks.
     */
    private boolean notifying;
    /**
     * Counts getItemPosition calls during one refresh. It starts from -1, so the first call sees 0
     * and the second sees 1.
     */
    private int pageIndex;
    /**
     * Last position whose page was preloaded.
     */
    private int lastPreloadedPosition;
    public static int infiniteOffset;
    private int scrollState;
    /**
     * Set by the first destroyItem and never cleared; from then on getItem uses
     * sectionFromNeighbours.
     */
    private boolean destroying;

    public PagerAdapter(FragmentManager fm, int pageCount, boolean infiniteScroll) {
        super(fm);
        this.pageCount = pageCount;
        PagerAdapter.infiniteScroll = infiniteScroll;
        fragments.clear();
    }

    @Override
    public Fragment getItem(int i) {
        // Example with pageCount 3: position 7 gets section 1. A pageCount of 0 gives section 0
        // rather than dividing by zero.
        AppListFragment fragment = AppListFragment.newInstance(destroying ? sectionFromNeighbours(i) : pageCount != 0 ? i % pageCount : 0);
        fragments.put(i, fragment);
        return fragment;
    }

    public AppListFragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        if (infiniteScroll)
            return pageCount == 1 ? pageCount : Integer.MAX_VALUE;
        else
            return pageCount;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // From now on new pages derive their section from their neighbours.
        destroying = true;

        // Looked up by value because the instance is what the pager hands back; SparseArray
        // compares values with ==. A page that is not in the map gives -1, and nothing is removed.
        int index = fragments.indexOfValue((AppListFragment) object);

        if (fragments.size() > index && index >= 0)
            fragments.removeAt(index);

        // Failures in the framework's removal are sent to the crash reporter instead of
        // propagating.
        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException e) {
            CrashReporter.recordException(e);
        } catch (OutOfMemoryError e) {
            CrashReporter.logError(e);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object result = super.instantiateItem(container, position);
        // Also registers fragments the FragmentManager restored, which never pass through getItem.
        fragments.put(position, (AppListFragment) result);

        return result;
    }

    @Override
    public int getItemPosition(Object object) {
        // Outside a refresh, every page is kept as it is.
        if (notifying) {
            pageIndex++;
            // The second page asked about has its section recomputed from its own items and is
            // kept. It is rebuilt instead if its group index is POSITION_NONE (-2) or its adapter
            // lookup throws.
            if (pageIndex == 1) {
                int secNum = -2;
                try {
                    secNum = MyApplication.getGroupIndex(((AppListFragment) object).getAdapter().items);
                } catch (NullPointerException e) {
                    CrashReporter.logException(e);
                    return POSITION_NONE;
                }
                if (secNum == POSITION_NONE) {
                    Logger.logDebug("POSITION_NONE for secNum A: " + secNum);
                    return POSITION_NONE;
                }
                ((AppListFragment) object).sectionNumber = secNum;
                ((AppListFragment) object).getAdapter().sectionNum = secNum;
                return super.getItemPosition(object);
            }

            // Any other page is rebuilt when scrolling is infinite. Otherwise it is kept only if
            // its items belong to group 0.
            if (infiniteScroll) {
                return POSITION_NONE;
            } else {
                int secNum = -2;
                try {
                    secNum = MyApplication.getGroupIndex(((AppListFragment) object).getAdapter().items);
                } catch (NullPointerException e) {
                    CrashReporter.logException(e);
                    return POSITION_NONE;
                }

                Logger.logDebug("POSITION_NONE for secNum B: " + secNum);

                if (secNum != 0)
                    return POSITION_NONE;
            }
        }

        return super.getItemPosition(object);
    }

    public void setPageCount(int count) {
        // Setting the same count does nothing, so no refresh runs.
        if (count != pageCount) {
            this.pageCount = count;
            notifying = true;
            // Reset so the first getItemPosition call in this refresh counts as 0.
            pageIndex = -1;
            try {
                notifyDataSetChanged();
            } catch (IllegalStateException e) {
                CrashReporter.logException(e);
            }
            notifying = false;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Preloads wobbling on the page about to come into view, so it is already moving when
        // shown.
        if (MainActivity.sWobbleMode) {
            // are we in the process of preloading wobble to the page next?
            int newPosition;

            // If position == selectedPosition, then we are scrolling forwards.
            // Otherwise, we are scrolling backwards.
            if (position == selectedPosition) {
                newPosition = position + 1;
                // While settling, the target is the reported position itself rather than the page
                // after it.
                if (scrollState == ViewPager.SCROLL_STATE_SETTLING)
                    newPosition -= 1;
            } else
                newPosition = selectedPosition - 1;

            // lastPreloadedPosition keeps the many scroll callbacks of one gesture from restarting
            // the wobble; it is cleared when a new drag begins.
            if (fragments.get(newPosition) != null && lastPreloadedPosition != newPosition) {
                lastPreloadedPosition = newPosition;
                // pre wobble the items
                AppAdapter adapter = fragments.get(newPosition).getAdapter();
                if (adapter != null) {
                    adapter.startWobble(true);
                }
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Stored before the indicator update so that other readers of selectedPosition see the new
        // page.
        selectedPosition = position;
        updateRadioButtons(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING:
                lastPreloadedPosition = -1;
                break;

            case ViewPager.SCROLL_STATE_IDLE:
                // In wobble mode, the selected page's wobble is reset and the dock is restarted
                // through the activity taken from the first cell view's context. Every other
                // loaded page stops wobbling.
                if (MainActivity.sWobbleMode) {
                    for (int index = 0; index < fragments.size(); index++) {
                        int key = fragments.keyAt(index);
                        AppAdapter adapter = fragments.get(key).getAdapter();

                        if (adapter == null)
                            continue;

                        if (key == selectedPosition) {
                            // reset wobble for the selected page
                            adapter.resetWobble();
                            // With no cell views there is no context through which to reach the
                            // activity, so the dock is left alone.
                            if (adapter.getCellViews().size() < 1)
                                continue;
                            // let's start dock icons wobbling
                            MainActivity activity = ((MainActivity) adapter.getCellViews().get(0).getContext());
                            activity.restartDockWobbleAnimation();
                        } else {
                            adapter.stopWobble(true);
                        }
                    }
                } else {
                    // find the key for selectedPosition and start wobbling it
                    for (int index = 0; index < fragments.size(); index++) {
                        int key = fragments.keyAt(index);
                        if (key == selectedPosition) {
                            AppAdapter appAdapter = fragments.get(key).getAdapter();
                            if (appAdapter != null) {
                                appAdapter.wobbleItems();
                            }
                            break;
                        }
                    }
                }
                break;
        }
    }

    private void updateRadioButtons(int currPos) {
        int secNum = getSecNum(currPos);
        // -1 means the section is unknown, so the buttons are left as they were.
        if (secNum == -1) return;
        MainActivity mainActivity = ((MyApplication) AppContext.getInstance().getContext()).getMainActivity();
        if (mainActivity != null) {
            // Only the button whose index equals the section ends up checked.
            for (RadioButton rb : mainActivity.indicatorButtons) {
                int index = mainActivity.indicatorButtons.indexOf(rb);
                rb.setChecked(index == secNum);
            }
        } else
            Logger.logError("mainActivity is null");
    }

    /**
     * Returns the section of the loaded page at currentPos. It returns -1 when no page is loaded
     * there, when the page's adapter is null, or when the lookup throws NullPointerException.
     */
    public static int getSecNum(int currentPos) {
        int secNum = -1;
        try {
            AppListFragment appListFragment = fragments.get(currentPos);
            if (appListFragment != null) {
                AppAdapter adapter = appListFragment.getAdapter();
                secNum = adapter != null ? MyApplication.getGroupIndex(adapter.items) : -1;
            }
        } catch (NullPointerException e) {
            // keep -1
        }
        return secNum;
    }

    // Derives the section of a re-created page from an already loaded neighbouring page.
    public int sectionFromNeighbours(int position) {
        int prevSecNum;
        // Prefers the page on the left and takes its section plus one, wrapping pageCount - 1 to
        // 0. With pageCount 4, a left section of 3 gives 0 and a left section of 1 gives 2. A left
        // page with no adapter or group POSITION_NONE counts as pageCount - 1, so the result is 0.
        if (fragments.get(position - 1) == null) {
            // Without a left page, the right page's section minus one is used, wrapping 0 to
            // pageCount - 1. With pageCount 4, a right section of 2 gives 1. A right page with no
            // adapter or group POSITION_NONE gives pageCount - 1.
            AppListFragment nextFragment = fragments.get(position + 1);
            if (nextFragment != null) {
                AppAdapter adapter = nextFragment.getAdapter();
                prevSecNum = adapter != null ? MyApplication.getGroupIndex(adapter.items) : POSITION_NONE;

                if (prevSecNum == POSITION_NONE) {
                    prevSecNum = pageCount - 1;
                } else if (prevSecNum == 0) {
                    prevSecNum = pageCount - 1;
                } else {
                    prevSecNum--;
                }
            } else {
                // With neither neighbour loaded, the section falls back to pageCount - 2.
                prevSecNum = pageCount - 2;
            }
        } else {
            AppAdapter adapter = fragments.get(position - 1).getAdapter();
            prevSecNum = adapter != null ? MyApplication.getGroupIndex(adapter.items) : POSITION_NONE;

            if (prevSecNum == POSITION_NONE) {
                prevSecNum = pageCount - 1;
            }
            if (prevSecNum == pageCount - 1) {
                prevSecNum = 0;
            } else {
                prevSecNum++;
            }
        }
        return prevSecNum;
    }
}
