/*
 * Tests the trend screen for one category: records are saved for today, the screen is opened for
 * the month starting on the 1st, and its summary texts and period rows are checked for the weekly
 * and daily cycles. The second test picks a range twice through the range buttons and then checks
 * that the edit button takes the screen back to the month view. Values load asynchronously, so
 * each read follows a waitFor on the text or list.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.FormsFragmentTest.bills;
import static com.lormevio.accounting.jz.FormsFragmentTest.saveCharge;
import static com.lormevio.accounting.jz.FormsFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BillType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FormCurveItemActivityTest {

    @Test
    public void oneCategorysTrendShowsItsPeriodsAndSums() throws Exception {
        JZApp.getCurrentUser();
        BillType food = bills(1).get(0).getBillType();
        Calendar c = Calendar.getInstance();
        // The category sums to 30 + 12 = 42; the 99 in another category must not be counted.
        saveCharge(food, 30, c.getTime(), "a");
        saveCharge(food, 12, c.getTime(), "b");
        saveCharge(bills(1).get(1).getBillType(), 99, c.getTime(), "other category");
        // c moves to the 1st only after saving, so the records keep today's date while the intent
        // starts at the month's first day.
        c.set(Calendar.DAY_OF_MONTH, 1);

        // as FormsLineFragment opens it for a row of the month's chart
        Intent intent = FormCurveItemActivity.createIntent(AppHost.app(), 0, c.getTime(), null, food.getId(),
                food.getName(), Color.RED, 0);
        final FormCurveItemActivity item = Robolectric.buildActivity(FormCurveItemActivity.class, intent).setup().get();
        final TextView avg = item.findViewById(R.id.range_avg_money);
        final TextView sum = item.findViewById(R.id.range_total_money);
        waitFor(() -> avg.getText().length() > 0);

        // In this range the total, the maximum and the weekly average all come out at 42.00.
        assertEquals("42.00\n合计", sum.getText().toString());
        assertEquals("42.00\n最大值", ((TextView) item.findViewById(R.id.range_max_money)).getText().toString());
        assertEquals("42.00\n周均支出", avg.getText().toString());
        // the list holds the periods with records: this week only
        final ListView list = item.findViewById(R.id.form_list);
        // Data rows exclude headers; one row is expected, the week holding both records.
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 1);
        android.view.View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("42.00", ((TextView) row.findViewById(R.id.item_money)).getText().toString());
        // That week holds all 42 of the 42 total, hence 100.00%.
        assertEquals("100.00%", ((TextView) row.findViewById(R.id.item_percent)).getText().toString());

        // by day: one row for today, named by its day
        item.findViewById(R.id.cycle_day).performClick();
        // The suffix changing marks the reload in the daily cycle.
        waitFor(() -> avg.getText().toString().endsWith("日均支出"));
        // Day rows are named by the day of month with no padding.
        final String today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "日";
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 1 && today.equals(((TextView) list.getAdapter()
                .getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.item_name)).getText().toString()));
    }

    @Test
    public void deletingARepickedRangeGoesBackToTheMonth() throws Exception {
        JZApp.getCurrentUser();
        BillType food = bills(1).get(0).getBillType();
        // A single record of 42 for today.
        saveCharge(food, 42, new Date(), "a");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        Intent intent = FormCurveItemActivity.createIntent(AppHost.app(), 0, c.getTime(), null, food.getId(),
                food.getName(), Color.RED, 0);
        final FormCurveItemActivity item = Robolectric.buildActivity(FormCurveItemActivity.class, intent).setup().get();
        final TextView avg = item.findViewById(R.id.range_avg_money);
        waitFor(() -> avg.getText().length() > 0);

        Calendar start = Calendar.getInstance();
        // The first range runs from 7 days ago to now.
        start.add(Calendar.DAY_OF_MONTH, -7);
        Intent range = new Intent().putExtra("RESULT_START_DATE", start.getTimeInMillis())
                .putExtra("RESULT_END_DATE", System.currentTimeMillis());
        item.findViewById(R.id.date_range_edit).performClick();
        // The click starts a picker for a result, and the range intent is delivered as its answer
        // through the extras RESULT_START_DATE and RESULT_END_DATE.
        shadowOf(item).receiveResult(shadowOf(item).getNextStartedActivityForResult().intent, Activity.RESULT_OK, range);
        AppHost.settle(0);
        // The repicked range starts 3 days ago (-7 + 4), still containing today.
        start.add(Calendar.DAY_OF_MONTH, 4);
        range.putExtra("RESULT_START_DATE", start.getTimeInMillis());
        // Clicking the range title also starts the picker, which repicks the range.
        item.findViewById(R.id.date_range_title).performClick();
        shadowOf(item).receiveResult(shadowOf(item).getNextStartedActivityForResult().intent, Activity.RESULT_OK, range);
        AppHost.settle(0);
        // With a range set, this tap on the edit button is expected to drop it rather than start
        // another picker.
        item.findViewById(R.id.date_range_edit).performClick();
        AppHost.settle(0);

        assertEquals(View.VISIBLE, item.findViewById(R.id.date_picker).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.date_range_title).getVisibility());
        // Back in the month view, the weekly average is 42.00 again.
        waitFor(() -> "42.00\n周均支出".equals(avg.getText().toString()));
    }
}
