/*
 * An animated memory-boost widget: a donut gauge, circles and a percentage label grow, spin and
 * pulse while MemoryBooster frees memory, then return to normal and open BoosterDialogActivity
 * with the amount freed. initViews must run after inflation and before startBoost or
 * updateProgressView. Two tracks meet at the end. The fade-out listener on the freed label runs a
 * stepped gauge drop that sets finished, and onFreed saves the stats and posts completeRunnable.
 * completeRunnable polls until finished before calling finishBoost. All scheduled work goes
 * through the one Handler that startBoost creates on its calling thread.
 */
package com.selsarix.i7launcher.ui.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsarix.i7launcher.R;
import com.selsarix.i7launcher.helpers.AnimationHelper;
import com.selsarix.i7launcher.helpers.core.logging.Logger;
import com.selsarix.i7launcher.helpers.util.DeviceUtils;
import com.selsarix.i7launcher.helpers.util.PreferencesHelper;
import com.selsarix.i7launcher.helpers.MemoryBooster;
import com.selsarix.i7launcher.ui.activities.dialogs.BoosterDialogActivity;

import java.util.Random;

public class CustomBoosterView extends RelativeLayout implements MemoryBooster.BoostCallback {
    /**
     * The circles scale to this factor, the donut to 0.5 less (1.3), and the donut's stroke widths
     * are multiplied by it.
     */
    private final float boostScale = 1.8f;
    /**
     * Set by startBoost and cleared by finishBoost, so taps during a boost are ignored.
     */
    private boolean boosting;
    /**
     * Set by the third step of the gauge runnable and reset by completeRunnable before it calls
     * finishBoost.
     */
    private boolean finished;
    private AnimatorSet pulseAnimator;
    private ObjectAnimator rotateAnimator;
    private ImageView bigCircle, smallCircle;
    private View bgHolder;
    private TextView percentageText;
    private DonutProgress donutProgress;
    private View[] circles = new View[4];
    /**
     * The donut's normal stroke width, captured in initViews so finishBoost can undo the widening.
     */
    private float strokeWidth;
    /**
     * The gauge value read at boost start, lowered by 4 on each of the two animation steps.
     */
    private int progress;
    private Handler handler;
    /**
     * The usage percent saved as the post-boost result: computed in startBoost, then lowered or
     * capped in onFreed.
     */
    private int targetPercent;
    /**
     * Stays null until onFreed formats the freed amount; finishBoost checks it to decide whether
     * to format a fallback.
     */
    private String freeString;

    public CustomBoosterView(Context context) {
        super(context);
    }

    public CustomBoosterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up every child that startBoost, finishBoost and updateProgressView touch. The stroke
     * width is read here, before any boost changes it.
     */
    public void initViews() {
        bgHolder = findViewById(R.id.boost_bg_holder);
        bigCircle = findViewById(R.id.item_big_circle);
        smallCircle = findViewById(R.id.item_small_circle);
        percentageText = findViewById(R.id.item_text_percentage);
        donutProgress = findViewById(R.id.item_donut_progress);
        circles[0] = findViewById(R.id.icon_boost_out_circle_1);
        circles[1] = findViewById(R.id.icon_boost_out_circle_2);
        circles[2] = findViewById(R.id.icon_boost_out_circle_3);
        circles[3] = findViewById(R.id.icon_boost_out_circle_4);
        strokeWidth = donutProgress.getFinishedStrokeWidth();
    }

