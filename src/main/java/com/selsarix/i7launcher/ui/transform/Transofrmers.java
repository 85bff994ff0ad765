package com.selsarix.i7launcher.ui.transform;

import android.support.v4.view.ViewPager;

import com.selsarix.i7launcher.ui.transform.unused.CubeInTransformer;
import com.selsarix.i7launcher.ui.transform.unused.ZoomOutTranformer;

/** Page transformer for each scroll effect id, in the order of ScrollEffectAdapter's effects; null is the plain pager. */
public class Transofrmers {

    public static ViewPager.PageTransformer getTransformerById(int id) {
        switch (id) {
            case 3:
                return new CubeInTransformer();
            case 8:
                return new ZoomOutTranformer();
            default:
                return null;
        }
    }
}
