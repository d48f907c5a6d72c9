/*
 * Checks the day view opened from the calendar on the main screen: its adapter totals today's
 * saved expense, a tapped row opens that record's detail with the right id, and picking yesterday
 * in the date dialog reloads the list for that day. dayOfYear turns the adapter's date into a
 * day-of-year number for comparison.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.firstStart;
import static com.lormevio.accounting.jz.AddRecordTest.open;
import static com.lormevio.accounting.jz.AddRecordTest.saveRecord;
import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.DayRecordAdapter;
import com.lormevio.accounting.db.UserCharge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DayChargeTest {

    @Test
    public void dayListShowsTheDaysRecordsAndOpensThem() throws Exception {
        firstStart();
        UserCharge charge = saveRecord("7");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(0);
        main.findViewById(R.id.calendar_container).performClick();
        DayChargeActivity day = open(DayChargeActivity.class);
        final RecyclerView list = (RecyclerView) day.findViewById(R.id.day_list);
        final DayRecordAdapter adapter = (DayRecordAdapter) list.getAdapter();
        waitFor("the day's records", new Callable<Boolean>() {
            public Boolean call() {
                // Expense turning positive marks that the day's records have loaded.
                return adapter.getExpense() > 0;
            }
        });
        assertEquals(7, adapter.getExpense(), 0.001);
        // Only an expense of 7 was saved, so income stays at 0.
        assertEquals(0, adapter.getIncome(), 0.001);

        // The last item is taken as the saved record's row.
        MainTest.item(list, adapter.getItemCount() - 1).performClick();
        ChargeDetailActivity detail = open(ChargeDetailActivity.class);
        // The detail screen receives the charge id under the PARAM_CHARGE_ID extra.
        assertEquals(charge.getChargeId(), detail.getIntent().getStringExtra("PARAM_CHARGE_ID"));

        day.findViewById(R.id.pick_day).performClick();
        AppHost.settle(0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        // add rolls across month and year borders, so on the 1st yesterday is the previous month's
        // last day.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the other day", new Callable<Boolean>() {
            public Boolean call() {
                // Expense falling to 0 marks that the list reloaded for a day with no records.
                return adapter.getExpense() == 0;
            }
        });
        // Compared by day of year; across a new-year border yesterday is day 365 or 366.
        assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), dayOfYear(adapter));
    }

    static int dayOfYear(DayRecordAdapter adapter) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(adapter.getDate());
        return calendar.get(Calendar.DAY_OF_YEAR);
    }
}
