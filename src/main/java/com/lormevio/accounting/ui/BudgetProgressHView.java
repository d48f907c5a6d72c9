/*
 * Holds the spent and budget values set by setProgress and draws them in onDraw. setProgress does
 * not redraw, so callers follow it with refresh(). The track and fill share one RectF and a corner
 * radius of half the bar height, which gives pill-shaped ends.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The horizontal bar of a category budget: the spent part of the budget in the category's
 * colour over a grey track. Spending over the budget fills the whole bar.
 */
public class BudgetProgressHView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float spent;
    private float budget;

    public BudgetProgressHView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0xffeeeeee);
        progressPaint.setColor(0xff5aa0f0);
    }

    public void setProgress(float spent, float budget) {
        this.spent = spent;
        this.budget = budget;
    }

    public void setDefaultColor(int color) {
        progressPaint.setColor(color);
    }

    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float r = (bottom - top) / 2f;
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, r, r, trackPaint);
        // Example: spent 30 of budget 120 gives 0.25, so a 200px bar fills 50px; spent 150 of 120
        // clamps to 1. With budget 0, any positive spending fills the bar and none leaves it
        // empty, avoiding a division by zero.
        float ratio = budget > 0 ? Math.min(spent / budget, 1f) : (spent > 0 ? 1f : 0f);
        if (ratio > 0) {
            // Only the right edge moves; the rect still holds the track's left, top and bottom.
            rect.right = left + (right - left) * ratio;
            canvas.drawRoundRect(rect, r, r, progressPaint);
        }
    }
}
