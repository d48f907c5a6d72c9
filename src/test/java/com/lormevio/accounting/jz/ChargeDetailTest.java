/*
 * Exercises the charge detail screen under Robolectric: a record saved through the AddRecordTest
 * helpers is opened by its id, edited through the add-record form, and deleted behind a
 * confirmation dialog. Loading and saving finish asynchronously, so each step polls with waitFor,
 * and AppHost.settle runs queued work so dialogs exist before they are read. The second test
 * checks that the negative button leaves both the screen and the home list as they were.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.firstStart;
import static com.lormevio.accounting.jz.AddRecordTest.homeIds;
import static com.lormevio.accounting.jz.AddRecordTest.open;
import static com.lormevio.accounting.jz.AddRecordTest.saveRecord;
import static com.lormevio.accounting.jz.AddRecordTest.text;
import static com.lormevio.accounting.jz.AddRecordTest.type;
import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChargeDetailTest {

    @Test
    public void recordIsEditedAndDeletedFromItsDetail() throws Exception {
        firstStart();
        // saveRecord returns the stored charge, and its id drives the detail intent and every
        // later lookup.
        final UserCharge charge = saveRecord("12.5");
        final ChargeDetailActivity detail = Robolectric.buildActivity(ChargeDetailActivity.class,
                ChargeDetailActivity.newIntent(AppHost.app(), charge.getChargeId())).setup().get();
        // The money text appears only after the screen has loaded the record, so asserting right
        // after setup could read an empty view.
        waitFor("the record", new Callable<Boolean>() {
            public Boolean call() {
                return text(detail, R.id.money).contains("12.5");
            }
        });
        assertEquals(charge.getBillType().getName(), text(detail, R.id.type_name));

        detail.findViewById(R.id.modify).performClick();
        final AddRecordActivity edit = open(AddRecordActivity.class);
        waitFor("the record in the form", new Callable<Boolean>() {
            public Boolean call() {
                // The form shows the amount with two decimals, so the saved 12.5 is expected as
                // "12.50".
                return "12.50".equals(text(edit, R.id.account_money));
            }
        });
        type(edit, "DDDDD8K");
        waitFor("save", new Callable<Boolean>() {
            public Boolean call() {
                // The form finishing is taken as the sign that the save went through, and only
                // then is the database read.
                return edit.isFinishing();
            }
        });
        // The record is reloaded by id from the service, blocking on its first emission; the 0.001
        // tolerance absorbs floating-point storage of the amount.
        assertEquals(8, DataManager.getInstance().getUserChargeService().loadCharge(AppHost.app(), charge.getChargeId())
                .toBlocking().first().getMoney(), 0.001);

        detail.findViewById(R.id.delete).performClick();
        // settle(0) runs pending work so the confirmation dialog exists before getLatestDialog
        // reads it.
        AppHost.settle(0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("delete", new Callable<Boolean>() {
            public Boolean call() {
                return detail.isFinishing();
            }
        });
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        // After the delete, the record's id must no longer be among the ids homeIds returns.
        assertFalse(homeIds().contains(charge.getChargeId()));
    }

    @Test
    public void deleteAsksFirstAndCancelKeepsTheRecord() throws Exception {
        firstStart();
        final UserCharge charge = saveRecord("3");
        final ChargeDetailActivity detail = Robolectric.buildActivity(ChargeDetailActivity.class,
                ChargeDetailActivity.newIntent(AppHost.app(), charge.getChargeId())).setup().get();
        waitFor("the record", new Callable<Boolean>() {
            public Boolean call() {
                return text(detail, R.id.money).contains("3");
            }
        });
        detail.findViewById(R.id.delete).performClick();
        AppHost.settle(0);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // settle(200) gives delayed work time to run, so a finish or delete set off by the cancel
        // would show up before the asserts.
        AppHost.settle(200);
        assertFalse(detail.isFinishing());
        assertTrue(homeIds().contains(charge.getChargeId()));
    }
}
