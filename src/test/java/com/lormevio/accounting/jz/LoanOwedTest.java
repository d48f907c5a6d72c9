/*
 * Tests loans and debts under Robolectric, using the "-5" loan account (titled 借出款) against 现金
 * ("-1"). The tests add a loan, lend more, take money back, edit a record, settle the loan and
 * delete it, checking the remaining amount, the 现金 balance and the stored rows. Some loans are
 * created through the screens. addLoan() and settledLoan() create others straight through the loan
 * service, so that a test can start at a later stage. loan() and fund() read back through the same
 * service, and both are package-visible, so other tests can use fund().
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.FundFragmentTest.balance;
import static com.lormevio.accounting.jz.FundFragmentTest.rowWith;
import static com.lormevio.accounting.jz.FundFragmentTest.texts;
import static com.lormevio.accounting.jz.FundFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LoanOwedTest {

    @Test
    public void loanLentMoreReceivedEditedAndSettled() throws Exception {
        String user = JZApp.getCurrentUser().getUserId();
        LoanOwedRecordActivity records = Robolectric.buildActivity(LoanOwedRecordActivity.class,
                LoanOwedRecordActivity.createIntent(AppHost.app(), user + "-5")).setup().get();
        assertEquals("借出款", ((Toolbar) records.findViewById(R.id.toolbar)).getTitle().toString());
        records.findViewById(R.id.add_loan_owed).performClick();
        Activity add = AppHost.openStarted();
        Spinner accounts = (Spinner) add.findViewById(R.id.loan_account);
        waitFor(() -> accounts.getCount() > 0);
        ((EditText) add.findViewById(R.id.loan_person)).setText("小王");
        ((EditText) add.findViewById(R.id.loan_money)).setText("1000");
        FundTransferActivityTest.select(accounts, "现金");
        add.findViewById(R.id.loan_save).performClick();
        waitFor(add::isFinishing);
        RecyclerView list = (RecyclerView) records.findViewById(R.id.list_loan_owed);
        waitFor(() -> texts(list).contains("被小王借"));
        // Lending 1000 from 现金 shows as +1000.00 in the list total and takes 现金 to -1000.
        assertEquals("+1000.00", ((TextView) records.findViewById(R.id.total_money)).getText().toString());
        assertEquals(-1000, balance(user + "-1"), 0.001);

        rowWith(list, "被小王借").performClick();
        LoanOwedDetailActivity detail = AppHost.openStarted();
        TextView left = (TextView) detail.findViewById(R.id.loan_owed_money);
        waitFor(() -> "剩余借出款: 1000.00".equals(left.getText().toString()));
        // The loan id is read from the intent that opened the detail, so later steps can query the
        // stored loan directly.
        String loanId = detail.getIntent().getStringExtra(LoanOwedDetailActivity.PARAM_LOAN_OWED_ID);

        // Lending 500 more raises the remaining amount to 1500. Taking back 300 lowers it to 1200,
        // and 现金 then stands at -1000 - 500 + 300 = -1200.
        change(detail, R.id.loan_add, AdditionalLoanOwedActivity.class, "500");
        assertEquals(1500, loan(loanId).getLoanOwedMoney(), 0.001);
        change(detail, R.id.loan_receive, ReceiveRefundMoneyActivity.class, "300");
        assertEquals(1200, loan(loanId).getLoanOwedMoney(), 0.001);
        assertEquals(-1200, balance(user + "-1"), 0.001);

        // the first record (bill 3) opens the generic record editor
        LoanOwedDetailActivity again = Robolectric.buildActivity(LoanOwedDetailActivity.class,
                LoanOwedDetailActivity.createIntent(AppHost.app(), loanId, 0)).setup().get();
        ListView changes = (ListView) again.findViewById(R.id.change_list);
        // Three records exist by now: the loan, the extra lending and the repayment.
        waitFor(() -> changes.getAdapter().getCount() == 3);
        int first = -1;
        // The loop does not break, so if several rows had bill type "3", the last one would be
        // picked.
        for (int i = 0; i < changes.getAdapter().getCount(); i++) {
            if ("3".equals(((UserCharge) changes.getAdapter().getItem(i)).getBillType().getId())) {
                first = i;
            }
        }
        FundFragmentTest.layout(changes);
        List<String> shown = texts(changes);
        // In this list, money lent shows with a minus sign and money received with a plus sign.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("-1000.00", "-500.00", "+300.00")));
        changes.performItemClick(null, first, 0);
        Activity edit = AppHost.openStarted();
        assertTrue(edit instanceof LOChangeChargeActivity);
        EditText memo = (EditText) edit.findViewById(R.id.change_memo);
        waitFor(() -> ((EditText) edit.findViewById(R.id.change_money)).getText().length() > 0);
        memo.setText("饭钱");
        edit.findViewById(R.id.change_save).performClick();
        waitFor(edit::isFinishing);
        // Changing only the memo leaves the remaining amount at 1200.
        assertEquals(1200, loan(loanId).getLoanOwedMoney(), 0.001);

        again.findViewById(R.id.loan_end).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(again::isFinishing);
        // Settling pays the remaining 1200 back into 现金, so its balance returns to 0.
        assertEquals(0, balance(user + "-1"), 0.001);

        // The jieqing_no filter now shows the empty view because the only loan is settled.
        // jieqing_yes lists it again, and a tap on it opens the settled-loan detail instead of the
        // live one.
        records.findViewById(R.id.jieqing_no).performClick();
        waitFor(() -> records.findViewById(R.id.empty_list).getVisibility() == View.VISIBLE);
        records.findViewById(R.id.jieqing_yes).performClick();
        waitFor(() -> list.getVisibility() == View.VISIBLE && texts(list).contains("被小王借"));
        rowWith(list, "被小王借").performClick();
        Activity end = AppHost.openStarted();
        assertTrue(end instanceof LoanOwedEndDetailActivity);
        waitFor(() -> "小王".equals(((TextView) end.findViewById(R.id.loan_owed_person)).getText().toString()));
    }

    @Test
    public void settledLoanDeletedFromItsDetailTakesItsRecordsAlong() throws Exception {
        LoanOwed loanOwed = settledLoan("阿强", 400);

        Activity end = Robolectric.buildActivity(LoanOwedEndDetailActivity.class,
                LoanOwedEndDetailActivity.createIntent(AppHost.app(), loanOwed.getLoanId(), 0)).setup().get();
        waitFor(() -> "阿强".equals(((TextView) end.findViewById(R.id.loan_owed_person)).getText().toString()));
        end.findViewById(R.id.delete_loan_owed).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the confirmed delete, the screen starts the records list. The test polls because
        // the delete runs asynchronously.
        waitFor(() -> shadowOf(end).peekNextStartedActivity() != null);
        assertEquals(LoanOwedRecordActivity.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
        // Deleting keeps the loan row but sets its operation type to 2, and every charge row
        // linked to the loan by cid is given operator type 2 as well.
        assertEquals(2, loan(loanOwed.getLoanId()).getOperationType());
        assertEquals(0, DBHelper.getInstance(AppHost.app()).getUserChargeDao().queryBuilder().where()
                .eq("cid", loanOwed.getLoanId()).and().ne("operatortype", 2).countOf());
    }

    @Test
    public void receiveWithALoneDecimalPointIsRefused() throws Exception {
        LoanOwed loanOwed = addLoan(0, "小李", "-5", 500);
        LoanOwedDetailActivity detail = Robolectric.buildActivity(LoanOwedDetailActivity.class,
                LoanOwedDetailActivity.createIntent(AppHost.app(), loanOwed.getLoanId(), 0)).setup().get();
        TextView left = (TextView) detail.findViewById(R.id.loan_owed_money);
        waitFor(() -> "剩余借出款: 500.00".equals(left.getText().toString()));
        detail.findViewById(R.id.loan_receive).performClick();
        Activity form = AppHost.openStarted();
        Spinner accounts = (Spinner) form.findViewById(R.id.change_account);
        waitFor(() -> accounts.getCount() > 0);
        FundTransferActivityTest.select(accounts, "现金");
        ((EditText) form.findViewById(R.id.change_money)).setText(".");
        form.findViewById(R.id.change_save).performClick();
        // A lone decimal point is refused when taking money back too, and the remaining 500 is
        // left unchanged.
        assertEquals("请输入金额并选择账户", ShadowToast.getTextOfLatestToast());
        AppHost.settle(100);
        assertFalse(form.isFinishing());
        assertEquals(500, loan(loanOwed.getLoanId()).getLoanOwedMoney(), 0.001);
    }

    @Test
    public void backOnASettledLoanBeforeItLoadsJustClosesIt() throws Exception {
        LoanOwed loanOwed = settledLoan("阿强", 400);

        Activity end = Robolectric.buildActivity(LoanOwedEndDetailActivity.class,
                LoanOwedEndDetailActivity.createIntent(AppHost.app(), loanOwed.getLoanId(), 0)).create().get();
        end.onBackPressed();
        AppHost.settle(100);
        assertTrue(end.isFinishing());
    }

    /** A loan of money from 借出款 to person, settled into 现金. */
    private static LoanOwed settledLoan(String person, double money) throws Exception {
        LoanOwed loanOwed = addLoan(0, person, "-5", money);
        loanOwed.setIsEnd(1);
        loanOwed.setEndDate(new Date());
        loanOwed.seteTargetFund(fund("-1"));
        DataManager.getInstance().getLoanOwedService().endLoanOwed(AppHost.app(), JZApp.getCurrentUser(), loanOwed, money, 0)
                .toBlocking().first();
        return loanOwed;
    }

    /**
     * Taps a detail button, checks that the expected form opened, and saves an amount against 现金.
     * It returns only after the form has finished, so the caller can read the stored loan at once.
     */
    private static void change(Activity detail, int button, Class<?> screen, String money) throws Exception {
        detail.findViewById(button).performClick();
        Activity form = AppHost.openStarted();
        assertEquals(screen, form.getClass());
        Spinner accounts = (Spinner) form.findViewById(R.id.change_account);
        waitFor(() -> accounts.getCount() > 0);
        FundTransferActivityTest.select(accounts, "现金");
        ((EditText) form.findViewById(R.id.change_money)).setText(money);
        form.findViewById(R.id.change_save).performClick();
        waitFor(form::isFinishing);
    }

    static LoanOwed loan(String loanId) {
        // Blocks until the service returns the stored loan, so tests can assert on it
        // synchronously.
        return DataManager.getInstance().getLoanOwedService().getLoanOwedById(AppHost.app(), loanId).toBlocking().first();
    }

    static FundAccount fund(String suffix) {
        User user = JZApp.getCurrentUser();
        // Account ids are the current user's id plus the suffix, for example "-1" for 现金.
        return DataManager.getInstance().getFundAccountService().getFundAccountById(AppHost.app(), user, user.getUserId() + suffix).toBlocking().first();
    }

    /** A loan (type 0) or debt (type 1) on the given loan account, from or into 现金. */
    static LoanOwed addLoan(int type, String person, String account, double money) {
        LoanOwed loanOwed = new LoanOwed();
        // A random id keeps loans created in one test apart from one another.
        loanOwed.setLoanId(UUID.randomUUID().toString());
        loanOwed.setUser(JZApp.getCurrentUser());
        loanOwed.setType(type);
        loanOwed.setLenderOrBorrower(person);
        loanOwed.setLoanOwedMoney(money);
        loanOwed.setLoanOwedDate(new Date());
        loanOwed.setThisFund(fund(account));
        loanOwed.setTargetFund(fund("-1"));
        loanOwed.setOperationType(0);
        DataManager.getInstance().getLoanOwedService().addLoanOwed(AppHost.app(), loanOwed).toBlocking().first();
        // Reads the loan back from the store, so the caller gets the saved state and not the
        // object built here.
        return loan(loanOwed.getLoanId());
    }
}
