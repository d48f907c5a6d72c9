package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.firstStart;
import static com.lormevio.accounting.jz.AddRecordTest.saveRecord;
import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeCategoryAdapter;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.UserBill;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChargeCategoryTest {

    @Test
    public void chooserMarksTheGivenCategoryAndReturnsThePickedOne() throws Exception {
        firstStart();
        BillType given = saveRecord("1").getBillType();
        final ChargeCategoryActivity chooser = Robolectric.buildActivity(ChargeCategoryActivity.class,
                new Intent(AppHost.app(), ChargeCategoryActivity.class).putExtra("PARAM_BILL_TYPE", given)).setup().get();
        final RecyclerView list = (RecyclerView) chooser.findViewById(R.id.charge_type);
        final ChargeCategoryAdapter adapter = (ChargeCategoryAdapter) list.getAdapter();
        waitFor("the categories", new Callable<Boolean>() {
            public Boolean call() {
                return adapter.getItemCount() > 2;
            }
        });
        assertEquals(given.getId(), adapter.getSelectedBill().getBillType().getId());

        MainTest.item(list, 2).performClick();
        UserBill picked = adapter.getSelectedBill();
        chooser.findViewById(R.id.complete_select).performClick();
        UserBill returned = shadowOf(chooser).getResultIntent().getParcelableExtra(ChargeCategoryActivity.EXTRA_USER_BILL);
        assertEquals(picked.getBillType().getId(), returned.getBillType().getId());
        assertEquals(true, chooser.isFinishing());
    }
}
