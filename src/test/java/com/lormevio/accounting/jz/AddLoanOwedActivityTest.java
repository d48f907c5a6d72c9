/*
 * Adds a debt through AddLoanOwedActivity and checks it in LoanOwedRecordActivity. That activity
 * is opened first and kept alive, and its list is expected to refresh on its own once the debt is
 * saved. The form receives only a type id, through EXTRA_SELECTED_ACCOUNT.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.FundFragmentTest.balance;
import static com.lormevio.accounting.jz.FundFragmentTest.texts;
import static com.lormevio.accounting.jz.FundFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddLoanOwedActivityTest {

    @Test
    public void debtFromTheTypeListNeedsAPersonAndShowsInTheDebtRecords() throws Exception {
        String user = JZApp.getCurrentUser().getUserId();
        LoanOwedRecordActivity records = Robolectric.buildActivity(LoanOwedRecordActivity.class,
                LoanOwedRecordActivity.createIntent(AppHost.app(), user + "-6")).setup().get();
        // The empty view is seen first, so the rows checked later are known to arrive after the
        // debt is saved.
        waitFor(() -> records.findViewById(R.id.empty_list).getVisibility() == View.VISIBLE);

        FundAccount debtType = new FundAccount("11");
        Intent intent = new Intent(AppHost.app(), AddLoanOwedActivity.class);
        intent.putExtra(FundAccountTypeActivity.EXTRA_SELECTED_ACCOUNT, debtType);
        Activity add = Robolectric.buildActivity(AddLoanOwedActivity.class, intent).setup().get();
        Spinner accounts = (Spinner) add.findViewById(R.id.loan_account);
        // The account spinner fills asynchronously; selecting before it has items would find no
        // 储蓄卡.
        waitFor(() -> accounts.getCount() > 0);
        assertEquals("债权人", ((EditText) add.findViewById(R.id.loan_person)).getHint().toString());
        ((EditText) add.findViewById(R.id.loan_money)).setText("600");
        FundTransferActivityTest.select(accounts, "储蓄卡");
        add.findViewById(R.id.loan_save).performClick();
        // With the amount and account set but no person, the save is refused with a toast and the
        // form stays open.
        assertEquals("请填写完整", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.loan_person)).setText("老李");
        add.findViewById(R.id.loan_save).performClick();
        waitFor(add::isFinishing);
        // The 600 is expected on the balance of account user + "-2", with a tolerance of 0.001.
        assertEquals(600, balance(user + "-2"), 0.001);
        RecyclerView list = (RecyclerView) records.findViewById(R.id.list_loan_owed);
        waitFor(() -> texts(list).contains("欠老李钱款"));
        // The debt is expected both as a row amount and as the screen total, written as -600.00.
        assertTrue(texts(list).contains("-600.00"));
        assertEquals("-600.00", ((TextView) records.findViewById(R.id.total_money)).getText().toString());
    }
}
