/*
 * Drives the record screen's category grid into the chooser of unused categories, picks one, and
 * checks that it comes back to the caller and is now stored for the user. shown reads the bill
 * service directly and blocks on the first emitted list, so the check runs against stored data
 * rather than against the screen. The chooser's result intent is handed to the record screen
 * through receiveResult, after which the record screen must show the category's name.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.firstStart;
import static com.lormevio.accounting.jz.AddRecordTest.open;
import static com.lormevio.accounting.jz.AddRecordTest.pickFirstCategory;
import static com.lormevio.accounting.jz.AddRecordTest.text;
import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AddUserBillTest {

    /**
     * Returns true when any bill from listBillsByType(…, 1, current books type) has the given bill
     * type id. toBlocking().first() waits for the observable's first list, so the answer reflects
     * what has already been saved.
     */
    static boolean shown(String billTypeId) {
        User user = JZApp.getCurrentUser();
        List<UserBill> bills = DataManager.getInstance().getBillService()
                .listBillsByType(AppHost.app(), user, 1, user.getBooksType()).toBlocking().first();
        for (UserBill bill : bills) {
            if (bill.getBillType().getId().equals(billTypeId)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void categoryAddedFromTheRecordScreenIsEnabledAndPicked() throws Exception {
        firstStart();
        AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class).setup().get();
        pickFirstCategory(add);
        RecyclerView types = (RecyclerView) add.findViewById(R.id.charge_types);
        // Clicks the last item of the grid, which leads to AddUserBillActivity, the activity that
        // open is asked for next.
        MainTest.item(types, types.getAdapter().getItemCount() - 1).performClick();
        final AddUserBillActivity choose = open(AddUserBillActivity.class);
        final RecyclerView bills = (RecyclerView) choose.findViewById(R.id.bill_list);
        // The chooser's list fills asynchronously, and clicking item 1 on an empty adapter would
        // fail, so the test waits for rows first.
        waitFor("the unused categories", new Callable<Boolean>() {
            public Boolean call() {
                return bills.getAdapter().getItemCount() > 0;
            }
        });
        // Row 1 is clicked. The assertion below compares against the adapter's selected bill
        // rather than a fixed name, so it holds whatever category sits at that row.
        MainTest.item(bills, 1).performClick();
        choose.findViewById(R.id.save_bill).performClick();
        waitFor("save", new Callable<Boolean>() {
            public Boolean call() {
                return choose.isFinishing();
            }
        });
        // The chosen bill comes back as a Parcelable extra under RESULT_USER_BILL in the chooser's
        // result intent.
        UserBill bill = shadowOf(choose).getResultIntent().getParcelableExtra(AddUserBillActivity.RESULT_USER_BILL);
        assertEquals(((com.lormevio.accounting.adapter.UserBillAdapter) bills.getAdapter()).getSelectedBill().getBillType().getId(),
                bill.getBillType().getId());
        assertTrue(shown(bill.getBillType().getId()));

        // Delivers the chooser's OK result to the record screen. settle(0) then runs pending work
        // before the category name is read from type_name.
        shadowOf(add).receiveResult(choose.getIntent(), Activity.RESULT_OK, shadowOf(choose).getResultIntent());
        AppHost.settle(0);
        assertEquals(bill.getBillType().getName(), text(add, R.id.type_name));
    }
}
