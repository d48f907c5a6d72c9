/*
 * Covers two skin jobs. The first is the one-time removal of downloaded skins on first start,
 * tracked by a boolean preference keyed by the app build version. The second is the background
 * each screen gets: the skin bitmap, a changed (blurred) copy of it, or the default background
 * color.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.firstStart;
import static com.lormevio.accounting.jz.GestureTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SkinJobsTest {

    @Test
    public void downloadedSkinsAreClearedOnceForEachAppVersion() throws Exception {
        // The skin file is created before firstStart, so the cleanup job has something to delete.
        final File old = new File(AppUtils.getSkinDir(AppHost.app()), "old.skin");
        assertTrue(old.createNewFile());
        firstStart();
        waitFor(() -> !old.exists());
        assertFalse(old.exists());
        // The preference defaults to true when absent. Reading false means the cleanup for this
        // build has been recorded.
        assertFalse(AppUtils.getSpBoolean(AppHost.app(), "SKIN_" + BaseBuildInfo.BUILD_VERSION, true));

        File kept = new File(AppUtils.getSkinDir(AppHost.app()), "kept.skin");
        assertTrue(kept.createNewFile());
        // On a later start the flag is already false, so a newly added skin file must survive. The
        // sleep and settle give any background cleanup the time it would need to run.
        Robolectric.buildActivity(StartActivity.class).setup();
        Thread.sleep(300);
        AppHost.settle(0);
        assertTrue(kept.exists());
    }

    @Test
    public void screensGetTheSkinBackgroundBlurredOrTheDefaultColor() throws Exception {
        JZApp.getCurrentUser();
        // AboutUsActivity shows the skin bitmap unchanged, so its pixels equal skin_bg_activity's.
        Drawable plain = Robolectric.buildActivity(AboutUsActivity.class).setup().get().getWindow().getDecorView().getBackground();
        BitmapDrawable skin = (BitmapDrawable) ContextCompat.getDrawable(AppHost.app(), R.drawable.skin_bg_activity);
        assertTrue(((BitmapDrawable) plain).getBitmap().sameAs(skin.getBitmap()));

        // AddRecordActivity also gets a bitmap background, but its pixels differ from the plain
        // skin.
        Drawable blurred = Robolectric.buildActivity(AddRecordActivity.class).setup().get().getWindow().getDecorView().getBackground();
        assertFalse(((BitmapDrawable) blurred).getBitmap().sameAs(skin.getBitmap()));

        // AccountTreeHelpActivity gets no skin image, only a ColorDrawable with the default skin
        // color.
        Drawable none = Robolectric.buildActivity(AccountTreeHelpActivity.class).setup().get().getWindow().getDecorView().getBackground();
        assertEquals(ContextCompat.getColor(AppHost.app(), R.color.skin_color_def_bg), ((ColorDrawable) none).getColor());
    }
}
