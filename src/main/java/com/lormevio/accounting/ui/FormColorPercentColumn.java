/*
 * Draws a rounded bar starting at the left padding edge, whose length is the stored fraction of
 * the inner width. setColor and setPercent store their value and request a redraw.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A bar in the row's colour whose length is the given fraction (0..1) of the view's width.
 */
public class FormColorPercentColumn extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float percent;

    public FormColorPercentColumn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setPercent(float percent) {
        // Clamping keeps the bar inside the view, e.g. 1.4 draws the full width and -0.2 draws a
        // bar of zero length.
        this.percent = Math.max(0f, Math.min(percent, 1f));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        // Half the inner height makes both ends semicircles.
        float r = (bottom - top) / 2f;
        rect.set(left, top, left + width * percent, bottom);
        canvas.drawRoundRect(rect, r, r, paint);
    }
}
