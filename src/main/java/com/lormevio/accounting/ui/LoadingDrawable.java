/*
 * Draws a 270-degree arc that turns once a second while running. A repeating linear ValueAnimator
 * writes the start angle into a field and invalidates the drawable on each frame. draw reads that
 * angle and fits the arc inside the bounds. start, stop and isRunning map onto the animator, which
 * repeats without end until stop cancels it.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * A spinning arc shown while the record list loads.
 */
public class LoadingDrawable extends Drawable implements Animatable {

    /**
     * Uses the system display metrics because the constructor has no Context.
     */
    private final float density = Resources.getSystem().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Going from 0 to 360 over 1000 ms with a linear interpolator gives a steady 360 degrees per
     * second.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
    private float angle;

    public LoadingDrawable(int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void start() {
        // The isStarted check keeps a second start from restarting the rotation at angle 0.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The radius is inset by the full stroke width, so the stroke, which is centred on the
        // arc, stays inside the bounds. For example, 48 px bounds at density 2 give r = 24 - 4 =
        // 20.
        float half = paint.getStrokeWidth();
        float r = Math.min(b.width(), b.height()) / 2f - half;
        oval.set(b.exactCenterX() - r, b.exactCenterY() - r, b.exactCenterX() + r, b.exactCenterY() + r);
        // With useCenter false only the curve is stroked, not a wedge, and the 90-degree gap is
        // what makes the turning visible.
        canvas.drawArc(oval, angle, 270f, false, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size is 24 dp, e.g. 72 px at density 3, for hosts that size the drawable
        // by its intrinsic size.
        return (int) (24 * density);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (24 * density);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
