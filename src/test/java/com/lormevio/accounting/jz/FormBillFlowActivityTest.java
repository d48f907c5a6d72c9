/*
 * Tests the screen that lists one category's or one member's records for a period. The first test
 * saves three expenses in two categories, opens the pie chart in the reports tab and taps its
 * first row; the second builds member intents directly, for expense and then income. Records come
 * from FormsFragmentTest.saveCharge, and lists are read through their adapters once waitFor sees
 * the expected counts.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.FormsFragmentTest.bills;
import static com.lormevio.accounting.jz.FormsFragmentTest.chart;
import static com.lormevio.accounting.jz.FormsFragmentTest.openReportsTab;
import static com.lormevio.accounting.jz.FormsFragmentTest.saveCharge;
import static com.lormevio.accounting.jz.FormsFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FormBillFlowActivityTest {

    /**
     * Today with the day set to 1 and the time left as is, used as the start of the month period.
     */
    private static Date firstOfMonth() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    @Test
    public void pieRowOpensThatCategorysRecordsOfTheMonth() throws Exception {
        JZApp.getCurrentUser();
        // The first two entries of bills(1) give the two categories; this one gets 30 + 12, the
        // other 10.
        BillType food = bills(1).get(0).getBillType();
        saveCharge(food, 30, new Date(), "a");
        saveCharge(food, 12, new Date(), "b");
        saveCharge(bills(1).get(1).getBillType(), 10, new Date(), "c");

        MainActivity main = openReportsTab();
        Fragment pie = chart(main);
        final ListView rows = pie.getView().findViewById(R.id.form_list);
        // Rows are counted without headers and footers, so two categories give 2.
        waitFor(() -> rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount() == 2);
        // The first data row sits after the headers, so its adapter position equals the header
        // count.
        int first = rows.getHeaderViewsCount();
        // The row view is built from the adapter, so the click does not depend on the list having
        // been laid out.
        rows.performItemClick(rows.getAdapter().getView(first, null, rows), first, first);

        final FormBillFlowActivity flow = AppHost.openStarted();
        assertEquals(View.VISIBLE, flow.findViewById(R.id.list_month).getVisibility());
        final ListAdapter records = ((ListView) flow.findViewById(R.id.list_month)).getAdapter();
        // one day group and the two records of that category
        waitFor(() -> records.getCount() == 3);
        assertFalse(flow.isFinishing());
    }

    @Test
    public void memberFlowListsTheMembersRecordsAndClosesWhenThereAreNone() throws Exception {
        JZApp.getCurrentUser();
        // The member is the first active one for the current user.
        Member member = DataManager.getInstance().getMemberService()
                .getActiveMembers(AppHost.app(), JZApp.getCurrentUser()).toBlocking().first().get(0);
        saveCharge(bills(1).get(0).getBillType(), 30, new Date(), "a");

        // Built directly rather than from a chart tap; the start is the 1st of the month, and the
        // 0 is the argument the income intent sets to 1.
        Intent intent = FormBillFlowActivity.createMemberIntent(AppHost.app(), "#ff0000", member.getMemberId(), member.getName(),
                0, firstOfMonth(), null, 0, false);
        final FormBillFlowActivity flow = Robolectric.buildActivity(FormBillFlowActivity.class, intent).setup().get();
        // The action bar title is the member's name.
        assertEquals(member.getName(), flow.getSupportActionBar().getTitle().toString());
        final ListAdapter records = ((ListView) flow.findViewById(R.id.list_month)).getAdapter();
        // Two entries: one day group and the single saved record.
        waitFor(() -> records.getCount() == 2);

        // income records of that member: none, so the screen closes
        Intent income = FormBillFlowActivity.createMemberIntent(AppHost.app(), "#ff0000", member.getMemberId(), member.getName(),
                0, firstOfMonth(), null, 1, false);
        final FormBillFlowActivity empty = Robolectric.buildActivity(FormBillFlowActivity.class, income).setup().get();
        // With no income records the screen is expected to finish by itself.
        waitFor(() -> empty.isFinishing());
        assertTrue(empty.isFinishing());
    }
}
