/*
 * Robolectric test for the account colour picker reached from the add-account form. It fills in a
 * name and an amount, opens the picker, checks that the picker previews those values, picks a
 * colour and saves. The account is then read straight from the database to check both stored
 * gradient colours.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.FundFragmentTest.openFundTab;
import static com.lormevio.accounting.jz.FundFragmentTest.addForm;
import static com.lormevio.accounting.jz.FundFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FundAccountColorActivityTest {

    @Test
    public void colourPickedOnTheAddScreenIsSavedWithTheNewAccount() throws Exception {
        View fund = openFundTab();
        Activity add = addForm(fund, "储蓄卡");
        ((EditText) add.findViewById(R.id.fund_name)).setText("零钱罐");
        ((EditText) add.findViewById(R.id.fund_money)).setText("250.5");

        add.findViewById(R.id.fund_color).performClick();
        Activity colors = AppHost.openStarted();
        assertEquals("零钱罐", ((TextView) colors.findViewById(R.id.account_name)).getText().toString());
        // The picker previews the typed amount with two decimals: 250.5 shows as 250.50.
        assertEquals("250.50", ((TextView) colors.findViewById(R.id.account_money)).getText().toString());
        ((GridView) colors.findViewById(R.id.account_colors)).performItemClick(null, 2, 0);
        colors.findViewById(R.id.ok).performClick();
        // Robolectric does not deliver results between activities on its own, so the picker's
        // result code and intent are handed to the add form here.
        shadowOf(add).receiveResult(colors.getIntent(), shadowOf(colors).getResultCode(), shadowOf(colors).getResultIntent());

        add.findViewById(R.id.fund_save).performClick();
        waitFor(add::isFinishing);
        // Reads the saved row by the stored name column; get(0) throws if nothing was written.
        FundAccount saved = DBHelper.getInstance(AppHost.app()).getFundAccountDao().queryForEq("cacctname", "零钱罐").get(0);
        assertEquals("#7c91f8", saved.getStartColor());
        assertEquals("#9fb0fc", saved.getEndColor());
    }
}
