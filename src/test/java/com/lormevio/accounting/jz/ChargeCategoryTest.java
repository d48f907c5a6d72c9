/*
 * Checks that the category picked on ChargeCategoryActivity is carried back into the
 * periodic-record form and saved with the config. The chooser's own result code and intent are
 * handed to the form through receiveResult. The saved config is then read from the AutoConfig DAO
 * and compared with the pick.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeCategoryAdapter;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.UserBill;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChargeCategoryTest {

    @Test
    public void periodicRecordTakesTheCategoryPickedOnTheChooser() throws Exception {
        JZApp.getCurrentUser();
        AutoAccountActivity autoList = Robolectric.buildActivity(AutoAccountActivity.class).setup().get();
        autoList.findViewById(R.id.auto_add).performClick();
        AddAutoAccountActivity add = AppHost.openStarted();
        TextView bill = (TextView) add.findViewById(R.id.auto_bill);
        // The form preselects a category. Its label is a prefix followed by the category name.
        waitFor("the first category", () -> bill.length() > 0);
        String first = bill.getText().toString();

        bill.performClick();
        ChargeCategoryActivity chooser = AppHost.openStarted();
        RecyclerView list = (RecyclerView) chooser.findViewById(R.id.charge_type);
        ChargeCategoryAdapter adapter = (ChargeCategoryAdapter) list.getAdapter();
        // The test waits for more than two items because item 2 is clicked below.
        waitFor("the categories", () -> adapter.getItemCount() > 2);
        // The chooser opens with the form's current category already selected.
        assertEquals(first, "支出-" + adapter.getSelectedBill().getBillType().getName());
        MainTest.item(list, 2).performClick();
        // The adapter's selection after the click is the bill that the form should receive.
        UserBill picked = adapter.getSelectedBill();
        chooser.findViewById(R.id.complete_select).performClick();
        // Hands the chooser's result to the form, which must then show the prefix with the picked
        // category's name.
        shadowOf(add).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("支出-" + picked.getBillType().getName(), bill.getText().toString());

        ((EditText) add.findViewById(R.id.auto_money)).setText("8");
        add.findViewById(R.id.save_auto).performClick();
        waitFor("save", add::isFinishing);
        // get(0) of queryForAll works because this test stores the only config in its database.
        AutoConfig saved = DBHelper.getInstance(AppHost.app()).getAutoConfigDao().queryForAll().get(0);
        assertEquals(picked.getBillType().getId(), saved.getBillType().getId());
    }
}
