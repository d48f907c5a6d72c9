/*
 * Draws a white, round-capped plus sign centred in its bounds and, while started, spins it one
 * full turn every 800 ms without end. The animator's update listener stores the current angle and
 * invalidates the drawable. draw then rotates the canvas by that angle around the centre before
 * stroking the two arms. stop cancels the animator and resets the angle to 0, so the sign is
 * redrawn upright.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * The "add record" plus sign; it turns while the record list is being pulled down.
 */
public class TakeAccountDrawable extends Drawable implements Animatable {

    /**
     * Taken from the system resources rather than a Context; it scales both the 2 dp stroke and
     * the 48 dp intrinsic size.
     */
    private final float density = Resources.getSystem().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Emits degrees from 0 to 360; with the linear interpolator and infinite repeat below, the
     * sign turns at a steady 450 degrees per second.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
    private float angle;

    public TakeAccountDrawable() {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        animator.setDuration(800);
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

    @Override
    public void start() {
        // Without this guard a second call would restart the animator and make the sign jump back
        // to 0 degrees mid-turn.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    /**
     * Stops turning and puts the plus sign upright again.
     */
    @Override
    public void stop() {
        // cancel leaves angle at its last animated value, so the angle is cleared and the sign
        // redrawn here.
        animator.cancel();
        angle = 0;
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        // Each arm reaches a quarter of the shorter side from the centre, so the cross spans half
        // of it; for example, 144x144 px bounds give 36 px arms and a 72 px cross.
        float arm = Math.min(b.width(), b.height()) / 4f;
        // save and restore keep the rotation from affecting anything drawn later on the same
        // canvas.
        canvas.save();
        canvas.rotate(angle, cx, cy);
        canvas.drawLine(cx - arm, cy, cx + arm, cy, paint);
        canvas.drawLine(cx, cy - arm, cx, cy + arm, paint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        // 48 dp truncated to whole pixels; at density 2.75 this gives 132.
        return (int) (48 * density);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (48 * density);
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
        // Only the strokes are painted and the rest of the bounds stays transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
