/*
 * Preview screen where the user picks the home pager's scroll effect. onCreate reads the stored
 * effect id into the static scrollAnimationId, installs the matching transformer on an endless
 * pager and starts it in the middle. The listener tells the old page it is hidden and then the new
 * page that it is shown. applyScrollAnimation stores a new id and swaps the transformer, which
 * changes the preview at once.
 */
package com.selsarix.i7launcher.ui.activities.settings;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.ui.pager.ScrollPagerAdapter;
import com.selsarix.i7launcher.ui.transform.Transformers;

/**
 * Picks the home pager's scroll effect. Its own pager of effect grids shows the chosen effect, and
 * the choice is stored in key_scroll_animation.
 */
public class SetScrollingActivity extends AppCompatActivity {
    /**
     * Static so the pages can read the current choice; it is updated in onCreate and in
     * applyScrollAnimation.
     */
    public static int scrollAnimationId;

    private ViewPager viewPager;
    private ScrollPagerAdapter adapter;
    /**
     * The page last reported as shown, which gets onPageHidden when the next page is selected.
     */
    private int shownPosition;

    /**
     * Pages hear when they are shown or hidden.
     */
    public interface PageVisibility {
        void onPageHidden();

        void onPageShown();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Activity", "SetScrollingActivity");
        setContentView(R.layout.activity_set_scrolling);
        scrollAnimationId = PreferencesHelper.getInt(R.string.key_scroll_animation, 0);

        viewPager = findViewById(R.id.view_pager);
        adapter = new ScrollPagerAdapter(getSupportFragmentManager(), 0);
        viewPager.setAdapter(adapter);
        // true draws pages in reverse order; ids with no effect give null, which is the plain
        // pager.
        viewPager.setPageTransformer(true, Transformers.getTransformerById(scrollAnimationId));
        // The adapter is endless both ways, so the pager starts in the middle.
        shownPosition = Integer.MAX_VALUE / 2;
        viewPager.setCurrentItem(shownPosition);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The old page is hidden before the new one is shown, and only then does
                // shownPosition move on.
                pageAt(shownPosition).onPageHidden();
                shownPosition = position;
                pageAt(position).onPageShown();
            }
        });
    }

    private PageVisibility pageAt(int position) {
        // Expects instantiateItem to return the page object at that position; a page that does not
        // implement PageVisibility throws ClassCastException here.
        return (PageVisibility) adapter.instantiateItem(viewPager, position);
    }

    public void applyScrollAnimation(int position) {
        // The position is used directly as the effect id, both for storage and for
        // getTransformerById.
        scrollAnimationId = position;
        PreferencesHelper.putPref(R.string.key_scroll_animation, position);
        viewPager.setPageTransformer(true, Transformers.getTransformerById(position));
    }
}
