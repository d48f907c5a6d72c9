/*
 * Draws a rounded track and, on top, either a fill proportional to progress or, in indeterminate
 * mode, a moving segment positioned by the uptime clock. Indeterminate mode takes priority over
 * any stored progress. The animation drives itself: each draw posts the next frame while the view
 * is visible, and the frames stop once it is not.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The skin download bar. setProgress takes the downloaded fraction (0..1); while indeterminate a
 * short segment runs along the track.
 */
public class CHProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float progress;
    private boolean indeterminate;

    public CHProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0xffe5e5e5);
        progressPaint.setColor(0xff5aa0f0);
    }

    public void setProgress(float progress) {
        // Clamped to 0..1, so 1.4 draws a full bar and -0.2 an empty one.
        this.progress = Math.max(0f, Math.min(progress, 1f));
        invalidate();
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float r = (bottom - top) / 2f;
        float width = right - left;
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, r, r, trackPaint);
        if (indeterminate) {
            // a third of the track moves from left to right once a second
            float phase = (SystemClock.uptimeMillis() % 1000) / 1000f;
            // The segment starts a third of the width left of the track and ends at its right
            // edge, so it slides in and out. Example: width 300 at phase 0.5 gives start 100 past
            // left and a segment from 100 to 200.
            float start = left - width / 3f + phase * (width + width / 3f);
            // Clipped to the track so a segment that is still entering or already leaving stays
            // inside it.
            rect.set(Math.max(left, start), top, Math.min(right, start + width / 3f), bottom);
            canvas.drawRoundRect(rect, r, r, progressPaint);
            if (getVisibility() == VISIBLE) {
                postInvalidateOnAnimation();
            }
        } else if (progress > 0) {
            rect.set(left, top, left + width * progress, bottom);
            canvas.drawRoundRect(rect, r, r, progressPaint);
        }
    }
}
