/*
 * Covers FundAccountTypeActivity and AddFundAccountActivity. In its default mode the type list is
 * expected to send a loan type to AddLoanOwedActivity and other types to AddFundAccountActivity.
 * In picker mode, built with createIntent, a pick is expected to finish the screen and return the
 * account as a parcelable extra. The account form is checked for its required name, and for
 * writing a new balance to an existing account.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.FundFragmentTest.balance;
import static com.lormevio.accounting.jz.FundFragmentTest.position;
import static com.lormevio.accounting.jz.FundFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddFundAccountActivityTest {

    @Test
    public void typeListRoutesLoansToTheLoanFormAndPickerModeReturnsThePick() throws Exception {
        JZApp.getCurrentUser();
        FundAccountTypeActivity all = Robolectric.buildActivity(FundAccountTypeActivity.class).setup().get();
        ListView list = (ListView) all.findViewById(R.id.fund_accounts);
        // The list fills asynchronously, so its count is read only once it is non-empty.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(13, list.getAdapter().getCount());
        // performItemClick gets no view and id 0, so only the position, found by name through
        // FundFragmentTest.position, identifies the row.
        list.performItemClick(null, position(list, "借出款"), 0);
        assertEquals(AddLoanOwedActivity.class.getName(), shadowOf(all).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(null, position(list, "储蓄卡"), 0);
        Intent add = shadowOf(all).getNextStartedActivity();
        assertEquals(AddFundAccountActivity.class.getName(), add.getComponent().getClassName());

        FundAccountTypeActivity picker = Robolectric.buildActivity(FundAccountTypeActivity.class,
                FundAccountTypeActivity.createIntent(AppHost.app(), "2", false)).setup().get();
        ListView pickList = (ListView) picker.findViewById(R.id.fund_accounts);
        waitFor(() -> pickList.getAdapter().getCount() > 0);
        // The picker built with these arguments shows 11 types, against 13 in the full list.
        assertEquals(11, pickList.getAdapter().getCount());
        pickList.performItemClick(null, position(pickList, "支付宝"), 0);
        assertTrue(picker.isFinishing());
        FundAccount picked = shadowOf(picker).getResultIntent().getParcelableExtra(FundAccountTypeActivity.EXTRA_SELECTED_ACCOUNT);
        assertEquals("13", picked.getFundId());
    }

    @Test
    public void nameIsRequiredAndEditingAnAccountSetsItsBalance() throws Exception {
        String user = JZApp.getCurrentUser().getUserId();
        FundAccount parent = new FundAccount("1");
        parent.setAccountName("现金");
        Activity add = Robolectric.buildActivity(AddFundAccountActivity.class,
                AddFundAccountActivity.newIntent(AppHost.app(), null, parent)).setup().get();
        assertEquals(View.GONE, add.findViewById(R.id.credit_container).getVisibility());
        add.findViewById(R.id.fund_save).performClick();
        assertEquals("请输入账户名称", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        FundAccount cash = DataManager.getInstance().getFundAccountService().getFundAccountById(AppHost.app(), JZApp.getCurrentUser(), user + "-1").toBlocking().first();
        Activity edit = Robolectric.buildActivity(AddFundAccountActivity.class,
                AddFundAccountActivity.newIntent(AppHost.app(), cash, cash.getParent())).setup().get();
        EditText money = (EditText) edit.findViewById(R.id.fund_money);
        // The field is filled asynchronously with the account's balance; the test waits for that
        // before typing, so that the typed 88 is the last value set.
        waitFor(() -> money.getText().length() > 0);
        assertEquals("现金", ((EditText) edit.findViewById(R.id.fund_name)).getText().toString());
        money.setText("88");
        edit.findViewById(R.id.fund_save).performClick();
        waitFor(edit::isFinishing);
        // The balance is read back from storage through FundFragmentTest.balance, with a tolerance
        // of 0.001.
        assertEquals(88, balance(user + "-1"), 0.001);
    }
}
