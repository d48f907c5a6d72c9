/*
 * Robolectric tests for the reports tab of the main screen. Each test saves charges through the
 * same services the app uses, opens the tab, and waits until the chart fragment's list reaches the
 * expected row count before it reads rows, percentages and totals. The helpers bills, saveCharge
 * and waitFor are static so other test classes can import them. chart() looks the chart fragment
 * up again on every call, because switching chart type or recreating the activity puts a different
 * fragment in the container. Content loads asynchronously, so each check on list content sits
 * behind waitFor.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.PopupWindow;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FormsFragmentTest {

    /** Bill types of the current books: 1 = expense, 0 = income. */
    static List<UserBill> bills(int type) {
        // Blocks on the first emission of the service's observable. The list is scoped to the
        // current user's books type, the same books type saveCharge stamps on its charges.
        User user = JZApp.getCurrentUser();
        return DataManager.getInstance().getBillService()
                .listBillsByType(AppHost.app(), user, type, user.getBooksType()).toBlocking().first();
    }

    /** Saves a charge the way AddRecordActivity.saveCharge does (first account, first member). */
    static UserCharge saveCharge(BillType bill, double money, Date date, String memo) {
        User user = JZApp.getCurrentUser();
        // A fresh random id on each call keeps the id of every saved charge distinct.
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        charge.setUser(user);
        charge.setBooksType(user.getBooksType());
        charge.setDate(date);
        charge.setDetailTime("12:00");
        charge.setMemo(memo);
        charge.setMoney(money);
        charge.setBillType(bill);
        List<FundAccount> accounts = DataManager.getInstance().getFundAccountService()
                .getUserFundAccounts(AppHost.app(), user).toBlocking().first();
        // Needs at least one fund account and one active member, or get(0) throws.
        charge.setFundAccount(accounts.get(0));
        Member member = DataManager.getInstance().getMemberService()
                .getActiveMembers(AppHost.app(), user).toBlocking().first().get(0);
        List<MemberCharge> members = new ArrayList<>();
        // The single member share carries the whole amount: money 30 gives one MemberCharge of 30.
        members.add(new MemberCharge(charge, member, money));
        charge.setMemberCharges(members);
        charge.setClientAddDate(new Date());
        int saved = DataManager.getInstance().getUserChargeService()
                .addOrModifyChargeRecord(AppHost.app(), charge, true).toBlocking().first();
        // A non-positive count from the save fails the calling test here, before any chart is
        // opened.
        assertTrue(saved > 0);
        return charge;
    }

    /** Lets the main looper and the worker threads run until the condition holds (at most 5 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 5000 ms cap; FundFragmentTest's own waitFor allows 10000 ms.
        AppHost.waitFor("the condition", 5000, condition);
    }

    static MainActivity openReportsTab() {
        // setup() takes the activity through create, start and resume; settle runs after it and
        // again after the tab click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(0);
        main.findViewById(R.id.forms_layout).performClick();
        AppHost.settle(0);
        return main;
    }

    static Fragment chart(MainActivity main) {
        // Returns the child fragment in the first FormsFragment's chart_container, or null when no
        // FormsFragment is attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FormsFragment) {
                return f.getChildFragmentManager().findFragmentById(R.id.chart_container);
            }
        }
        return null;
    }

    @Test
    public void reportsTabShowsThisMonthsPieByCategory() throws Exception {
        JZApp.getCurrentUser();
        List<UserBill> out = bills(1);
        BillType first = out.get(0).getBillType();
        BillType second = out.get(1).getBillType();
        saveCharge(first, 30, new Date(), "a");
        saveCharge(second, 10, new Date(), "b");

        MainActivity main = openReportsTab();
        final Fragment pie = chart(main);
        assertTrue(pie instanceof FormsPieFragment);
        final ListView list = pie.getView().findViewById(R.id.form_list);
        // Counts data rows only: adapter items minus header and footer views. Here that is the two
        // categories saved above.
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);

        // Row positions start after the headers; getView with a null convertView builds each row
        // fresh.
        View row0 = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        View row1 = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        assertEquals(first.getName(), ((TextView) row0.findViewById(R.id.type_name)).getText().toString());
        // 30 of a 30 + 10 = 40 total is 75.0%, and 10 of 40 is 25.0%. Money shows with two
        // decimals.
        assertEquals("75.0%", ((TextView) row0.findViewById(R.id.type_percent)).getText().toString());
        assertEquals("30.00", ((TextView) row0.findViewById(R.id.type_money)).getText().toString());
        assertEquals(second.getName(), ((TextView) row1.findViewById(R.id.type_name)).getText().toString());
        assertEquals("25.0%", ((TextView) row1.findViewById(R.id.type_percent)).getText().toString());
        // Once the rows have arrived, the loading view must be gone.
        assertEquals(View.GONE, pie.getView().findViewById(R.id.form_pie_loading).getVisibility());
    }

    @Test
    public void lineChartTabShowsTheMonthsTotalsAndCategoryBars() throws Exception {
        JZApp.getCurrentUser();
        List<UserBill> out = bills(1);
        BillType first = out.get(0).getBillType();
        saveCharge(first, 30, new Date(), "a");
        saveCharge(out.get(1).getBillType(), 10, new Date(), "b");
        // The income charge shows in total_in only; it adds no row to the expense list and is not
        // part of the 40.00.
        saveCharge(bills(0).get(0).getBillType(), 100, new Date(), "c");

        MainActivity main = openReportsTab();
        // Waits until the pie fragment has its arguments and a view before switching charts. The
        // cast fails if another chart is in the container.
        waitFor(() -> chart(main).getArguments() != null && ((FormsPieFragment) chart(main)).getView() != null);
        main.findViewById(R.id.type_line_chart).performClick();
        AppHost.settle(0);
        final Fragment line = chart(main);
        assertTrue(line instanceof FormsLineFragment);
        final ListView list = line.getView().findViewById(R.id.form_list);
        // Still two rows: only the two expense categories are listed.
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);

        View row0 = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // Name and percent share one text view, joined by two spaces.
        assertEquals(first.getName() + "  75.0%", ((TextView) row0.findViewById(R.id.name_and_percent)).getText().toString());
        assertEquals("30.00", ((TextView) row0.findViewById(R.id.total_money)).getText().toString());
        // Income total 100.00 and expense total 30 + 10 = 40.00, each followed by a newline and
        // its label.
        assertEquals("100.00\n期间收入（元）", ((TextView) line.getView().findViewById(R.id.total_in)).getText().toString());
        assertEquals("40.00\n期间支出（元）", ((TextView) line.getView().findViewById(R.id.total_out)).getText().toString());
    }

    @Test
    public void customRangeByMemberOpensTheMembersFlow() throws Exception {
        JZApp.getCurrentUser();
        saveCharge(bills(1).get(0).getBillType(), 30, new Date(), "a");
        Member me = DataManager.getInstance().getMemberService()
                .getActiveMembers(AppHost.app(), JZApp.getCurrentUser()).toBlocking().first().get(0);

        MainActivity main = openReportsTab();
        final ListView first = chart(main).getView().findViewById(R.id.form_list);
        // One expense was saved, so there is one category row before the range changes.
        waitFor(() -> first.getAdapter().getCount() - first.getHeaderViewsCount() - first.getFooterViewsCount() == 1);
        main.findViewById(R.id.date_range_edit).performClick();
        // The range edit starts the picker for a result; the shadow hands back that pending
        // request.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DataExportSegmentPickActivity.class.getName(), pick.intent.getComponent().getClassName());
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -40);
        // The range runs from 40 days ago to now, passed back as epoch milliseconds under the
        // picker's result keys.
        Intent range = new Intent().putExtra("RESULT_START_DATE", start.getTimeInMillis())
                .putExtra("RESULT_END_DATE", System.currentTimeMillis());
        // Delivers the range to the main activity as if the picker had returned RESULT_OK.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, range);
        AppHost.settle(0);
        // A custom range shows the range title and hides the time line.
        assertEquals(View.VISIBLE, main.findViewById(R.id.date_range_title).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.date_picker).getVisibility());

        Fragment pie = chart(main);
        pie.getView().findViewById(R.id.btn_statistics_type).performClick();
        // The app shadow's latest popup window is the statistics-type popup the click just opened.
        PopupWindow popup = shadowOf(AppHost.app()).getLatestPopupWindow();
        assertEquals("按成员", ((TextView) popup.getContentView().findViewById(R.id.type_member_name)).getText().toString());
        popup.getContentView().findViewById(R.id.type_member).performClick();
        AppHost.settle(0);
        final ListView list = pie.getView().findViewById(R.id.form_list);
        // Polls until the single row carries the member's name instead of a category name, so the
        // regrouping has taken effect.
        waitFor(() -> {
            if (list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() != 1) {
                return false;
            }
            View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
            return me.getName().equals(((TextView) row.findViewById(R.id.type_name)).getText().toString());
        });
        int at = list.getHeaderViewsCount();
        // Position and id both include the header offset, because ListView counts headers among
        // its positions.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);

        FormBillFlowActivity flow = AppHost.openStarted();
        // The bill flow is titled with the member's name and keeps the custom range visible.
        assertEquals(me.getName(), flow.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, flow.findViewById(R.id.date_range).getVisibility());
        // the range spans two months; only this month has records: one month group
        final ExpandableListView records = flow.findViewById(R.id.list);
        waitFor(() -> records.getExpandableListAdapter().getGroupCount() == 1);
        assertFalse(flow.isFinishing());
    }

    @Test
    public void pickingAllOnTheTimeLineWidensThePieToEveryMonth() throws Exception {
        JZApp.getCurrentUser();
        List<UserBill> out = bills(1);
        saveCharge(out.get(0).getBillType(), 30, new Date(), "now");
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.MONTH, -3);
        // Three months back falls outside the current month's pie, so only one row shows at first.
        saveCharge(out.get(1).getBillType(), 10, earlier.getTime(), "three months ago");

        MainActivity main = openReportsTab();
        final ListView list = chart(main).getView().findViewById(R.id.form_list);
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);

        // scroll the time line to its start and tap its first entry, "全部"
        View picker = main.findViewById(R.id.date_picker);
        // Scrolls the time line to its start so the tap position is counted from the first entry.
        picker.setScrollX(0);
        // 32 dp converted to pixels with the screen density; at density 2, for example, x is 64
        // px. y stays at 10 px.
        float x = 32 * picker.getResources().getDisplayMetrics().density;
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point, 10 ms apart, form a tap.
        picker.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 10, 0));
        picker.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP, x, 10, 0));
        // Both charges now count: two rows and a total of 30 + 10 = 40.00.
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
        waitFor(() -> "40.00".equals(((TextView) chart(main).getView().findViewById(R.id.total_money)).getText().toString()));
    }

    @Test
    public void pickedYearSurvivesRotation() throws Exception {
        JZApp.getCurrentUser();
        List<UserBill> out = bills(1);
        saveCharge(out.get(0).getBillType(), 30, new Date(), "now");
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        BillType old = out.get(1).getBillType();
        saveCharge(old, 10, lastYear.getTime(), "a year ago");

        // Built through a controller so this same activity can be recreated later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle(0);
        c.get().findViewById(R.id.forms_layout).performClick();
        AppHost.settle(0);
        final ListView before = chart(c.get()).getView().findViewById(R.id.form_list);
        waitFor(() -> before.getAdapter().getCount() - before.getHeaderViewsCount() - before.getFooterViewsCount() == 1);

        // the time line reads "全部", last year, its months, ...: tap last year
        View picker = c.get().findViewById(R.id.date_picker);
        picker.setScrollX(0);
        // 96 dp, three times the 32 dp used for the first entry, reaches the second entry.
        float x = 96 * picker.getResources().getDisplayMetrics().density;
        long t = android.os.SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, 10, 0));
        picker.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP, x, 10, 0));
        // Only last year's 10 counts for that year, so the total reads 10.00.
        waitFor(() -> "10.00".equals(((TextView) chart(c.get()).getView().findViewById(R.id.total_money)).getText().toString()));

        // recreate() replaces the activity and its fragments; c.get() then returns the new
        // activity.
        c.recreate();
        AppHost.settle(0);
        // The list is looked up again on every poll. A single row holding last year's category
        // shows that the picked year was restored.
        waitFor(() -> {
            ListView list = chart(c.get()).getView().findViewById(R.id.form_list);
            if (list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() != 1) {
                return false;
            }
            View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
            return old.getName().equals(((TextView) row.findViewById(R.id.type_name)).getText().toString());
        });
    }
}
