/*
 * Drives the fund account picker dialog with the current user's accounts, loaded through the fund
 * account service and waited on with toBlocking. The default selection is checked straight after
 * setFundAccounts, before any view exists. Once the dialog is shown, its RecyclerView is measured
 * and laid out by hand so its rows exist and can be clicked. A row click is expected to reach the
 * constructor's listener and close the dialog, a second dialog is expected to start from that
 * pick, and its last row is expected to start FundAccountTypeActivity.
 */
package com.lormevio.accounting.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.jz.FundAccountTypeActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FundAccountDialogTest {

    @Test
    public void pickingAnAccountReportsItAndTheLastRowAddsOne() throws Exception {
        JZApp.getCurrentUser();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<FundAccount> accounts = DataManager.getInstance().getFundAccountService()
                .getUserFundAccounts(host, JZApp.getCurrentUser()).toBlocking().first();
        final List<FundAccount> picked = new ArrayList<>();
        FundAccountDialog dialog = new FundAccountDialog(host, picked::add);
        dialog.setFundAccounts(accounts, null);
        // nothing chosen before: the first account is taken
        assertEquals(accounts.get(0).getFundId(), dialog.getSelectedAccount().getFundId());
        dialog.show();
        AppHost.settle(0);

        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.fund_list);
        // RecyclerView creates no child views until it is measured and laid out; the 6000 px
        // height leaves room for the last row clicked further down.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        // Cleared so that picked.get(0) can only come from the click below.
        picked.clear();
        list.getChildAt(1).performClick();
        assertEquals(accounts.get(1).getFundId(), picked.get(0).getFundId());
        assertFalse(dialog.isShowing());

        // the choice is remembered for the next picker
        FundAccountDialog next = new FundAccountDialog(host, null);
        next.setFundAccounts(accounts, null);
        assertEquals(accounts.get(1).getFundId(), next.getSelectedAccount().getFundId());
        // Nothing has been started yet, so the intent read at the end can only come from the
        // last-row click.
        assertNull(shadowOf(host).getNextStartedActivity());

        next.show();
        RecyclerView list2 = (RecyclerView) next.findViewById(R.id.fund_list);
        list2.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list2.layout(0, 0, 1080, 6000);
        list2.getChildAt(list2.getChildCount() - 1).performClick();
        assertEquals(FundAccountTypeActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
