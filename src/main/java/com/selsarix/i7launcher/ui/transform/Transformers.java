/*
 * Maps a stored scroll-effect id to a new page transformer for the home and preview pagers. Ids 1
 * to 8 each create a fresh instance, and any other id gives null, which leaves the pager's plain
 * sliding.
 */
package com.selsarix.i7launcher.ui.transform;

import android.support.v4.view.ViewPager;

import com.selsarix.i7launcher.ui.transform.unused.CubeInTransformer;
import com.selsarix.i7launcher.ui.transform.unused.DepthPageTransformer;
import com.selsarix.i7launcher.ui.transform.unused.FlipVerticalTransformer;
import com.selsarix.i7launcher.ui.transform.unused.ZoomOutTransformer;

/**
 * Page transformer for each scroll effect id, in the order of ScrollEffectAdapter's effects; null
 * is the plain pager, for "Scroll" and "Silent scroll".
 */
public class Transformers {

    /**
     * Builds a new object on each call, so callers never share transformer state.
     */
    public static ViewPager.PageTransformer getTransformerById(int id) {
        switch (id) {
            case 1:
                return new GrowSlideInTransformer();
            case 2:
                return new DepthPageTransformer();
            case 3:
                return new CubeInTransformer();
            case 4:
                return new SmooshTransformer();
            case 5:
                return new CycleDownTransformer();
            case 6:
                return new FlipVerticalTransformer();
            case 7:
                return new GrowTransformer();
            case 8:
                return new ZoomOutTransformer();
            default:
                // Id 0 and any unknown id end up here.
                return null;
        }
    }
}
