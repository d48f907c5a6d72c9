/*
 * Draws a grey full-circle track and, on top, an arc for the current progress ratio; setProgress
 * redraws at once. Both paints use the same 6dp stroke, so the arc lies exactly over the track.
 * The ring is fitted into the largest centred square inside the padding.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The ring of the total budget: spent divided by budget, drawn clockwise from the top. A ratio
 * above 1 (over budget) fills the ring in the over colour.
 */
public class BudgetProgressView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;

    public BudgetProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 6 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0xffeeeeee);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by half the stroke because a stroke is centred on its path and would
        // otherwise be clipped at the square's edges.
        float half = trackPaint.getStrokeWidth() / 2f;
        // The square's side is the smaller of the padded width and height; the next two lines
        // centre it on the longer axis.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        oval.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(oval, 0, 360, false, trackPaint);
        if (progress > 0) {
            progressPaint.setColor(progress > 1 ? 0xfff24444 : 0xff5aa0f0);
            // Start angle -90 is twelve o'clock. Example: progress 0.25 sweeps 90 degrees, and 1.3
            // sweeps the full 360 in red.
            canvas.drawArc(oval, -90, 360 * Math.min(progress, 1f), false, progressPaint);
        }
    }
}
