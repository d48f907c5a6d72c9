package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FundAccountColorActivityTest {

    @Test
    public void pickedColourPairIsReturnedOnlyWithOk() throws Exception {
        FundAccount account = new FundAccount("acc-1");
        account.setAccountName("零钱罐");
        Activity colors = Robolectric.buildActivity(FundAccountColorActivity.class,
                FundAccountColorActivity.createIntent(AppHost.app(), "250.50", account)).setup().get();
        assertEquals("零钱罐", ((TextView) colors.findViewById(R.id.account_name)).getText().toString());
        assertEquals("250.50", ((TextView) colors.findViewById(R.id.account_money)).getText().toString());

        GridView grid = (GridView) colors.findViewById(R.id.account_colors);
        grid.performItemClick(null, 2, 0);
        colors.findViewById(R.id.ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(colors).getResultCode());
        FundAccount picked = shadowOf(colors).getResultIntent().getParcelableExtra(FundAccountColorActivity.EXTRA_FUND_ACCOUNT);
        assertEquals("#7c91f8", picked.getStartColor());
        assertEquals("#9fb0fc", picked.getEndColor());

        Activity left = Robolectric.buildActivity(FundAccountColorActivity.class,
                FundAccountColorActivity.createIntent(AppHost.app(), "0", account)).setup().get();
        ((GridView) left.findViewById(R.id.account_colors)).performItemClick(null, 1, 0);
        left.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
    }
}
