/*
 * Animates a view's background colour from a start colour to an end colour over 300 ms, setting
 * one blended colour per frame. The constructor fixes the view and both colours. Calling start
 * again replays the fade from the start colour, and cancel stops it where it is.
 */
package com.lormevio.accounting.util;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Fades the background colour of the money view from one colour to another when the charge type
 * (income/expense) changes.
 */
public class ChargeMoneyAnimator {
    private static final long DURATION = 300;

    private final View view;
    private final ValueAnimator animator;

    public ChargeMoneyAnimator(View view, int startColor, int endColor) {
        this.view = view;
        // ArgbEvaluator blends each ARGB channel, so the background passes through intermediate
        // tints instead of jumping.
        animator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is the blended colour as an Integer, unboxed for
                // setBackgroundColor.
                ChargeMoneyAnimator.this.view.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
    }

    /**
     * Returns this, so construction and start can be chained.
     */
    public ChargeMoneyAnimator start() {
        animator.start();
        return this;
    }

    public void cancel() {
        animator.cancel();
    }
}
