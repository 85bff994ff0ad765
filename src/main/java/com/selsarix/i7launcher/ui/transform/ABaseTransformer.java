/*
 * Base for the scroll effects: it undoes whatever an earlier frame left on the page, pins the page
 * in place unless a subclass enables paging, hides pages that are a full width or more away, then
 * lets the subclass apply its effect.
 */
package com.selsarix.i7launcher.ui.transform;

import android.support.v4.view.ViewPager;
import android.view.View;

/** Base page transformer: resets each page, holds it in place unless paging is enabled, then applies onTransform. */
public abstract class ABaseTransformer implements ViewPager.PageTransformer {

    protected abstract void onTransform(View view, float position);

    protected boolean isPagingEnabled() {
        return false;
    }

    @Override
    public void transformPage(View view, float position) {
        view.setRotation(0);
        view.setRotationX(0);
        view.setRotationY(0);
        view.setScaleX(1);
        view.setScaleY(1);
        view.setPivotX(0);
        view.setPivotY(0);
        view.setTranslationY(0);
        // With paging off, the offset cancels the pager's own scrolling; e.g. width 1080 at
        // position 0.5 gives -540, so the page stays put.
        view.setTranslationX(isPagingEnabled() ? 0f : -view.getWidth() * position);
        // Pages one full width or more from the centre are hidden; onTransform can change this
        // afterwards.
        view.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
        onTransform(view, position);
    }
}
