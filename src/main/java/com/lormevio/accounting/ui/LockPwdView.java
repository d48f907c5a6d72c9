/*
 * Handles touch input and drawing for a 3 x 3 unlock pattern. Touch moves append points to the
 * ordered selected list as the finger comes within reach of them. On release, finishPattern turns
 * the list into two digit strings, asks the callback, and sets error if the callback refuses. A
 * posted clearRunnable empties the pattern after a short delay, and the next touch-down removes
 * any clear still pending. onDraw reads selected, error and the last touch position to draw the
 * points and the joining path.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The 3 x 3 unlock pattern. The finger links points; on release the pattern goes to the
 * PwdCallback. A pattern the callback refuses is shown in the error colour for a moment.
 */
public class LockPwdView extends View {

    public interface PwdCallback {
        /**
         * @param pwdType the number of linked points
         * @param realPwd the point indexes 0..8 in order, e.g. "0124"
         * @param uiPwd   the same points as the keypad digits 1..9, e.g. "1235"
         * @return false if the pattern is wrong
         */
        boolean onPwdInput(int pwdType, String realPwd, String uiPwd);
    }

    private static final int NORMAL_COLOR = 0xffcccccc;
    private static final int SELECTED_COLOR = 0xff5aa0f0;
    private static final int ERROR_COLOR = 0xfff24444;

    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final List<Integer> selected = new ArrayList<>();
    /**
     * Posted by finishPattern and removed on the next ACTION_DOWN, so a stale clear cannot wipe a
     * pattern that is being drawn.
     */
    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
        }
    };
    private PwdCallback pwdCallback;
    /**
     * When false, the selection is drawn only while error is set.
     */
    private boolean isShowPath = true;
    private boolean error;
    private float touchX, touchY;

    public LockPwdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Whether the linked points and lines are drawn while the pattern is made.
     */
    public void setIsShowPath(boolean isShowPath) {
        this.isShowPath = isShowPath;
        invalidate();
    }

    public void setPwdCallback(PwdCallback pwdCallback) {
        this.pwdCallback = pwdCallback;
    }

    private float cellSize() {
        // The grid is a square of three cells on the shorter side, centred along the longer side.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float pointX(int index) {
        // For example, with width 300 and height 400 the cell is 100. Index 4 sits in column 1, so
        // x = 0 + 1.5 * 100 = 150, and pointY gives 50 + 1.5 * 100 = 200.
        return (getWidth() - cellSize() * 3) / 2f + (index % 3 + 0.5f) * cellSize();
    }

    private float pointY(int index) {
        return (getHeight() - cellSize() * 3) / 2f + (index / 3 + 0.5f) * cellSize();
    }

    private float radius() {
        // This is the drawn radius of a linked point; unlinked points are drawn at half of it.
        return cellSize() / 6f;
    }

    private int hitPoint(float x, float y) {
        // The hit radius is a quarter of a cell, and neighbouring centres are a whole cell apart,
        // so hit areas never overlap and the first match is the only one.
        float r = radius() * 1.5f;
        for (int i = 0; i < 9; i++) {
            float dx = x - pointX(i);
            float dy = y - pointY(i);
            if (dx * dx + dy * dy <= r * r) {
                return i;
            }
        }
        // A touch in the gaps between points hits nothing.
        return -1;
    }

    private void clearPattern() {
        selected.clear();
        error = false;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Drops the clear left over from the previous attempt before starting fresh.
                removeCallbacks(clearRunnable);
                clearPattern();
                // fall through: the first point may be under the finger
            case MotionEvent.ACTION_MOVE:
                int hit = hitPoint(touchX, touchY);
                // Each point is linked at most once. A fast move that skips over a point leaves
                // that point unlinked.
                if (hit >= 0 && !selected.contains(hit)) {
                    selected.add(hit);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // A release with no linked points makes no callback and posts no clear.
                if (!selected.isEmpty()) {
                    finishPattern();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void finishPattern() {
        StringBuilder real = new StringBuilder();
        StringBuilder ui = new StringBuilder();
        for (int index : selected) {
            // For example, selected [0, 1, 2, 4] gives real "0124" and ui "1235".
            real.append(index);
            ui.append(index + 1);
        }
        int last = selected.get(selected.size() - 1);
        // Snaps the trailing line end to the last point, so the line does not reach towards where
        // the finger lifted.
        touchX = pointX(last);
        touchY = pointY(last);
        // With no callback set, every pattern is accepted.
        boolean ok = pwdCallback == null || pwdCallback.onPwdInput(selected.size(), real.toString(), ui.toString());
        error = !ok;
        invalidate();
        // An accepted pattern clears after 200 ms; a refused one stays in the error colour for 800
        // ms.
        postDelayed(clearRunnable, ok ? 200 : 800);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int activeColor = error ? ERROR_COLOR : SELECTED_COLOR;
        // An error reveals the pattern even when the path is hidden.
        boolean showSelection = isShowPath || error;
        for (int i = 0; i < 9; i++) {
            boolean on = showSelection && selected.contains(i);
            pointPaint.setColor(on ? activeColor : NORMAL_COLOR);
            canvas.drawCircle(pointX(i), pointY(i), on ? radius() : radius() / 2f, pointPaint);
        }
        if (showSelection && !selected.isEmpty()) {
            path.reset();
            for (int i = 0; i < selected.size(); i++) {
                int index = selected.get(i);
                if (i == 0) {
                    path.moveTo(pointX(index), pointY(index));
                } else {
                    path.lineTo(pointX(index), pointY(index));
                }
            }
            // In the error state the path ends at the last point instead of following the touch.
            if (!error) {
                path.lineTo(touchX, touchY);
            }
            pathPaint.setColor(activeColor);
            canvas.drawPath(path, pathPaint);
        }
    }
}
