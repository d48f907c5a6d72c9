/*
 * Draws one series as a polyline with a dot per entry, scaled so the largest amount reaches the
 * top band, and keeps an optional selected entry. setData resets the selection and then, like
 * every tap, calls reportRange. reportRange gives the listener the mode with either the selected
 * index as both ends or the full span 0 to size-1. Labels go under the selected entry, or under
 * the first and last entries when nothing is selected.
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
 * The line chart of one category: one point per period in the category's colour. New data
 * reports the whole range to the OnCurveRangeListener; a tap on a period picks just that period,
 * and a second tap on it goes back to the whole range.
 */
public class FormItemCurveView extends View {

    public interface OnCurveRangeListener {
        /**
         * @param mode     the cycle given with the data
         * @param startIdx first picked entry
         * @param endIdx   last picked entry (inclusive)
         */
        void onCurveRangeSelected(int mode, int startIdx, int endIdx);
    }

    /**
     * One period: two label lines and its amount.
     */
    public static class CurveEntry {
        final String label;
        final String subLabel;
        final double money;

        public CurveEntry(String label, String subLabel, double money) {
            this.label = label;
            this.subLabel = subLabel;
            this.money = money;
        }
    }

    private static final int TEXT_COLOR = 0xff999999;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;
    private List<CurveEntry> entries = new ArrayList<>();
    private int mode;
    private int selected = -1;
    private OnCurveRangeListener listener;

    public FormItemCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setListener(OnCurveRangeListener listener) {
        this.listener = listener;
    }

    public void setData(List<CurveEntry> entries, int color, int mode) {
        this.entries = entries == null ? new ArrayList<CurveEntry>() : entries;
        this.mode = mode;
        // The selection is cleared first, so the report that follows covers the whole range.
        this.selected = -1;
        linePaint.setColor(color);
        dotPaint.setColor(color);
        invalidate();
        // With an empty list the report is 0 to -1.
        reportRange();
    }

    private void reportRange() {
        if (listener == null) {
            return;
        }
        if (selected >= 0) {
            listener.onCurveRangeSelected(mode, selected, selected);
        } else {
            listener.onCurveRangeSelected(mode, 0, entries.size() - 1);
        }
    }

    private float pointX(int i) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // For example, 5 entries over 500 px put entry 0 50 px past the left padding.
        return getPaddingLeft() + width * (i + 0.5f) / entries.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (entries.isEmpty()) {
            return;
        }
        double max = 0;
        for (CurveEntry e : entries) {
            max = Math.max(max, e.money);
        }
        // Two text lines are kept at the bottom for the label and sub-label of each labelled
        // entry.
        float labelHeight = textPaint.getFontSpacing() * 2;
        float top = getPaddingTop() + 6 * density;
        float bottom = getHeight() - getPaddingBottom() - labelHeight - 6 * density;
        path.reset();
        for (int i = 0; i < entries.size(); i++) {
            // When no amount is above zero, every dot lies on the bottom line instead of dividing
            // by zero.
            float y = max <= 0 ? bottom : (float) (bottom - (bottom - top) * entries.get(i).money / max);
            if (i == 0) {
                path.moveTo(pointX(i), y);
            } else {
                path.lineTo(pointX(i), y);
            }
            // The selected entry's dot is 5 dp and the others are 3 dp.
            canvas.drawCircle(pointX(i), y, (i == selected ? 5 : 3) * density, dotPaint);
        }
        canvas.drawPath(path, linePaint);
        float textBottom = getHeight() - getPaddingBottom() - textPaint.descent();
        for (int i = 0; i < entries.size(); i++) {
            // with no pick only the two ends are labelled, so labels do not overlap
            if (selected >= 0 ? i != selected : (i != 0 && i != entries.size() - 1)) {
                continue;
            }
            CurveEntry e = entries.get(i);
            // The main label sits one line above the sub-label, and a null sub-label is drawn as
            // empty text.
            canvas.drawText(e.label, pointX(i), textBottom - textPaint.getFontSpacing(), textPaint);
            canvas.drawText(e.subLabel == null ? "" : e.subLabel, pointX(i), textBottom, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (entries.isEmpty()) {
            return false;
        }
        // Only lifting the finger makes a pick, so a press that slides picks the column where it
        // ends.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float width = getWidth() - getPaddingLeft() - getPaddingRight();
            // The column under the finger is picked, clamped to the first or last entry for
            // touches in the padding.
            int index = (int) ((event.getX() - getPaddingLeft()) * entries.size() / width);
            index = Math.max(0, Math.min(index, entries.size() - 1));
            // Tapping the selected entry again clears the selection, so the next report covers the
            // whole range.
            selected = index == selected ? -1 : index;
            invalidate();
            reportRange();
        }
        // Consuming the down event is what makes the up event arrive here.
        return true;
    }
}
