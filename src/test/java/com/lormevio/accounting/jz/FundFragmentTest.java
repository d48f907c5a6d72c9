/*
 * Robolectric tests for the funds tab, plus helpers that other test classes import. Each test
 * opens the main screen, moves to the funds tab, drives it with clicks, then polls the account
 * list by its visible texts until the reload shows the expected row. The helpers lay a
 * RecyclerView out at a fixed size before reading it, because rows exist as child views only after
 * layout. openFundTab empties the queue of started intents, so later getNextStartedActivity checks
 * see only the test's own clicks.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountAdapter;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FundFragmentTest {

    @Test
    public void addAccountFromTheFundsTabShowsItInTheListWithItsBalance() throws Exception {
        View fund = openFundTab();
        Activity add = addForm(fund, "现金");
        assertTrue(add instanceof AddFundAccountActivity);
        ((EditText) add.findViewById(R.id.fund_name)).setText("零钱罐");
        ((EditText) add.findViewById(R.id.fund_money)).setText("250.5");
        add.findViewById(R.id.fund_save).performClick();
        // Saving finishes the form with RESULT_OK; the new row then shows 250.5 as 250.50.
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        waitFor(() -> texts(fund.findViewById(R.id.account_list)).contains("零钱罐"));
        assertTrue(texts(rowWith((RecyclerView) fund.findViewById(R.id.account_list), "零钱罐")).contains("250.50"));
    }

    @Test
    public void creditCardRowCountsTheDaysToItsRepayDay() throws Exception {
        Calendar due = Calendar.getInstance();
        // The repay day is three days ahead. On the 10th it is the 13th, so the bill day is 1. On
        // the 29th of a 31-day month it is the 1st, which is 3 or less, so the bill day is 25.
        due.add(Calendar.DATE, 3);
        int repayDay = due.get(Calendar.DATE);
        // the bill day went by this cycle: the 1st, or the 25th when the repay day falls next month
        int billDay = repayDay > 3 ? 1 : 25;
        View fund = openFundTab();
        Activity add = addForm(fund, "信用卡");
        ((EditText) add.findViewById(R.id.fund_name)).setText("招行卡");
        ((EditText) add.findViewById(R.id.fund_money)).setText("0");
        ((EditText) add.findViewById(R.id.credit_quota)).setText("10000");
        ((EditText) add.findViewById(R.id.credit_bill_day)).setText(String.valueOf(billDay));
        ((EditText) add.findViewById(R.id.credit_repay_day)).setText(String.valueOf(repayDay));
        add.findViewById(R.id.fund_save).performClick();
        waitFor(add::isFinishing);

        RecyclerView accounts = (RecyclerView) fund.findViewById(R.id.account_list);
        // Waits until the row shows its quota with two decimals, so the reload has finished.
        waitFor(() -> texts(accounts).contains("招行卡") && texts(rowWith(accounts, "招行卡")).contains("信用卡额度10000.00"));
        // Three days from today to the repay day.
        assertTrue(texts(rowWith(accounts, "招行卡")).contains("距还款日3天"));
    }

    @Test
    public void eyeToggleMasksTheTotal() throws Exception {
        User user = JZApp.getCurrentUser();
        // Puts 40.25 into each of the accounts with id suffixes -1 and -2, so the total reads
        // 80.50.
        for (String id : new String[]{"-1", "-2"}) {
            FundAccount account = DataManager.getInstance().getFundAccountService().getFundAccountById(AppHost.app(), user, user.getUserId() + id).toBlocking().first();
            DataManager.getInstance().getUserChargeService().saveFundAccountMoney(AppHost.app(), account, 40.25, true).toBlocking().first();
        }
        View fund = openFundTab();
        TextView total = (TextView) fund.findViewById(R.id.left_money);
        waitFor(() -> total.getText().length() > 0);
        assertEquals("80.50", total.getText().toString());
        // The eye button replaces the total with asterisks; a second click restores it.
        fund.findViewById(R.id.money_on_off).performClick();
        assertEquals("******", total.getText().toString());
        fund.findViewById(R.id.money_on_off).performClick();
        assertEquals("80.50", total.getText().toString());
    }

    @Test
    public void tappingAnAccountOpensItsDetailAndALoanAccountItsRecords() throws Exception {
        View fund = openFundTab();
        RecyclerView list = (RecyclerView) fund.findViewById(R.id.account_list);
        // Waits for the loan-type row, then checks that a plain account opens the detail screen
        // and the loan account opens its loan records.
        waitFor(() -> texts(list).contains("借出款"));
        rowWith(list, "现金").performClick();
        assertEquals(FundAccountDetailActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        rowWith(list, "借出款").performClick();
        assertEquals(LoanOwedRecordActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteModeRemovesAnAccountAndDoneLeavesIt() throws Exception {
        View fund = openFundTab();
        RecyclerView list = (RecyclerView) fund.findViewById(R.id.account_list);
        waitFor(() -> texts(list).contains("支付宝"));
        assertEquals(View.GONE, fund.findViewById(R.id.complete_delete).getVisibility());
        // what holding a row does: the list enters its sort/delete mode
        ((FundAccountAdapter) list.getAdapter()).changeMode(FundAccountAdapter.TYPE_SORT, 0);
        AppHost.settle(0);
        assertEquals(View.VISIBLE, fund.findViewById(R.id.complete_delete).getVisibility());
        assertEquals(View.GONE, fund.findViewById(R.id.add_account).getVisibility());
        rowWith(list, "支付宝").findViewById(R.id.delete_account).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals("仅删除资金账户"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !texts(list).contains("支付宝"));
        // The deleted account, id suffix -4, can still be read by id and carries operation type 2.
        assertEquals(2, DataManager.getInstance().getFundAccountService().getFundAccountById(AppHost.app(), JZApp.getCurrentUser(), JZApp.getCurrentUser().getUserId() + "-4").toBlocking().first().getOperationType());

        // Done leaves the mode: the add button returns and the adapter is back in TYPE_NORMAL.
        fund.findViewById(R.id.complete_delete).performClick();
        AppHost.settle(0);
        assertEquals(View.VISIBLE, fund.findViewById(R.id.add_account).getVisibility());
        assertEquals(FundAccountAdapter.TYPE_NORMAL, ((FundAccountAdapter) list.getAdapter()).getMode());
    }

    static View openFundTab() throws Exception {
        JZApp.getCurrentUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(500);
        main.findViewById(R.id.fund_layout).performClick();
        AppHost.settle(500);
        // Each getNextStartedActivity call removes one intent, so this loop empties the queue.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // drop what the home screen started
        }
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Only a FundFragment that has a view counts; if there is none, the test fails with an
            // AssertionError.
            if (fragment instanceof FundFragment && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no funds tab");
    }

    /** The funds tab's add button, then the account type of this name: the add form the app opens for it. */
    static Activity addForm(View fund, String type) throws Exception {
        fund.findViewById(R.id.add_account).performClick();
        FundAccountTypeActivity types = AppHost.openStarted();
        ListView list = (ListView) types.findViewById(R.id.fund_accounts);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Clicks the row whose FundAccount has this name; the form that click opens is returned.
        list.performItemClick(null, position(list, type), 0);
        return AppHost.openStarted();
    }

    static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are cast to FundAccount. An unknown name fails with an AssertionError instead
            // of clicking a bad position.
            if (name.equals(((FundAccount) list.getAdapter().getItem(i)).getAccountName())) {
                return i;
            }
        }
        throw new AssertionError("no " + name);
    }

    static View rowWith(RecyclerView list, String text) {
        // Lays the list out first so its rows exist as children; only rows inside the 6000 px
        // height are searched.
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts shown under a view, in order; a RecyclerView is laid out first so its rows exist. */
    static List<String> texts(View view) {
        if (view instanceof RecyclerView) {
            layout(view);
        }
        List<String> result = new ArrayList<>();
        // Only the TextView's own visibility is checked, so visible children of a hidden group
        // still count. Children are walked depth-first.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            result.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }

    static void layout(View view) {
        // A fixed 1080 x 6000 px, both EXACTLY, so a RecyclerView creates and binds rows for that
        // area without a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 6000);
    }

    static double balance(String fundId) {
        User user = JZApp.getCurrentUser();
        FundAccount account = DataManager.getInstance().getFundAccountService().getFundAccountById(AppHost.app(), user, fundId).toBlocking().first();
        // Looks the account up by its full fund id, then blocks on the service's balance sum for
        // it.
        return DataManager.getInstance().getUserChargeService().sumFundBalance(AppHost.app(), account).toBlocking().first();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 10000 ms cap, twice the limit in FormsFragmentTest.
        AppHost.waitFor("the condition", 10000, condition);
    }
}
