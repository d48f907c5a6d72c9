/*
 * Lays out every month in the months list as a block made of a title header and week rows, stacked
 * below a weekday header. The whole canvas scrolls with setScrollY. Nothing is cached: onDraw,
 * dayAt and maxScroll each recompute block heights from the calendar. Touch input is split into
 * drags, which scroll, and taps, which map through dayAt to onDayPicked and then the listener.
 * Days are compared by their dayKey numbers. The view never switches between start and end mode
 * itself; the owner calls setPickingStart.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A vertically scrolling calendar, current month on top, back to the minimum month, for picking
 * a start and an end day. Days with records carry a dot. While picking the start, a tapped day
 * becomes the start; otherwise a tapped day on or after the start becomes the end. Each pick is
 * reported as (start, end), end null until picked. Days after today cannot be picked.
 */
public class DateSegmentPicker extends View {

    public interface OnDateSegmentPickedListener {
        void onDateSegmentPicked(Calendar start, Calendar end);
    }

    private static final int TEXT_COLOR = 0xff333333;
    private static final int DISABLED_COLOR = 0xffcccccc;
    private static final int PICK_COLOR = 0xff5aa0f0;
    private static final int RANGE_COLOR = 0x335aa0f0;
    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float headerHeight;
    private final float rowHeight;
    private final float density;
    private final int touchSlop;
    /** Months shown, newest first, as year * 12 + month. */
    private final List<Integer> months = new ArrayList<>();
    /**
     * Days with records, keyed by yearMonth; a month with no entry shows no dots.
     */
    private final SparseArray<SparseBooleanArray> monthAccounts = new SparseArray<>();
    private OnDateSegmentPickedListener listener;
    /**
     * Decides whether a tap sets the start or the end; it stays as set until the owner changes it.
     */
    private boolean pickingStart = true;
    private Calendar start;
    private Calendar end;
    /**
     * Finger position and scroll at ACTION_DOWN; later moves scroll relative to these.
     */
    private float downY;
    private int downScroll;
    private boolean dragging;

