/*
 * Shows a row of fixed-width text entries built by buildPositions. The row is all time first,
 * then, for each year from the earlier of the minimum year and the current year, a whole-year
 * entry followed by its months, ending at the current month. selected is an index into positions,
 * so every rebuild has to reset it. setDefaultPos and setMinDate move the selection and flag a
 * pending scroll, which onDraw carries out once the view has a width. A touch either drags the row
 * or, if it stays within the touch slop, picks and reports the tapped entry.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The time line of the forms pages: "全部" (all time), then each year followed by its months,
 * from the first record's month to the current month. It scrolls sideways; a tap picks an entry
 * and reports it as (year, month) with -1 for "all" (year) or "whole year" (month). Months are
 * 0-based like Calendar.MONTH.
 */
public class FormMonthPickerView extends View {

    public interface OnMonthPickedListener {
        void onDatePicked(int year, int month);
    }

    public static class MonthPosition {
        public final int year;
        public final int month;

        MonthPosition(int year, int month) {
            this.year = year;
            this.month = month;
        }

        boolean same(int year, int month) {
            return this.year == year && this.month == month;
        }
    }

    private static final int NORMAL_COLOR = 0xff999999;
    private static final int SELECTED_COLOR = 0xff333333;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<MonthPosition> positions = new ArrayList<>();
    /**
     * Each entry is 64 dp wide, and entry i spans from i to i+1 item widths in scroll coordinates.
     */
    private final float itemWidth;
    private final int touchSlop;
    private OnMonthPickedListener listener;
    private int minYear;
    private int minMonth;
    private int selected;
    private float downX;
    private float downScroll;
    private boolean dragging;
    /**
     * Stays true until the first draw with a non-zero width, so the selection is scrolled into
     * view once the view is measured.
     */
    private boolean scrollPending = true;

    public FormMonthPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        itemWidth = 64 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        linePaint.setColor(SELECTED_COLOR);
        linePaint.setStrokeWidth(2 * density);
        Calendar now = Calendar.getInstance();
        // Until setMinDate is called, the list starts at January of the current year, so the
        // current month is present and selected.
        minYear = now.get(Calendar.YEAR);
        minMonth = 0;
        buildPositions();
        selected = indexOf(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
    }

    public void setListener(OnMonthPickedListener listener) {
        this.listener = listener;
    }

    /**
     * Selects a year (-1 for all time) without reporting it.
     */
    public void setDefaultPos(int year) {
        setDefaultPos(year, -1);
    }

    /**
     * Selects a month, a whole year (month -1) or all time (year -1) without reporting it.
     */
    public void setDefaultPos(int year, int month) {
        // All time is stored as (-1, -1), so the month is forced to -1 for year -1; a pair that is
        // not in the list leaves the selection unchanged.
        int index = indexOf(year, year == -1 ? -1 : month);
        if (index >= 0) {
            selected = index;
            scrollPending = true;
            invalidate();
        }
    }

    /**
     * The first month that can be picked (the month of the first record).
     */
    public void setMinDate(int year, int month) {
        // The current date is read before the rebuild, because selected indexes the old list.
        MonthPosition current = getCurrentDate();
        minYear = year;
        minMonth = month;
        buildPositions();
        int index = current == null ? -1 : indexOf(current.year, current.month);
        // The same date is kept if it is still in the new list; otherwise the selection falls back
        // to the last entry.
        selected = index >= 0 ? index : positions.size() - 1;
        scrollPending = true;
        invalidate();
        // the shown picker reports its selection, which loads the callers' charts
        if (listener != null && getVisibility() == VISIBLE) {
            listener.onDatePicked(positions.get(selected).year, positions.get(selected).month);
        }
    }

    public MonthPosition getCurrentDate() {
        return selected >= 0 && selected < positions.size() ? positions.get(selected) : null;
    }

    private void buildPositions() {
        positions.clear();
        positions.add(new MonthPosition(-1, -1));
        Calendar now = Calendar.getInstance();
        int nowYear = now.get(Calendar.YEAR);
        int nowMonth = now.get(Calendar.MONTH);
        for (int y = Math.min(minYear, nowYear); y <= nowYear; y++) {
            positions.add(new MonthPosition(y, -1));
            // Only the minimum year starts at the minimum month, and only the current year stops
            // at the current month. For example, minimum month 9 in the year before the current
            // one, with current month 2, gives months 9 to 11 and then 0 to 2.
            int from = y == minYear ? minMonth : 0;
            int to = y == nowYear ? nowMonth : 11;
            for (int m = from; m <= to; m++) {
                positions.add(new MonthPosition(y, m));
            }
        }
    }

    private int indexOf(int year, int month) {
        for (int i = 0; i < positions.size(); i++) {
            if (positions.get(i).same(year, month)) {
                return i;
            }
        }
        return -1;
    }

    private String label(MonthPosition p) {
        if (p.year == -1) {
            return "全部";
        }
        // Months are 0-based, so the label shows month + 1, e.g. 0 shows as 1月.
        return p.month == -1 ? p.year + "年" : (p.month + 1) + "月";
    }

    private float maxScroll() {
        // This is zero when all entries fit in the view, so no scrolling is possible.
        return Math.max(0f, positions.size() * itemWidth - getWidth());
    }

    private void scrollToSelected() {
        // This centres the selected entry in the view, clamped to 0..maxScroll, e.g. entry 10 with
        // 128 px entries on a 720 px view gives 1344 - 360 = 984.
        float target = (selected + 0.5f) * itemWidth - getWidth() / 2f;
        setScrollX((int) Math.max(0f, Math.min(target, maxScroll())));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (scrollPending && getWidth() > 0) {
            scrollPending = false;
            scrollToSelected();
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // The ascent is negative, so this baseline centres the glyphs' height on the view's
        // middle.
        float baseline = getHeight() / 2f - (fm.ascent + fm.descent) / 2f;
        for (int i = 0; i < positions.size(); i++) {
            float cx = (i + 0.5f) * itemWidth;
            textPaint.setColor(i == selected ? SELECTED_COLOR : NORMAL_COLOR);
            textPaint.setFakeBoldText(i == selected);
            canvas.drawText(label(positions.get(i)), cx, baseline, textPaint);
        }
        if (selected >= 0) {
            float cx = (selected + 0.5f) * itemWidth;
            float y = getHeight() - linePaint.getStrokeWidth();
            canvas.drawLine(cx - itemWidth / 4f, y, cx + itemWidth / 4f, y, linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                // The scroll is recorded at press time, so a drag moves the row by the total
                // distance from the press rather than by the distance per event.
                downScroll = getScrollX();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // A drag starts only after the finger passes the touch slop; from then on the
                // parent may no longer intercept.
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    setScrollX((int) Math.max(0f, Math.min(downScroll - dx, maxScroll())));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // The scroll is added to turn view x into row x, e.g. x = 100 at scroll 984
                    // with 128 px entries picks entry 8.
                    int index = (int) ((event.getX() + getScrollX()) / itemWidth);
                    if (index >= 0 && index < positions.size()) {
                        selected = index;
                        invalidate();
                        MonthPosition p = positions.get(index);
                        if (listener != null) {
                            listener.onDatePicked(p.year, p.month);
                        }
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