    public void startBoost(TextView clicked_freed_text) {
        if (!boosting) {
            handler = new Handler();
            // The current gauge value, together with whether 300000 ms (five minutes) have passed
            // since the last boost, decides whether the boost is refused.
            progress = donutProgress.getProgress();
            // Show not enough time dialog if not due for boost and ram % is good
            if (!MemoryBooster.isBoostDue(300000L)
                    && progress <= 70) {
                DeviceUtils.showToast(getContext(), R.string.dialog_not_enough_time);
            } else {
                boosting = true;

                // Free text animate out
                clicked_freed_text.animate().alpha(0f).setDuration(500).setListener(getListener()).start();
                // The label is kept as this view's tag so finishBoost can fade it back in.
                setTag(clicked_freed_text);

                //Set target%
                targetPercent = progress - (new Random().nextInt(7) + (int) (0.3f * progress));
                // Example: progress 80 gives 80 minus (0 to 6 plus 24), a target from 50 to 56.
                // Only a very small progress makes it negative, and then it becomes 1.
                if (targetPercent < 0) {
                    targetPercent = 1;
                }
                // Started once the target is set, since onFreed reads it on the boost's thread.
                MemoryBooster.boost(getContext(), this);

                //Animate views
                donutProgress.setUnfinishedStrokeWidth(strokeWidth * boostScale);
                donutProgress.setFinishedStrokeWidth(strokeWidth * boostScale);
                bgHolder.animate().alpha(0).setDuration(500).start();
                bigCircle.animate().scaleX(boostScale).scaleY(boostScale).setDuration(500).start();
                smallCircle.animate().scaleX(boostScale).scaleY(boostScale).setDuration(500).start();
                // The donut grows less than the circles, to 1.3 times its size.
                donutProgress.animate().scaleX(boostScale - 0.5f).scaleY(boostScale - 0.5f).setDuration(500).start();
                percentageText.animate().alpha(0f).setDuration(500).start();
                circles[0].animate().scaleX(boostScale).scaleY(boostScale).setDuration(500).start();
                circles[1].animate().scaleX(boostScale).scaleY(boostScale).setDuration(500).start();
                circles[2].animate().scaleX(boostScale).scaleY(boostScale).setDuration(500).start();
                circles[3].animate().scaleX(boostScale).scaleY(boostScale).setDuration(500).start();
            }
        }
    }

