/*
 * Tests the data export screen. The start-time field launches a range picker for a result, two
 * taps on the DateSegmentPicker choose the 1st and today of the current month, and the returned
 * start and end are fed back and shown on the export screen. A second test checks that the email
 * field is validated, with both an error and a toast, before anything is started. tapDay turns a
 * day number into touch coordinates on the picker's month grid.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.FormsFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.DateSegmentPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DataExportActivityTest {

    /** Taps day {@code day} of the current month, the first month the picker shows. */
    private static void tapDay(DateSegmentPicker picker, int day) {
        // Grid sizes below are in dp and are scaled by density into pixels.
        float density = picker.getResources().getDisplayMetrics().density;
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Cells are counted from the grid's top-left with Sunday as column 0; for a month starting
        // on a Wednesday (DAY_OF_WEEK 4), day 10 is cell 3 + 9 = 12, column 5, row 1.
        int cell = first.get(Calendar.DAY_OF_WEEK) - 1 + day - 1;
        // x is the column's centre; cell 12 lands at 5.5 of seven equal column widths.
        float x = (cell % 7 + 0.5f) * picker.getWidth() / 7f;
        // y skips an 80 dp header and then reaches the row's centre in 44 dp rows, so cell 12 sits
        // at 80 + 1.5 × 44 = 146 dp.
        float y = 80 * density + (cell / 7 + 0.5f) * 44 * density;
        long t = SystemClock.uptimeMillis();
        // A down followed 10 ms later by an up at the same point makes a tap.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void pickedRangeComesBackToTheExportScreen() throws Exception {
        JZApp.getCurrentUser();
        Activity export = Robolectric.buildActivity(DataExportActivity.class).setup().get();
        AppHost.settle(0);
        export.findViewById(R.id.start_time).performClick();
        // The request is kept so the picker's result can later be delivered back against it.
        ShadowActivity.IntentForResult request = shadowOf(export).getNextStartedActivityForResult();
        assertEquals(DataExportSegmentPickActivity.class.getName(), request.intent.getComponent().getClassName());

        final Activity pick = Robolectric.buildActivity(DataExportSegmentPickActivity.class, request.intent).setup().get();
        AppHost.settle(0);
        assertEquals("起始时间", ((TextView) pick.findViewById(R.id.start_desc)).getText().toString());
        DateSegmentPicker picker = pick.findViewById(R.id.date_segment_picker);
        Calendar today = Calendar.getInstance();
        // Day 1 is tapped first as the start, and settle(400) lets the picker handle the tap
        // before the start text is read.
        tapDay(picker, 1);
        AppHost.settle(400);
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // The picker's start label uses no zero padding, unlike the export screen's format checked
        // later.
        String firstText = first.get(Calendar.YEAR) + "年" + (first.get(Calendar.MONTH) + 1) + "月1日";
        assertEquals(firstText, ((TextView) pick.findViewById(R.id.start_date)).getText().toString());
        // The second tap completes the range, and the picker is expected to finish on its own; on
        // the 1st of a month both taps hit the same cell.
        tapDay(picker, today.get(Calendar.DAY_OF_MONTH));
        waitFor(() -> pick.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Intent result = shadowOf(pick).getResultIntent();
        Calendar start = Calendar.getInstance();
        // The -1 default would fail the day check below if the extra were missing.
        start.setTimeInMillis(result.getLongExtra(DataExportSegmentPickActivity.EXTRA_RESULT_START_DATE, -1));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(result.getLongExtra(DataExportSegmentPickActivity.EXTRA_RESULT_END_DATE, -1));
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
        assertEquals(today.get(Calendar.DAY_OF_MONTH), end.get(Calendar.DAY_OF_MONTH));

        // Hands the picker's result to the export screen as the answer to its own request.
        shadowOf(export).receiveResult(request.intent, Activity.RESULT_OK, result);
        // The export screen pads month and day to two digits, so month 3 shows as 03.
        String startText = String.format("%d年%02d月01日", first.get(Calendar.YEAR), first.get(Calendar.MONTH) + 1);
        String endText = String.format("%d年%02d月%02d日", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        assertEquals(startText, ((TextView) export.findViewById(R.id.start_time)).getText().toString());
        assertEquals(endText, ((TextView) export.findViewById(R.id.end_time)).getText().toString());
    }

    @Test
    public void emailIsCheckedBeforeAnythingIsSent() throws Exception {
        JZApp.getCurrentUser();
        Activity export = Robolectric.buildActivity(DataExportActivity.class).setup().get();
        AppHost.settle(0);
        EditText email = export.findViewById(R.id.email_address);

        // An empty address must be rejected with an error on the field and a matching toast.
        email.setText("");
        export.findViewById(R.id.commit).performClick();
        assertEquals("请输入邮箱地址", email.getError().toString());
        assertEquals("请输入邮箱地址", ShadowToast.getTextOfLatestToast());

        // An address with no domain suffix must fail the format check.
        email.setText("someone@mail");
        export.findViewById(R.id.commit).performClick();
        assertEquals("邮箱格式不正确", email.getError().toString());
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        // No activity was started, so neither rejected address got past validation.
        assertNull(shadowOf(export).getNextStartedActivity());
    }
}
