/*
 * Robolectric tests that apply the blue skin and return to the default one. A packaged skin file
 * is copied into the skin folder under the name the app gives a download of BLUE_URL.
 * SkinDetailActivity therefore offers it as ready to apply. The SkinManager singleton holds the
 * skin in use, and its resources supply the colour that is compared before and after each switch.
 * Both tests end with the default skin in use. The second test also writes a cached skin list, so
 * that SkinManageActivity has entries to match against the files on disk.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.GestureTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.util.AppUtils;
import com.skin.loader.SkinManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class SkinTest {

    /**
     * One URL serves both the copied file's name and the skin records. The file name comes from
     * DownloadService.getCacheFileName, so a change here moves the file and the records together.
     */
    private static final String BLUE_URL = "http://ledger.example/skins/blue.skin";

    /** The blue skin as downloaded: its file in the skin folder under DownloadService's cache name. */
    private static File downloadedBlueSkin() throws Exception {
        // The file gets the same name and folder that a download of BLUE_URL would get, so the
        // skin screens find it as a downloaded skin.
        File file = new File(AppUtils.getSkinDir(AppHost.app()), DownloadService.getCacheFileName(BLUE_URL));
        try (InputStream in = SkinTest.class.getResourceAsStream("/com/skin/loader/skin_blue.apk")) {
            // REPLACE_EXISTING lets each test copy over a file that an earlier test left behind;
            // without it Files.copy throws FileAlreadyExistsException.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * The record is parsed from JSON so that the server's field names, such as ANDROIDHREF and
     * savePos, map as they do for real answers. A null savePos is written as JSON null rather than
     * the text "null", so skin(3, BLUE_URL, null) gives a record with no save path.
     */
    private static SkinDetailData skin(int id, String url, String savePos) {
        return new Gson().fromJson("{\"id\":" + id + ",\"name\":\"蓝色\",\"size\":\"1K\",\"ANDROIDHREF\":\"" + url
                + "\",\"imgUrl\":\"http://ledger.example/skins/blue.png\",\"thumbUrl\":\"http://ledger.example/skins/blue_s.png\",\"hasDownload\":true,\"savePos\":"
                + (savePos == null ? "null" : "\"" + savePos + "\"") + "}", SkinDetailData.class);
    }

    private static int primaryColour() {
        // The colour is looked up by resource name in the current skin's resources, so the same
        // call returns a different value once another skin is applied.
        return SkinManager.getInstance().getResources().getColor("skin_color_text_primary");
    }

    @Test
    public void skinIsSwitchedOnFromItsDetailAndBackToTheDefault() throws Exception {
        // The returned user is not used; the call only makes sure a current user exists before any
        // screen opens.
        JZApp.getCurrentUser();
        // The colour is read before any skin is applied, so the end of the test can check that the
        // default really came back.
        int defaultColour = primaryColour();
        File file = downloadedBlueSkin();

        SkinDetailActivity blue = Robolectric.buildActivity(SkinDetailActivity.class,
                SkinDetailActivity.createIntent(AppHost.app(), skin(3, BLUE_URL, file.getAbsolutePath()))).setup().get();
        TextView button = (TextView) blue.findViewById(R.id.skin_download);
        // 启用 shows that the skin is treated as downloaded but not yet in use.
        assertEquals("启用", button.getText().toString());
        button.performClick();
        // The activity finishes some time after the click, so the test polls before asserting.
        waitFor(() -> blue.isFinishing());
        assertTrue(blue.isFinishing());
        assertEquals(file.getAbsolutePath(), SkinManager.getInstance().getSkinPath());
        // This is the colour the test expects from the blue skin's resources, in place of the
        // default value read earlier.
        assertEquals(0xff1e88e5, primaryColour());

        SkinDetailActivity again = Robolectric.buildActivity(SkinDetailActivity.class,
                SkinDetailActivity.createIntent(AppHost.app(), skin(3, BLUE_URL, null))).setup().get();
        assertEquals("使用中", ((TextView) again.findViewById(R.id.skin_download)).getText().toString());

        SkinDetailActivity defaults = Robolectric.buildActivity(SkinDetailActivity.class,
                SkinDetailActivity.createIntent(AppHost.app(), skin(0, "http://ledger.example/skins/default.skin", null))).setup().get();
        defaults.findViewById(R.id.skin_download).performClick();
        assertTrue(defaults.isFinishing());
        assertFalse(SkinManager.getInstance().isExternalSkin());
        assertEquals(defaultColour, primaryColour());
    }

    @Test
    public void downloadedSkinsAreListedAndDeletingTheOneInUseRestoresTheDefault() throws Exception {
        JZApp.getCurrentUser();
        int defaultColour = primaryColour();
        File file = downloadedBlueSkin();
        // The cached list names two skins, but only the blue one has a file in the skin folder.
        try (FileWriter cache = new FileWriter(new File(AppHost.app().getCacheDir(), "skinList.json"))) {
            cache.write("{\"code\":1,\"results\":{\"version\":\"1\",\"themeconfig\":[{\"id\":3,\"name\":\"蓝色\",\"size\":\"1K\",\"ANDROIDHREF\":\""
                    + BLUE_URL + "\",\"imgUrl\":\"http://ledger.example/skins/blue.png\"},{\"id\":4,\"name\":\"红色\",\"ANDROIDHREF\":"
                    + "\"http://ledger.example/skins/red.skin\",\"imgUrl\":\"http://ledger.example/skins/red.png\"}]}}");
        }
        SkinDetailActivity blue = Robolectric.buildActivity(SkinDetailActivity.class,
                SkinDetailActivity.createIntent(AppHost.app(), skin(3, BLUE_URL, file.getAbsolutePath()))).setup().get();
        blue.findViewById(R.id.skin_download).performClick();
        // Applying the skin happens after the click, so the manage screen is opened only once the
        // blue skin is in use.
        waitFor(() -> SkinManager.getInstance().isExternalSkin());

        SkinManageActivity manage = Robolectric.buildActivity(SkinManageActivity.class).setup().get();
        RecyclerView list = (RecyclerView) manage.findViewById(R.id.skin_items);
        // The adapter fills after the screen opens. The test waits for the first item and then
        // checks the exact count.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount()); // the red skin is not downloaded
        // Measuring and laying out the list at 480 by 2000 makes the RecyclerView create its rows;
        // without this, getChildAt(0) returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        View row = list.getChildAt(0);
        assertEquals("蓝色", ((TextView) row.findViewById(R.id.skin_name)).getText().toString());
        // The visible current label marks the blue row as the skin in use.
        assertEquals(View.VISIBLE, row.findViewById(R.id.label_current).getVisibility());

        row.findViewById(R.id.skin_delete).performClick();
        // settle(0) is called before the checks so that the work following the delete has run.
        AppHost.settle(0);
        assertFalse(SkinManager.getInstance().isExternalSkin());
        assertEquals(defaultColour, primaryColour());
        // Deleting the row also removes the skin file, and with its only row gone the manage
        // screen finishes.
        assertFalse(file.exists());
        assertTrue(manage.isFinishing());
    }
}
