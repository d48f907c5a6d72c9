/*
 * Saves one record, waits for it on MainActivity's home list, and then uses the row's category
 * icon to reach its edit and delete buttons. The edit button is expected to start
 * AddRecordActivity with the record's id under PARAM_CHARGE_ID. The delete button is expected to
 * remove the record from the stored history and from the list adapter.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.firstStart;
import static com.lormevio.accounting.jz.AddRecordTest.homeIds;
import static com.lormevio.accounting.jz.AddRecordTest.open;
import static com.lormevio.accounting.jz.AddRecordTest.saveRecord;
import static com.lormevio.accounting.jz.AddRecordTest.text;
import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.DailyRecordAdapter;
import com.lormevio.accounting.data.DayGroupItem;
import com.lormevio.accounting.db.UserCharge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    /**
     * Scans the adapter's items in order by charge id, skipping items without a chargeItem; -1
     * means the record is not in the list, and the assertions read that as absent.
     */
    static int position(RecyclerView list, String chargeId) {
        List<DayGroupItem> items = ((DailyRecordAdapter) list.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).chargeItem != null && chargeId.equals(items.get(i).chargeItem.getChargeId())) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void homeRowIsEditedAndDeletedFromItsIcon() throws Exception {
        firstStart();
        final UserCharge charge = saveRecord("6");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.account_list);
        waitFor("the record on the home list", new Callable<Boolean>() {
            public Boolean call() {
                return position(list, charge.getChargeId()) >= 0;
            }
        });
        // The first argument is the failure message showing the actual total; contains only
        // requires the digit, not any particular format.
        assertTrue(text(main, R.id.spend_money), text(main, R.id.spend_money).contains("6"));

        View row = MainTest.item(list, position(list, charge.getChargeId()));
        row.findViewById(R.id.type_icon).performClick();
        AppHost.settle(1000);
        // The row is looked up again after each settle instead of reusing the earlier view, since
        // RecyclerView may rebind or recycle row views in between.
        row = MainTest.item(list, position(list, charge.getChargeId()));
        row.findViewById(R.id.edit_btn).performClick();
        AppHost.settle(0);
        AddRecordActivity edit = open(AddRecordActivity.class);
        assertEquals(charge.getChargeId(), edit.getIntent().getStringExtra("PARAM_CHARGE_ID"));

        row = MainTest.item(list, position(list, charge.getChargeId()));
        row.findViewById(R.id.type_icon).performClick();
        AppHost.settle(1000);
        row = MainTest.item(list, position(list, charge.getChargeId()));
        row.findViewById(R.id.delete_btn).performClick();
        // Waits on the stored history first; the adapter check after it expects the list to have
        // caught up by then.
        waitFor("the row gone", new Callable<Boolean>() {
            public Boolean call() {
                return !homeIds().contains(charge.getChargeId());
            }
        });
        assertTrue(position(list, charge.getChargeId()) < 0);
    }
}
