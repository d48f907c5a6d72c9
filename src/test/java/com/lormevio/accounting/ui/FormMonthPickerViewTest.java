/*
 * Drives a month picker view under Robolectric. Each test builds a fresh picker whose listener
 * appends every reported (year, month) to picked, sets a first month with setMinDate and taps
 * entries at computed x positions, then reads picked or getCurrentDate. The first test expects
 * this entry order: one entry with year -1, then for each year a whole-year entry with month -1
 * followed by its months, up to the current month. The second expects a picker set to GONE to
 * report nothing while still moving its own selection.
 */
package com.lormevio.accounting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FormMonthPickerViewTest {

    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private final List<int[]> picked = new ArrayList<>();

    private FormMonthPickerView picker() {
        FormMonthPickerView picker = new FormMonthPickerView(AppHost.app(), null);
        picker.setListener((year, month) -> picked.add(new int[]{year, month}));
        // A 10000 by 100 px size keeps every tap inside the view; the farthest tap, index 17 when
        // the current month is December, lands at 1120 px times the density.
        picker.measure(View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 10000, 100);
        return picker;
    }

    private static void tap(View view, int index) {
        // Centre of the index-th slot, taking each entry as 64 dp wide: index 2 gives 2.5 × 64 =
        // 160 dp, times the density for pixels; y 50 is half the laid-out height.
        float x = (index + 0.5f) * 64 * view.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 50, 0));
    }

    @Test
    public void entriesRunFromAllOverTheFirstRecordsMonthToNow() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        FormMonthPickerView picker = picker();
        // Calendar months count from 0, so 10 is November of last year, and the entries run: all,
        // last year, November, December, this year, then January up to now.
        picker.setMinDate(year - 1, 10);
        // the shown picker reports its selection (this month) once the first month is known
        assertEquals(1, picked.size());
        assertEquals(year, picked.get(0)[0]);
        assertEquals(now.get(Calendar.MONTH), picked.get(0)[1]);

        tap(picker, 0);
        assertEquals(-1, picked.get(1)[0]);
        tap(picker, 1);
        assertEquals(year - 1, picked.get(2)[0]);
        assertEquals(-1, picked.get(2)[1]);
        tap(picker, 2);
        assertEquals(10, picked.get(3)[1]);
        tap(picker, 4);
        assertEquals(year, picked.get(4)[0]);
        assertEquals(-1, picked.get(4)[1]);
        // after the current month there is nothing to pick
        tap(picker, 6 + now.get(Calendar.MONTH));
        assertEquals(5, picked.size());
    }

    @Test
    public void hiddenPickerKeepsItsSelectionToItself() {
        Calendar now = Calendar.getInstance();
        FormMonthPickerView picker = picker();
        // A selection made before any first month is known reports nothing, unlike setMinDate on
        // the shown picker in the first test.
        picker.setDefaultPos(now.get(Calendar.YEAR), -1);
        assertTrue(picked.isEmpty());
        picker.setVisibility(View.GONE);
        picker.setMinDate(now.get(Calendar.YEAR) - 2, 0);
        assertTrue(picked.isEmpty());
        assertEquals(-1, picker.getCurrentDate().month);
        // a selection older than the new first month falls back to the newest entry
        picker.setDefaultPos(now.get(Calendar.YEAR) - 2, 0);
        // January of this year is later than the selected January two years back, and the newest
        // entry is the current month.
        picker.setMinDate(now.get(Calendar.YEAR), 0);
        assertEquals(now.get(Calendar.MONTH), picker.getCurrentDate().month);
    }
}
