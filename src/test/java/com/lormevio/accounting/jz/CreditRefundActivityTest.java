/*
 * Drives the credit-card screens end to end: addCard creates a card through the account type list
 * and the add form, and the tests then check its stored credit fields, a repayment paid from
 * another account, moving a repayment to another bill month, and an instalment plan's detail.
 * Screens started by a click are taken with AppHost.openStarted, and waitFor polls until
 * asynchronous loads land. Balances come from FundFragmentTest.balance, where an owed card amount
 * is negative.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.FundFragmentTest.balance;
import static com.lormevio.accounting.jz.FundFragmentTest.position;
import static com.lormevio.accounting.jz.FundFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CreditRefundActivityTest {

    @Test
    public void creditCardWithItsFieldsAndARepaymentFromCash() throws Exception {
        // Entering 500 as the owed amount gives the card a balance of -500.
        FundAccount card = addCard("招行卡", "500");
        // The card fields typed in addCard (quota 10000, bill day 5, due day 20) are stored in a
        // CreditExtra found by the card's fund id.
        CreditExtra extra = DataManager.getInstance().getCreditExtraService().getCreditExtraByFundId(AppHost.app(), card.getFundId()).toBlocking().first();
        assertEquals(10000, extra.getQuota(), 0.001);
        assertEquals(5, extra.getBillDate());
        assertEquals(20, extra.getPaymentDueDate());
        assertEquals(-500, balance(card.getFundId()), 0.001);
        View fund = FundFragmentTest.openFundTab();
        RecyclerView accounts0 = (RecyclerView) fund.findViewById(R.id.account_list);
        waitFor(() -> FundFragmentTest.texts(accounts0).contains("招行卡"));
        // The card's row in the funds tab must show its quota with two decimals.
        waitFor(() -> FundFragmentTest.texts(FundFragmentTest.rowWith(accounts0, "招行卡")).contains("信用卡额度10000.00"));

        Activity detail = Robolectric.buildActivity(FundAccountDetailActivity.class,
                FundAccountDetailActivity.newIntent(AppHost.app(), card.getFundId())).setup().get();
        // The repay button's visibility is polled because the detail screen sets it after setup
        // returns.
        waitFor(() -> detail.findViewById(R.id.fund_refund).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.fund_refund).performClick();
        Activity refund = AppHost.openStarted();
        Spinner accounts = (Spinner) refund.findViewById(R.id.refund_account);
        waitFor(() -> accounts.getCount() > 0);
        // The source account is chosen by its label, so the test does not depend on the spinner's
        // order.
        FundTransferActivityTest.select(accounts, "现金");
        ((EditText) refund.findViewById(R.id.refund_money)).setText("200");
        refund.findViewById(R.id.refund_save).performClick();
        waitFor(refund::isFinishing);
        // Repaying 200 cuts the debt from -500 to -300, and the account whose id is the user id
        // plus "-1" ends at -200.
        assertEquals(-300, balance(card.getFundId()), 0.001);
        assertEquals(-200, balance(JZApp.getCurrentUser().getUserId() + "-1"), 0.001);
    }

    @Test
    public void editingARepaymentsDateMovesItToThatBillMonth() throws Exception {
        FundAccount card = addCard("改期卡", "500");
        // The repayment is built by hand and stored through generateCreditRepayCharge, paying 200
        // into the card from the account LoanOwedTest.fund("-1") returns.
        CreditRepayment repayment = new CreditRepayment();
        repayment.setRepaymentId(UUID.randomUUID().toString());
        repayment.setUser(JZApp.getCurrentUser());
        repayment.setCreditExtra(DataManager.getInstance().getCreditExtraService().getCreditExtraByFundId(AppHost.app(), card.getFundId()).toBlocking().first());
        // The month is kept in yyyy-MM form, the same form the stored month is compared in after
        // the edit.
        repayment.setRepaymentMonth(new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(new Date()));
        repayment.setRepaymentMoney(200);
        repayment.setApplyDate(new Date());
        DataManager.getInstance().getCreditRepaymentService().generateCreditRepayCharge(AppHost.app(), repayment,
                LoanOwedTest.fund("-1"), card, 200, "还款", new Date()).toBlocking().first();

        Activity detail = Robolectric.buildActivity(FundAccountDetailActivity.class,
                FundAccountDetailActivity.newIntent(AppHost.app(), card.getFundId())).setup().get();
        ExpandableListView list = (ExpandableListView) detail.findViewById(R.id.fund_records);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The first group of the fund records list is expanded and its children scanned for the
        // repayment row.
        waitFor(() -> adapter.getGroupCount() > 0);
        list.expandGroup(0);
        waitFor(() -> adapter.getChildrenCount(0) > 1);
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            // Each child view is built straight from the adapter and clicked if its text contains
            // the repayment label.
            View child = adapter.getChildView(0, i, false, null, list);
            if (FundFragmentTest.texts(child).contains("还款")) {
                child.performClick();
            }
        }
        // The row click starts the screen taken here; its money field filling in marks that the
        // repayment has loaded.
        Activity edit = AppHost.openStarted();
        EditText money = (EditText) edit.findViewById(R.id.refund_money);
        waitFor(() -> money.getText().length() > 0);
        edit.findViewById(R.id.refund_date).performClick();
        AppHost.settle(0);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in updateDate, so 2025, 0, 15 means 15 January 2025.
        picker.updateDate(2025, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(0);
        edit.findViewById(R.id.refund_save).performClick();
        waitFor(edit::isFinishing);

        // The DAO is read directly by id, so both the month and the apply date are checked as
        // stored.
        CreditRepayment stored = DBHelper.getInstance(AppHost.app()).getCreditRepaymentDao().queryForId(repayment.getRepaymentId());
        assertEquals("2025-01", stored.getRepaymentMonth());
        assertEquals("2025-01-15", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(stored.getApplyDate()));
    }

    @Test
    public void instalmentDetailShowsThePlanOfItsCharge() throws Exception {
        // Starting at 0 owed keeps the card's balance out of the instalment check.
        FundAccount card = addCard("分期卡", "0");
        CreditRepayment repayment = new CreditRepayment();
        repayment.setRepaymentId(UUID.randomUUID().toString());
        repayment.setUser(JZApp.getCurrentUser());
        repayment.setCreditExtra(DataManager.getInstance().getCreditExtraService().getCreditExtraByFundId(AppHost.app(), card.getFundId()).toBlocking().first());
        repayment.setRepaymentMonth("2026-11");
        repayment.setRepaymentMoney(1200);
        repayment.setApplyDate(new Date());
        set(repayment, "instalmentCount", 3);
        DataManager.getInstance().getCreditRepaymentService().addCreditRepayment(AppHost.app(), repayment).toBlocking().first();
        // The charge is found by its cid column holding the repayment id, which links the plan
        // back to the repayment.
        UserCharge charge = DBHelper.getInstance(AppHost.app()).getUserChargeDao().queryBuilder().where().eq("cid", repayment.getRepaymentId()).queryForFirst();

        Activity detail = Robolectric.buildActivity(InstallmentDetailActivity.class,
                InstallmentDetailActivity.getStartIntent(AppHost.app(), charge.getChargeId())).setup().get();
        TextView count = (TextView) detail.findViewById(R.id.installment_count);
        waitFor(() -> count.getText().length() > 0);
        // Each line comes from the repayment: count 3, amount 1200 with two decimals, and month
        // 2026-11.
        assertEquals("分期期数: 3期", count.getText().toString());
        assertEquals("分期金额: 1200.00", ((TextView) detail.findViewById(R.id.installment_money)).getText().toString());
        assertEquals("分期账单: 2026-11", ((TextView) detail.findViewById(R.id.installment_month)).getText().toString());
    }

    /** Adds a credit card the way the funds tab does: type list, then the add form with the card fields. */
    static FundAccount addCard(String name, String owed) throws Exception {
        // Called for its effect before any screen opens; the returned user is not used here.
        JZApp.getCurrentUser();
        FundAccountTypeActivity types = Robolectric.buildActivity(FundAccountTypeActivity.class).setup().get();
        ListView list = (ListView) types.findViewById(R.id.fund_accounts);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // position finds the row by its label, and performItemClick with a null view acts as a tap
        // on that row.
        list.performItemClick(null, position(list, "信用卡"), 0);
        Activity add = AppHost.openStarted();
        // The credit container must be visible for the card fields filled below to be on screen.
        assertEquals(View.VISIBLE, add.findViewById(R.id.credit_container).getVisibility());
        ((EditText) add.findViewById(R.id.fund_name)).setText(name);
        ((EditText) add.findViewById(R.id.fund_money)).setText(owed);
        ((EditText) add.findViewById(R.id.credit_quota)).setText("10000");
        ((EditText) add.findViewById(R.id.credit_bill_day)).setText("5");
        ((EditText) add.findViewById(R.id.credit_repay_day)).setText("20");
        add.findViewById(R.id.fund_save).performClick();
        waitFor(add::isFinishing);
        // The first account with the given name is returned, so each test uses its own card name.
        for (FundAccount account : DataManager.getInstance().getFundAccountService().getUserFundAccounts(AppHost.app(), JZApp.getCurrentUser()).toBlocking().first()) {
            if (name.equals(account.getAccountName())) {
                return account;
            }
        }
        // Reached when the save produced no account with that name.
        throw new AssertionError("no card " + name);
    }

    /**
     * Only fields declared on the object's own class are found; a field from a superclass would
     * throw NoSuchFieldException.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
