/*
 * Supplies a ViewPager that reports Integer.MAX_VALUE pages, so it scrolls practically without
 * end. getItem always returns a new ScrollAnimationFragment, and no page has a title. The type
 * passed to the constructor only changes what happens before the fragment is made: type 0 logs a
 * debug line, and type 1 wraps the position into the range from 0 to getGridPositionCount() - 1.
 */
package com.selsarix.i7launcher.ui.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.util.ScreenParams;
import com.selsarix.i7launcher.ui.pages.ScrollAnimationFragment;

public class ScrollPagerAdapter extends FragmentPagerAdapter {
    private int pageType;

    public ScrollPagerAdapter(FragmentManager fm, int type) {
        super(fm);
        pageType = type;
    }

    @Override
    public Fragment getItem(int i) {
        switch (pageType) {
            case 1:
                // wrap the position into the grid range
                int columnCount = ScreenParams.getGridPositionCount();
                // Example with a count of 4: -1 becomes 3 and 9 becomes 1.
                int position = i;
                while (position < 0)
                    position += columnCount;
                while (position > columnCount - 1)
                    position -= columnCount;
                return new ScrollAnimationFragment();

            case 0:
                Logger.logDebug("TYPE_SCROLLING");
                return new ScrollAnimationFragment();

            default:
                return new ScrollAnimationFragment();
        }
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }
}