    public DateSegmentPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        headerHeight = 40 * density;
        rowHeight = 44 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        Calendar now = Calendar.getInstance();
        // Starts with the current month only, until setMinDate is called with an earlier month.
        setMinDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH));
    }

    public void setDateSegmentPickedListener(OnDateSegmentPickedListener listener) {
        this.listener = listener;
    }

    public boolean isPickingStart() {
        return pickingStart;
    }

    public void setPickingStart(boolean pickingStart) {
        this.pickingStart = pickingStart;
    }

    /**
     * A new start always clears the end, so a range never outlives its start.
     */
    public void setDateStart(Calendar start) {
        this.start = start;
        this.end = null;
        invalidate();
    }

    public void setMinDate(int year, int month) {
        months.clear();
        Calendar now = Calendar.getInstance();
        int min = year * 12 + month;
        // Newest first, from the current month down to the minimum inclusive; a minimum later than
        // now leaves the list empty.
        for (int m = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH); m >= min; m--) {
            months.add(m);
        }
        // The list may have shrunk, so the scroll is pulled back inside the new content height.
        setScrollY(Math.min(getScrollY(), maxScroll()));
        invalidate();
    }

    /**
     * Marks the days of a month that have records.
     */
    public void setMonthAccounts(int year, int month, SparseBooleanArray days) {
        monthAccounts.put(year * 12 + month, days);
        invalidate();
    }

    private static Calendar firstDay(int yearMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // yearMonth / 12 is the year and yearMonth % 12 is the zero-based month that Calendar
        // expects.
        c.set(yearMonth / 12, yearMonth % 12, 1);
        return c;
    }

    private int rows(int yearMonth) {
        Calendar c = firstDay(yearMonth);
        int offset = c.get(Calendar.DAY_OF_WEEK) - 1;
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Leading blank cells plus days, rounded up to whole weeks. Example: a 31-day month
        // starting on Saturday has offset 6, giving (6 + 31 + 6) / 7 = 6 rows; a 28-day month
        // starting on Sunday gives 4.
        return (offset + days + 6) / 7;
    }

    private float monthHeight(int yearMonth) {
        return headerHeight + rows(yearMonth) * rowHeight;
    }

    private int maxScroll() {
        float total = headerHeight;
        for (int m : months) {
            total += monthHeight(m);
        }
        // Content height is the top weekday header plus every month block; the result is zero when
        // everything fits in the view.
        return (int) Math.max(0, total - getHeight());
    }

    private static long dayKey(Calendar c) {
        // Month is zero-based, and month and day each take two decimal digits, so keys sort in
        // date order. Example: month index 11, day 5 gives year * 10000 + 1105. A null day gives
        // -1, which is below every real key.
        return c == null ? -1 : c.get(Calendar.YEAR) * 10000L + c.get(Calendar.MONTH) * 100L + c.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Shifts the baseline so text is vertically centred on the given y.
        float textOffset = -(fm.ascent + fm.descent) / 2f;
        textPaint.setColor(DISABLED_COLOR);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEK[i], (i + 0.5f) * cellWidth, headerHeight / 2f + textOffset, textPaint);
        }
        long today = dayKey(Calendar.getInstance());
        long startKey = dayKey(start);
        long endKey = dayKey(end);
        float top = headerHeight;
        for (int m : months) {
            float height = monthHeight(m);
            // Only months that overlap the visible window, in scrolled coordinates, are drawn.
            if (top + height >= getScrollY() && top <= getScrollY() + getHeight()) {
                textPaint.setColor(TEXT_COLOR);
                canvas.drawText((m / 12) + "年" + (m % 12 + 1) + "月", getWidth() / 2f, top + headerHeight / 2f + textOffset, textPaint);
                Calendar c = firstDay(m);
                int offset = c.get(Calendar.DAY_OF_WEEK) - 1;
                int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                SparseBooleanArray accounts = monthAccounts.get(m);
                for (int d = 1; d <= days; d++) {
                    int cell = offset + d - 1;
                    float cx = (cell % 7 + 0.5f) * cellWidth;
                    float cy = top + headerHeight + (cell / 7 + 0.5f) * rowHeight;
                    // Same layout as dayKey, computed without creating a Calendar for each cell.
                    long key = (m / 12) * 10000L + (m % 12) * 100L + d;
                    if (key == startKey || key == endKey) {
                        fillPaint.setColor(PICK_COLOR);
                        canvas.drawCircle(cx, cy, rowHeight * 0.4f, fillPaint);
                    } else if (startKey > 0 && endKey > 0 && key > startKey && key < endKey) {
                        fillPaint.setColor(RANGE_COLOR);
                        canvas.drawCircle(cx, cy, rowHeight * 0.4f, fillPaint);
                    }
                    boolean picked = key == startKey || key == endKey;
                    // White on a picked circle; days after today are grey, matching the days dayAt
                    // refuses.
                    textPaint.setColor(picked ? 0xffffffff : (key > today ? DISABLED_COLOR : TEXT_COLOR));
                    canvas.drawText(String.valueOf(d), cx, cy + textOffset, textPaint);
                    if (accounts != null && accounts.get(d)) {
                        // The record dot turns white on a picked day so it stays visible on the
                        // blue circle.
                        fillPaint.setColor(picked ? 0xffffffff : PICK_COLOR);
                        canvas.drawCircle(cx, cy + rowHeight * 0.28f, 2 * density, fillPaint);
                    }
                }
            }
            top += height;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downScroll = getScrollY();
                dragging = false;
                // Claiming the down event is what lets this view receive the following moves and
                // the up.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                // Movement within the touch slop still counts as a tap.
                if (!dragging && Math.abs(dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // The scroll follows the finger from its down position, kept within
                    // 0..maxScroll.
                    setScrollY((int) Math.max(0, Math.min(downScroll - dy, maxScroll())));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // Touch y is in view coordinates; adding the scroll converts it to the content
                    // coordinates the layout uses.
                    Calendar day = dayAt(event.getX(), event.getY() + getScrollY());
                    if (day != null) {
                        onDayPicked(day);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private Calendar dayAt(float x, float y) {
        float top = headerHeight;
        for (int m : months) {
            float height = monthHeight(m);
            // Hits on a month's title header fall through and yield no day.
            if (y >= top + headerHeight && y < top + height) {
                // Row times seven plus column. Example: the third row (index 2) at mid-width gives
                // column 3 and cell 17; if the month starts on Wednesday (offset 3), that is day
                // 17 - 3 + 1 = 15.
                int cell = (int) ((y - top - headerHeight) / rowHeight) * 7 + (int) (x * 7 / getWidth());
                Calendar c = firstDay(m);
                int d = cell - (c.get(Calendar.DAY_OF_WEEK) - 1) + 1;
                // Blank cells before the first day or after the last day return null.
                if (d < 1 || d > c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    return null;
                }
                c.set(Calendar.DAY_OF_MONTH, d);
                // Days after today are refused, so they can never become the start or the end.
                return dayKey(c) > dayKey(Calendar.getInstance()) ? null : c;
            }
            top += height;
        }
        return null;
    }

    private void onDayPicked(Calendar day) {
        if (pickingStart) {
            start = day;
            end = null;
        } else if (start != null && dayKey(day) >= dayKey(start)) {
            end = day;
        } else {
            return;
        }
        invalidate();
        if (listener != null) {
            // end is null right after a new start.
            listener.onDateSegmentPicked(start, end);
        }
    }
}
