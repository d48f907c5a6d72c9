/*
 * Robolectric tests for the fund account detail screen. They create records through the data
 * services, open an account from the funds tab, and check the balance, the grouped record list and
 * which screen each row opens. Rows are found by their visible texts using FundFragmentTest.texts.
 * Each click is checked by popping the next started intent from the application's shadow. The
 * second test puts loan and debt activity on one account to check that each kind of loan row opens
 * its own form.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.FormsFragmentTest.bills;
import static com.lormevio.accounting.jz.FormsFragmentTest.saveCharge;
import static com.lormevio.accounting.jz.FundFragmentTest.rowWith;
import static com.lormevio.accounting.jz.FundFragmentTest.texts;
import static com.lormevio.accounting.jz.FundFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FundAccountDetailActivityTest {

    @Test
    public void accountDetailListsTheMonthsRecordsAndOpensARecordAndATransfer() throws Exception {
        List<FundAccount> accounts = DataManager.getInstance().getFundAccountService()
                .getUserFundAccounts(AppHost.app(), JZApp.getCurrentUser()).toBlocking().first();
        // A transfer of 100 from the first account to the second; its memo 房租 later identifies its
        // row.
        TransferCycle once = new TransferCycle();
        once.setCycleId(UUID.randomUUID().toString());
        once.setUser(JZApp.getCurrentUser());
        once.setState(1);
        once.setOutAccount(accounts.get(0));
        once.setInAccount(accounts.get(1));
        once.setMoney(100);
        once.setMemo("房租");
        once.setCycleType(-1);
        once.setStartDate(new Date());
        DataManager.getInstance().getTransferCycleService().addTransferCycle(AppHost.app(), once).toBlocking().first();
        BillType food = bills(1).get(0).getBillType();
        // An expense of 45.80 and an income of 3000, both booked to the first account by
        // saveCharge.
        saveCharge(food, 45.8, new Date(), "午饭");
        saveCharge(bills(0).get(0).getBillType(), 3000, new Date(), null);

        View fund = FundFragmentTest.openFundTab();
        RecyclerView accountList = (RecyclerView) fund.findViewById(R.id.account_list);
        // Waits until the account list shows the first account before tapping its row.
        waitFor(() -> texts(accountList).contains(accounts.get(0).getAccountName()));
        rowWith(accountList, accounts.get(0).getAccountName()).performClick();
        FundAccountDetailActivity detail = AppHost.openStarted();
        TextView balance = (TextView) detail.findViewById(R.id.fund_balance);
        waitFor(() -> balance.getText().length() > 0);
        // 3000 - 45.80 - 100 transferred out = 2854.20, shown with a thousands separator.
        assertEquals("余额 2,854.20", balance.getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.fund_refund).getVisibility());

        ExpandableListView list = (ExpandableListView) detail.findViewById(R.id.fund_records);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Records load asynchronously. Group 0 exists once they arrive, and it is expanded so its
        // child rows can be built.
        waitFor(() -> adapter.getGroupCount() > 0);
        list.expandGroup(0);
        waitFor(() -> adapter.getChildrenCount(0) > 1);
        assertEquals(View.GONE, adapter.getGroupView(0, true, null, list).findViewById(R.id.line_delete).getVisibility());
        View lunch = null;
        View rent = null;
        // Picks rows by memo. A missing row stays null, texts(null) returns an empty list, and
        // get(0) below then throws.
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            View child = adapter.getChildView(0, i, false, null, list);
            if (texts(child).contains("午饭")) {
                lunch = child;
            } else if (texts(child).contains("房租")) {
                rent = child;
            }
        }
        // A charge row starts with its category name and shows the expense as a negative amount.
        assertEquals(food.getName(), texts(lunch).get(0));
        assertTrue(texts(lunch).contains("-45.80"));
        lunch.performClick();
        // The intent is popped from the application's queue of started activities.
        assertEquals(ChargeDetailActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        // A transfer row starts with the out-account name, 转到 and the in-account name, and shows
        // -100.00 on the out side.
        assertEquals(accounts.get(0).getAccountName() + "转到" + accounts.get(1).getAccountName(), texts(rent).get(0));
        assertTrue(texts(rent).contains("-100.00"));
        rent.performClick();
        assertEquals(FundTransferDetailActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loanRowsOpenTheLoanFormOfTheirKind() throws Exception {
        FundAccount cash = LoanOwedTest.fund("-1");
        LoanOwed loan = LoanOwedTest.addLoan(0, "小李", "-5", 1000);
        // On one account: a loan record of 1000, an added 200, then a change of 300. After that
        // comes a second record, created with first argument 1, of 500 with a change of 100.
        DataManager.getInstance().getLoanOwedService().generateAdditionalLoanOwed(AppHost.app(), loan, cash, new Date(), 200, "追加").toBlocking().first();
        // The loan is read back by id, so the next change is built on the stored record.
        loan = LoanOwedTest.loan(loan.getLoanId());
        DataManager.getInstance().getLoanOwedService().generateChangeCharge(AppHost.app(), loan, cash, new Date(), 300, 0, "收款").toBlocking().first();
        LoanOwed debt = LoanOwedTest.addLoan(1, "小李", "-6", 500);
        DataManager.getInstance().getLoanOwedService().generateChangeCharge(AppHost.app(), debt, cash, new Date(), 100, 0, "还款").toBlocking().first();

        View fund = FundFragmentTest.openFundTab();
        RecyclerView accountList = (RecyclerView) fund.findViewById(R.id.account_list);
        waitFor(() -> texts(accountList).contains(cash.getAccountName()));
        rowWith(accountList, cash.getAccountName()).performClick();
        FundAccountDetailActivity detail = AppHost.openStarted();
        ExpandableListView list = (ExpandableListView) detail.findViewById(R.id.fund_records);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        waitFor(() -> adapter.getGroupCount() > 0);
        list.expandGroup(0);
        // Waits for more than five child rows in the first group before reading them.
        waitFor(() -> adapter.getChildrenCount(0) > 5);
        // Maps each visible text to its row. A text found in several rows keeps the last row, so
        // the amounts looked up below must each be unique in the group.
        Map<String, View> rows = new HashMap<>();
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            View child = adapter.getChildView(0, i, false, null, list);
            for (String text : texts(child)) {
                rows.put(text, child);
            }
        }
        // The added 200 opens the additional-loan form.
        rows.get("-200.00").performClick();
        assertEquals(AdditionalLoanOwedActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        // The loan's own 1000 row opens the change-charge form.
        rows.get("-1000.00").performClick();
        assertEquals(LOChangeChargeActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
        // The 300 change shows as a plus row and opens the receive/refund screen; its toolbar
        // title is polled until it reads 收款.
        rows.get("+300.00").performClick();
        Activity receipt = AppHost.openStarted();
        assertTrue(receipt instanceof ReceiveRefundMoneyActivity);
        waitFor(() -> "收款".equals(((Toolbar) receipt.findViewById(R.id.toolbar)).getTitle().toString()));
        // The debt's 100 change opens the same screen with loan type 1 in its intent.
        // getIntExtra's -1 default would show that the extra is missing.
        rows.get("-100.00").performClick();
        Intent repayment = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(ReceiveRefundMoneyActivity.class.getName(), repayment.getComponent().getClassName());
        assertEquals(1, repayment.getIntExtra(ReceiveRefundMoneyActivity.PARAM_LOAN_OWED_TYPE, -1));
    }
}
