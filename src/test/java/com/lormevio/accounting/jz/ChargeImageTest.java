/*
 * Covers attaching an album photo to a new record and viewing it. The album picker's answer is
 * delivered as a JPEG written to the cache directory, the record is saved, and the stored charge
 * is checked for both image names and for the file in the image directory. The detail screen's
 * image then opens the photo viewer, whose captions are read back. attachAlbumPhoto is shared with
 * other tests and needs an AddRecordActivity that is already set up with a category picked.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.firstStart;
import static com.lormevio.accounting.jz.AddRecordTest.open;
import static com.lormevio.accounting.jz.AddRecordTest.pickFirstCategory;
import static com.lormevio.accounting.jz.AddRecordTest.savedCharge;
import static com.lormevio.accounting.jz.AddRecordTest.text;
import static com.lormevio.accounting.jz.AddRecordTest.type;
import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ChargeImageTest {

    /** Picks a photo from the album (the picker answers with a JPEG file) on an open record screen. */
    static void attachAlbumPhoto(final AddRecordActivity add) throws Exception {
        // Both storage permissions are granted before the click, so the flow below reads the
        // picked file with storage access.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        add.findViewById(R.id.account_camera).performClick();
        AppHost.settle(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.from_album).performClick();
        // The album choice must start a pick request for a result; its intent is kept so the
        // answer can be delivered against that same request.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        File photo = new File(AppHost.app().getCacheDir(), "album.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // A 40 by 30 bitmap compressed at quality 90 gives real, decodable JPEG data for the
        // screen's copy step to work on.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Delivers RESULT_OK with the file's Uri as the picker's answer.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // currentCharge is private, so it is read by reflection; its image url turning non-null
        // marks the end of the copy.
        final java.lang.reflect.Field charge = AddRecordActivity.class.getDeclaredField("currentCharge");
        charge.setAccessible(true);
        waitFor("the photo copied", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((UserCharge) charge.get(add)).getImgUrl() != null;
            }
        });
    }

    /**
     * Reads the saved charge straight from the service by id, blocking on the first emission, so
     * assertions see stored values rather than the screen's own copy.
     */
    static UserCharge stored(String chargeId) {
        return DataManager.getInstance().getUserChargeService().loadCharge(AppHost.app(), chargeId).toBlocking().first();
    }

    @Test
    public void photoPickedForARecordIsSavedAndShownInTheViewer() throws Exception {
        firstStart();
        final AddRecordActivity add = Robolectric.buildActivity(AddRecordActivity.class).setup().get();
        pickFirstCategory(add);
        attachAlbumPhoto(add);
        type(add, "9K");
        waitFor("save", new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        // savedCharge supplies the id of the record the screen saved.
        UserCharge charge = stored(savedCharge(add).getChargeId());
        assertTrue(charge.getImgUrl() != null && charge.getImgThumbUrl() != null);
        // The stored image url is a name relative to the image directory, so the file is looked up
        // there.
        assertTrue(new File(com.lormevio.accounting.util.ImageFileUtils.getImageDir(AppHost.app()), charge.getImgUrl()).exists());

        ChargeDetailActivity detail = Robolectric.buildActivity(ChargeDetailActivity.class,
                ChargeDetailActivity.newIntent(AppHost.app(), charge.getChargeId())).setup().get();
        // settle lets the detail screen load the charge before its image is clicked.
        AppHost.settle(0);
        detail.findViewById(R.id.charge_image).performClick();
        final ChargeImageActivity viewer = open(ChargeImageActivity.class);
        waitFor("the record under the photo", new Callable<Boolean>() {
            public Boolean call() {
                return text(viewer, R.id.charge_category).length() > 0;
            }
        });
        // The category caption is the type name followed by a full-width colon.
        assertEquals(charge.getBillType().getName() + "：", text(viewer, R.id.charge_category));
        // The caption itself is the failure message, so a mismatch shows what the view held.
        assertTrue(text(viewer, R.id.charge_spend), text(viewer, R.id.charge_spend).contains("9"));
        // No memo was typed, so the memo caption shows its empty form.
        assertEquals("备注：无", text(viewer, R.id.charge_memo));
    }
}
