/*
 * Draws a ring as one stroked arc per record with a positive amount, each arc sweeping its share
 * of 360 degrees, in list order clockwise from the top. setData filters and totals the records.
 * animProgress limits how many degrees are drawn, so the ring grows from the top while a 600 ms
 * animator or setAnimProgress raises it toward 100. cancelAnim and detaching from the window stop
 * the animator and show the whole ring.
 */
package com.lormevio.accounting.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.data.BillRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The ring chart of the forms pages: one slice per record, sized by its amount and drawn in its
 * colour, clockwise from the top. The slices can grow in with an animation.
 */
public class FundFormPieView extends View {

    private static final int MAX_PROGRESS = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final List<BillRecord> items = new ArrayList<>();
    private double total;
    private int animProgress = MAX_PROGRESS;
    private ValueAnimator animator;

    public FundFormPieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setData(List<? extends BillRecord> data, boolean animate) {
        items.clear();
        total = 0;
        if (data != null) {
            for (BillRecord record : data) {
                // Records with a zero or negative amount are dropped, so they neither draw nor
                // count toward the total.
                if (record.getAmount() > 0) {
                    items.add(record);
                    total += record.getAmount();
                }
            }
        }
        // The old animator is stopped first so it cannot keep writing progress once the new data
        // is shown.
        cancelAnim();
        if (animate) {
            animator = ValueAnimator.ofInt(0, MAX_PROGRESS);
            animator.setDuration(600);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    animProgress = (int) animation.getAnimatedValue();
                    invalidate();
                }
            });
            // Progress starts at 0, so nothing is drawn before the first animation update.
            animProgress = 0;
            animator.start();
        }
        invalidate();
    }

    /**
     * How much of the ring is drawn, 0..100 (percent).
     */
    public void setAnimProgress(int progress) {
        animProgress = Math.max(0, Math.min(progress, MAX_PROGRESS));
        invalidate();
    }

    /**
     * Stops a running animation and shows the whole ring.
     */
    public void cancelAnim() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        animProgress = MAX_PROGRESS;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
            animProgress = MAX_PROGRESS;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no positive records there is nothing to draw, and returning here avoids dividing by
        // a zero total.
        if (total <= 0) {
            return;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        // The ring is a sixth of the square's side wide, and the oval is inset by half the stroke
        // so the stroke stays inside the square.
        float stroke = size / 6f;
        paint.setStrokeWidth(stroke);
        float left = getPaddingLeft() + (width - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + (height - size) / 2f + stroke / 2f;
        oval.set(left, top, left + size - stroke, top + size - stroke);

        float visible = 360f * animProgress / MAX_PROGRESS;
        float start = -90f;
        for (BillRecord record : items) {
            float sweep = (float) (record.getAmount() / total * 360f);
            // The current arc is cut at the visible limit, measured from the top. For example, at
            // progress 50 with slices of 120 and 240 degrees, the first is drawn whole and the
            // second only 60 degrees.
            float drawn = Math.min(sweep, visible - (start + 90f));
            if (drawn <= 0) {
                // Once the limit is reached, every later slice would also have no visible length.
                break;
            }
            paint.setColor(record.getColor());
            canvas.drawArc(oval, start, drawn, false, paint);
            start += sweep;
        }
    }
}
