/*
 * Saves a record with an album photo, reopens it for editing, and goes through
 * AccountBigImageActivity twice. Saving there keeps the stored image name; deleting clears both
 * image fields of the record. Robolectric does not pass results between activities by itself, so
 * each result intent is handed to the edit form with receiveResult.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.firstStart;
import static com.lormevio.accounting.jz.AddRecordTest.open;
import static com.lormevio.accounting.jz.AddRecordTest.pickFirstCategory;
import static com.lormevio.accounting.jz.AddRecordTest.savedCharge;
import static com.lormevio.accounting.jz.AddRecordTest.type;
import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static com.lormevio.accounting.jz.ChargeImageTest.attachAlbumPhoto;
import static com.lormevio.accounting.jz.ChargeImageTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AccountBigImageTest {

    @Test
    public void photoOfARecordIsKeptOrRemovedFromTheBigImage() throws Exception {
        firstStart();
        final AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class).setup().get();
        pickFirstCategory(add);
        attachAlbumPhoto(add);
        // Types 4 and then the confirm key, so the record is saved with amount 4, which the edit
        // form shows as "4.00".
        type(add, "4K");
        waitFor("save", new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        final String chargeId = savedCharge(add).getChargeId();
        final String image = stored(chargeId).getImgUrl();

        final AddRecordActivity edit = Robolectric.buildActivity(AddRecordActivity.class,
                AddRecordActivity.newIntentForChargeId(AppHost.app(), chargeId)).setup().get();
        waitFor("the record in the form", new Callable<Boolean>() {
            public Boolean call() {
                return "4.00".equals(AddRecordTest.text(edit, R.id.account_money));
            }
        });
        edit.findViewById(R.id.account_camera).performClick();
        AccountBigImageActivity big = open(AccountBigImageActivity.class);
        big.findViewById(R.id.image_save).performClick();
        // Saving is expected to return the very image name stored with the record, under
        // RESULT_IMAGE_NAME_KEY.
        assertEquals(image, shadowOf(big).getResultIntent().getStringExtra(AccountBigImageActivity.RESULT_IMAGE_NAME_KEY));
        shadowOf(edit).receiveResult(big.getIntent(), Activity.RESULT_OK, shadowOf(big).getResultIntent());

        edit.findViewById(R.id.account_camera).performClick();
        big = open(AccountBigImageActivity.class);
        big.findViewById(R.id.image_delete).performClick();
        // Deleting is expected to finish the viewer at once, without a further tap.
        assertEquals(true, big.isFinishing());
        shadowOf(edit).receiveResult(big.getIntent(), Activity.RESULT_OK, shadowOf(big).getResultIntent());
        // Only the confirm key is typed: the amount stays 4.00, so this save is only about the
        // removed photo.
        type(edit, "K");
        waitFor("save", new Callable<Boolean>() {
            public Boolean call() {
                return edit.isFinishing();
            }
        });
        UserCharge after = stored(chargeId);
        // Both the image and its thumbnail are expected to be cleared on the stored record.
        assertNull(after.getImgUrl());
        assertNull(after.getImgThumbUrl());
    }
}
