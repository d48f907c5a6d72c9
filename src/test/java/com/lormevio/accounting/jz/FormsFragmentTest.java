package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FormsFragmentTest {

    /** Bill types of the current books: 1 = expense, 0 = income. */
    static List<UserBill> bills(int type) {
        User user = JZApp.getCurrentUser();
        return DataManager.getInstance().getBillService()
                .listBillsByType(AppHost.app(), user, type, user.getBooksType()).toBlocking().first();
    }

    /** Saves a charge the way AddRecordActivity.saveCharge does (first account, first member). */
    static UserCharge saveCharge(BillType bill, double money, Date date, String memo) {
        User user = JZApp.getCurrentUser();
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
        charge.setFundAccount(accounts.get(0));
        Member member = DataManager.getInstance().getMemberService()
                .getActiveMembers(AppHost.app(), user).toBlocking().first().get(0);
        List<MemberCharge> members = new ArrayList<>();
        members.add(new MemberCharge(charge, member, money));
        charge.setMemberCharges(members);
        charge.setClientAddDate(new Date());
        int saved = DataManager.getInstance().getUserChargeService()
                .addOrModifyChargeRecord(AppHost.app(), charge, true).toBlocking().first();
        assertTrue(saved > 0);
        return charge;
    }

    /** Lets the main looper and the worker threads run until the condition holds (at most 5 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            AppHost.settle(0);
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.call());
    }

    static MainActivity openReportsTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(0);
        main.findViewById(R.id.forms_layout).performClick();
        AppHost.settle(0);
        return main;
    }

    static Fragment chart(MainActivity main) {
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
        waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);

        View row0 = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        View row1 = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        assertEquals(first.getName(), ((TextView) row0.findViewById(R.id.type_name)).getText().toString());
        assertEquals("75.0%", ((TextView) row0.findViewById(R.id.type_percent)).getText().toString());
        assertEquals("30.00", ((TextView) row0.findViewById(R.id.type_money)).getText().toString());
        assertEquals(second.getName(), ((TextView) row1.findViewById(R.id.type_name)).getText().toString());
        assertEquals("25.0%", ((TextView) row1.findViewById(R.id.type_percent)).getText().toString());
        assertEquals(View.GONE, pie.getView().findViewById(R.id.form_pie_loading).getVisibility());
    }
}
