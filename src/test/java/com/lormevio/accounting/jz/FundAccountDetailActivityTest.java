package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.FundFragmentTest.texts;
import static com.lormevio.accounting.jz.FundFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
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
public class FundAccountDetailActivityTest {

    @Test
    public void accountDetailListsTheMonthsRecordsAndOpensATransfer() throws Exception {
        List<FundAccount> accounts = DataManager.getInstance().getFundAccountService()
                .getUserFundAccounts(AppHost.app(), JZApp.getCurrentUser()).toBlocking().first();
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

        FundAccountDetailActivity detail = Robolectric.buildActivity(FundAccountDetailActivity.class,
                FundAccountDetailActivity.newIntent(AppHost.app(), accounts.get(0).getFundId())).setup().get();
        TextView balance = (TextView) detail.findViewById(R.id.fund_balance);
        waitFor(() -> balance.getText().length() > 0);
        assertEquals("余额 -100.00", balance.getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.fund_refund).getVisibility());

        ExpandableListView list = (ExpandableListView) detail.findViewById(R.id.fund_records);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        waitFor(() -> adapter.getGroupCount() > 0);
        list.expandGroup(0);
        waitFor(() -> adapter.getChildrenCount(0) > 1);
        View record = null;
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            View child = adapter.getChildView(0, i, false, null, list);
            if (texts(child).contains("房租")) {
                record = child;
            }
        }
        assertTrue(texts(record).contains("-100.00"));
        record.performClick();
        assertEquals(FundTransferDetailActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