    /**
     * Runs when the label fade ends. It starts the spin, the pulse and the circle cycle, then a
     * runnable that fires every 1.5 s. Step 0 drops the gauge 4 points in orange. Step 1 drops it
     * 4 more and turns the gauge and label green. Step 2 sets finished and does not reschedule.
     */
    private Animator.AnimatorListener getListener() {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rotateAnimator = AnimationHelper.createDonutSpin(donutProgress);
                pulseAnimator = AnimationHelper.createPulseLoop(smallCircle);

                rotateAnimator.start();
                pulseAnimator.start();

                handler.post(cycleRunnable);
                handler.postDelayed(new Runnable() {
                    int step = 0;
                    int color;

                    @Override
                    public void run() {
                        switch (step) {
                            case 0:
                                progress -= 4;
                                color = ContextCompat.getColor(getContext(), R.color.booster_progress_orange);
                                donutProgress.setFinishedStrokeColor(color);
                                donutProgress.setProgress(progress);
                                break;

                            case 1:
                                progress -= 4;
                                color = ContextCompat.getColor(getContext(), R.color.booster_progress_green);

                                donutProgress.setFinishedStrokeColor(color);
                                donutProgress.setProgress(progress);
                                percentageText.setTextColor(color);
                                break;
                            case 2:
                                finished = true;
                                return;
                        }
                        // Steps 0 and 1 reach this line; step 2 returns above, which ends the
                        // chain.
                        handler.postDelayed(this, 1500);
                        step++;
                    }
                }, 1500);
            }
        };
    }

    //Clean up, reset
    private void finishBoost() {
        boosting = false;
        rotateAnimator.end();
        pulseAnimator.end();
        // Clearing the queue stops the endlessly rescheduling cycleRunnable and any pending step
        // or poll.
        handler.removeCallbacksAndMessages(null);
        ((View) getTag()).animate().alpha(1).setDuration(500).setListener(null).start();
        donutProgress.setUnfinishedStrokeWidth(strokeWidth);
        donutProgress.setFinishedStrokeWidth(strokeWidth);
        bgHolder.animate().alpha(1).setDuration(500).start();
        bigCircle.animate().scaleX(1).scaleY(1).setDuration(500).start();
        smallCircle.animate().scaleX(1).scaleY(1).setDuration(500).start();
        donutProgress.animate().scaleX(1).scaleY(1).setDuration(500).start();
        percentageText.animate().alpha(1f).setDuration(500).start();
        circles[0].animate().scaleX(1).scaleY(1).setDuration(500).start();
        circles[1].animate().scaleX(1).scaleY(1).setDuration(500).start();
        circles[2].animate().scaleX(1).scaleY(1).setDuration(500).start();
        circles[3].animate().scaleX(1).scaleY(1).setDuration(500).start();

        // Redraws the gauge colour, text and value now that the boost stats have been saved.
        updateProgressView();

        Logger.logDebug("freeString: " + freeString);
        Intent intent = new Intent(getContext(), BoosterDialogActivity.class);
        // If onFreed has not set the text, a random value from 100 to 299 is formatted instead.
        if (freeString == null) {
            Long fakeRam = (long) (100 + (new Random().nextFloat() * 200));
            freeString = String.format(getContext().getString(R.string.boost_freed_holder), fakeRam);
        }
        intent.putExtra("extraStringFreed", freeString);
        // Any activities above an existing BoosterDialogActivity in the task are closed, instead
        // of another copy being stacked over them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getContext().startActivity(intent);
    }

    // Callback from boost method
    @Override
    public void onFreed(Long freed) {

        // Use a random amount when the freed amount in MB is 50 or less
        Long freeAmount;
        // Example: freed 30 is replaced by a random value from 100 to 299, and freed 120 is kept
        // as is.
        if (freed > 50) {
            freeAmount = freed;
        } else {
            freeAmount = (long) (100 + (new Random().nextFloat() * 200));
        }

        freeString = String.format(getContext().getString(R.string.boost_freed_holder), freeAmount);

        //Cater for if tartget is not reached
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Usage is 100 minus the available percent. If live usage is already below the target, the
        // live value is saved; for example, target 55 and live 48 saves 48.
        int percentage = (int) (100 - MemoryBooster.availableMemPercent(am));
        if (percentage < targetPercent) {
            targetPercent = percentage;
        }

        // Save results
        if (targetPercent > 69) {
            // A target of 70 or more is saved as a random value from 60 to 64.
            targetPercent = new Random().nextInt(5) + 60;
        }
        MemoryBooster.saveBoostStats(freeAmount, System.currentTimeMillis(), targetPercent);

        // Posted to the handler rather than run here; it keeps waiting until the stepped gauge
        // animation sets finished.
        handler.post(completeRunnable);
    }

    /**
     * Shows the four outer circles one at a time in order. After each full pass the delay drops by
     * 20 ms from 200, and a delay below zero becomes 30. The delays run 200, 180, and so on down
     * to 0, then -20 becomes 30, then 10, then -10 becomes 30, and they keep alternating between
     * 30 and 10.
     */
    private Runnable cycleRunnable = new Runnable() {
        int index = 0;
        int delay = 200;
        View current;

        @Override
        public void run() {
            // With no context, all circles are hidden and the loop is not rescheduled.
            if (CustomBoosterView.this.getContext() != null) {
                current = circles[index];
                for (View v : circles) {
                    v.setVisibility(v.equals(current) ? VISIBLE : GONE);
                }
                if (index == circles.length - 1) {
                    index = 0;
                    delay -= 20;
                    if (delay < 0) {
                        delay = 30;
                    }
                } else {
                    index++;
                }
                handler.postDelayed(this, delay);
            } else {
                for (View v : circles) {
                    v.setVisibility(GONE);
                }
            }
        }
    };

    /**
     * Polls every 100 ms. It clears finished before calling finishBoost so the next boost starts
     * unset.
     */
    private Runnable completeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!finished) {
                handler.postDelayed(this, 100);
            } else {
                finished = false;
                finishBoost();
            }
        }
    };

    /**
     * When a boost is due, the gauge shows live usage by band: up to 75 uses the green resource,
     * 76 to 90 orange, and above 90 red. Otherwise it shows the saved last-boost percentage
     * (default 50) in green.
     */
    public void updateProgressView() {
        int color;
        int percentage;
        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (MemoryBooster.isBoostDue(300000L)) {
            percentage = (int) (100 - MemoryBooster.availableMemPercent(am));
            if (percentage <= 75) {
                color = ContextCompat.getColor(getContext(), R.color.booster_progress_green);
            } else if (percentage <= 90) {
                color = ContextCompat.getColor(getContext(), R.color.booster_progress_orange);
            } else {
                color = ContextCompat.getColor(getContext(), R.color.booster_progress_red);
            }
        } else {
            percentage = PreferencesHelper.getInt("keyLastBoostPercentage", 50);
            // A stored 0 falls back to live usage.
            if (percentage == 0) {
                percentage = (int) (100 - MemoryBooster.availableMemPercent(am));
            }

            color = ContextCompat.getColor(getContext(), R.color.booster_progress_green);
        }

        donutProgress.setFinishedStrokeColor(color);
        percentageText.setTextColor(color);
        percentageText.setText(String.format(getResources().getString(R.string.boost_percentage_holder), percentage));

        donutProgress.setProgress(percentage);
    }

}
