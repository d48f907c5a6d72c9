/*
 * Stores an active periodic transfer between the user's first two fund accounts, then opens the
 * transfer list. Turning the row's switch off must save state 0 for that cycle. The list fills
 * asynchronously and the save happens after the toggle, so both steps are polled with
 * FundFragmentTest.waitFor, and the rows are created by that class's layout helper.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.FundFragmentTest.layout;
import static com.lormevio.accounting.jz.FundFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class TransferCycleListActivityTest {

    @Test
    public void switchingAPeriodicTransferOffStoresItsState() throws Exception {
        // The test relies on the current user having at least two fund accounts; with fewer,
        // accounts.get(1) throws.
        List<FundAccount> accounts = DataManager.getInstance().getFundAccountService()
                .getUserFundAccounts(AppHost.app(), JZApp.getCurrentUser()).toBlocking().first();
        TransferCycle cycle = new TransferCycle();
        cycle.setCycleId(UUID.randomUUID().toString());
        cycle.setUser(JZApp.getCurrentUser());
        // State 1 is shown as a checked switch, and state 0 is expected once it is switched off.
        cycle.setState(1);
        cycle.setOutAccount(accounts.get(0));
        cycle.setInAccount(accounts.get(1));
        cycle.setMoney(50);
        cycle.setCycleType(0);
        cycle.setStartDate(new Date());
        // toBlocking().first() waits for the insert, so the cycle is stored before the list screen
        // queries it.
        DataManager.getInstance().getTransferCycleService().addTransferCycle(AppHost.app(), cycle).toBlocking().first();

        TransferCycleListActivity screen = Robolectric.buildActivity(TransferCycleListActivity.class).setup().get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.transfer_cycle_list);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Layout makes the RecyclerView create its row, so getChildAt(0) is not null.
        layout(list);
        CompoundButton enable = (CompoundButton) list.getChildAt(0).findViewById(R.id.open_switch);
        assertEquals(true, enable.isChecked());
        // setChecked fires the switch's change listener just as a user's toggle would.
        enable.setChecked(false);
        // The cycle is read again from the DAO by id, so the check sees the stored state and not
        // the local object, which still holds 1.
        waitFor(() -> DBHelper.getInstance(AppHost.app()).getTransferCycleDao().queryForId(cycle.getCycleId()).getState() == 0);
    }
}
