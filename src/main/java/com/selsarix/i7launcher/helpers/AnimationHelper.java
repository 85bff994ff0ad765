/*
 * Static builders for property animations on plain views. Methods that return an Animator or
 * AnimatorSet leave it unstarted for the caller to start, combine or cancel. The slide, fade and
 * animateAlpha methods, along with startScaleAnimation, start at once; most of them go through the
 * private start helper, which sets delay, duration and an optional listener first. The wiggle,
 * spin and pulse loops repeat forever, so the caller must cancel them and can call resetView to
 * put the view back.
 */
package com.selsarix.i7launcher.helpers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.selsarix.i7launcher.ui.adapters.AppAdapter;
import com.selsarix.i7launcher.ui.customviews.DonutProgress;

/** Static builders for the property animations used by the activities, adapters and folder views. */
public class AnimationHelper {

    /**
     * Type 1 bobs the view up and down, and any other type rotates it; each swing takes 130 ms and
     * then reverses, so the loop only ends when cancelled. For example, position 3 gives amount
     * -2, so rotation runs from 2 to -2 degrees.
     */
    public static Animator createAnimatorByType(View v, int type, int position) {
        // Odd positions swing the other way, so neighbouring cells do not move in step.
        float amount = (position & 1) == 0 ? 2f : -2f;
        ObjectAnimator animator;
        switch (type) {
            case 1:
                animator = ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, -amount, amount);
                break;
            default:
                animator = ObjectAnimator.ofFloat(v, View.ROTATION, -amount, amount);
                break;
        }
        animator.setDuration(130);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        return animator;
    }

    /**
     * Restores rotation, translation, scale and alpha, the properties these builders animate, such
     * as after cancelling a wiggle or pulse loop; pivots are left as they are.
     */
    public static void resetView(View v) {
        v.setRotation(0);
        v.setTranslationX(0);
        v.setTranslationY(0);
        v.setScaleX(1);
        v.setScaleY(1);
        v.setAlpha(1);
    }

    /**
     * The same as createScaleAnimator with no listener.
     */
    public static Animator scaleAndFade(View v, long duration, long delay, float alpha, float[] scales) {
        return createScaleAnimator(v, duration, delay, alpha, null, scales);
    }

    public static Animator createScaleAnimator(View v, long duration, long delay, float alpha,
                                               Animator.AnimatorListener listener, float[] scales) {
        // Both axes share one set of scale keyframes so the view keeps its proportions; alpha is
        // given a single value, so it runs from the view's current alpha to that value.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.SCALE_X, scales),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, scales),
                PropertyValuesHolder.ofFloat(View.ALPHA, alpha));
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        if (listener != null) {
            animator.addListener(listener);
        }
        return animator;
    }

    /**
     * Starts at once and grows or shrinks from the given factors back to full size.
     */
    public static void startScaleAnimation(View v, float fromX, float fromY, long duration) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.SCALE_X, fromX, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, fromY, 1f));
        animator.setDuration(duration);
        animator.start();
    }

    public static Animator createFadeAnimator(View v, long duration, long delay, float from, float to) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, View.ALPHA, from, to);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        return animator;
    }

    /**
     * Each child is given only an end value, so it animates from the view's current translation
     * and scale; the set's duration and delay override those of the children.
     */
    public static AnimatorSet translateAndScaleUniform(View v, long duration, long delay, float x, float y, float scale) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(v, View.TRANSLATION_X, x),
                ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, y),
                ObjectAnimator.ofFloat(v, View.SCALE_X, scale),
                ObjectAnimator.ofFloat(v, View.SCALE_Y, scale));
        set.setDuration(duration);
        set.setStartDelay(delay);
        return set;
    }

    /**
     * Explicit start values, so the view jumps to fromX, fromY and fromScale when the set starts.
     */
    public static AnimatorSet translateAndScaleXY(View v, long duration, long delay, float fromX, float toX,
                                                  float fromY, float toY, float fromScale, float toScale) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(v, View.TRANSLATION_X, fromX, toX),
                ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, fromY, toY),
                ObjectAnimator.ofFloat(v, View.SCALE_X, fromScale, toScale),
                ObjectAnimator.ofFloat(v, View.SCALE_Y, fromScale, toScale));
        set.setDuration(duration);
        set.setStartDelay(delay);
        return set;
    }

    /**
     * Shakes the cell sideways through the given offsets, e.g. 10, -10, 10, -10, 0.
     */
    public static AnimatorSet translateXY(AppAdapter.CellViewHolder holder, long duration, float... offsetsX) {
        AnimatorSet set = new AnimatorSet();
        // The offsets become evenly spaced keyframes; e.g. 10, -10, 10, -10, 0 over 200 ms makes
        // four 50 ms legs that end back at 0.
        set.play(ObjectAnimator.ofFloat(holder.itemView, View.TRANSLATION_X, offsetsX));
        set.setDuration(duration);
        return set;
    }

    public static AnimatorSet translateXY(View v, long duration, long delay,
                                          float fromX, float toX, float fromY, float toY) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(v, View.TRANSLATION_X, fromX, toX),
                ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, fromY, toY));
        set.setDuration(duration);
        set.setStartDelay(delay);
        return set;
    }

    public static AnimatorSet scaleYFromPivot(View v, long duration, long delay, float pivotY, float from, float to) {
        // The pivot is set while the set is built, not when it starts, so it takes effect even if
        // the set is never run.
        v.setPivotY(pivotY);
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(v, View.SCALE_Y, from, to));
        set.setDuration(duration);
        set.setStartDelay(delay);
        return set;
    }

    public static ObjectAnimator createDonutSpin(DonutProgress v) {
        // One full turn per second at constant speed, repeating until cancelled.
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, View.ROTATION, 0f, 360f);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        return animator;
    }

    public static AnimatorSet createPulseLoop(View v) {
        // Pulses around the scale the view has when the loop is built.
        float scale = v.getScaleX();
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.SCALE_X, scale, scale * 1.1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, scale, scale * 1.1f));
        // Each half-cycle takes 500 ms and then reverses, so one grow-and-shrink takes a second.
        pulse.setDuration(500);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        AnimatorSet set = new AnimatorSet();
        set.play(pulse);
        return set;
    }

    public static void slideWithDelay(View v, long delay, long duration, float fromX, float fromY,
                                      Animator.AnimatorListener listener, int repeatCount) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, fromX, 0f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, fromY, 0f));
        // Without setRepeatMode the repeat mode is RESTART, so each repeat jumps back to fromX,
        // fromY.
        animator.setRepeatCount(repeatCount);
        start(animator, delay, duration, listener);
    }

    public static void slideIn(View v, long delay, long duration, float fromX, float fromY,
                               Animator.AnimatorListener listener) {
        // A hardware layer lets the combined slide and fade redraw the cached layer rather than
        // the view's contents each frame.
        v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, fromX, 0f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, fromY, 0f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f));
        start(animator, delay, duration, listener);
    }

    public static void slideOut(View v, long delay, long duration, float toX, float toY,
                                Animator.AnimatorListener listener) {
        v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, toX),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, toY),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f));
        start(animator, delay, duration, listener);
    }

    public static void animateAlpha(View v, long delay, long duration, float from, float to,
                                    Animator.AnimatorListener listener) {
        start(ObjectAnimator.ofFloat(v, View.ALPHA, from, to), delay, duration, listener);
    }

    public static void fadeIn(View v, long delay, long duration) {
        animateAlpha(v, delay, duration, 0f, 1f, null);
    }

    public static void fadeOut(View v, long delay, long duration) {
        animateAlpha(v, delay, duration, 1f, 0f, null);
    }

    public static void startFade(View v, long duration, float from, float to) {
        animateAlpha(v, 0, duration, from, to, null);
    }

    /**
     * Uses the older view Animation, which changes only how the view is drawn: fillAfter keeps the
     * end alpha on screen, while the view's alpha property stays as it was.
     */
    public static void startAlphaAnimation(View v, long duration, float from, float to,
                                           Animation.AnimationListener listener) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setAnimationListener(listener);
        v.startAnimation(animation);
    }

    private static void start(Animator animator, long delay, long duration, Animator.AnimatorListener listener) {
        // Delay, duration and listener are all set before start, because start begins the run.
        animator.setStartDelay(delay);
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }
}
