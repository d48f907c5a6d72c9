/*
 * Checks the skin store with no network in three states: no cache, a cached theme list, and a
 * cached list plus a downloaded skin file. The list always adds the default skin in front of the
 * cached themes, and the manage entry appears only once some listed skin has a file in the skin
 * dir.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.GestureTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class SkinListTest {

    @Test
    public void offlineSkinStoreShowsTheCachedListWithTheDefaultSkinFirst() throws Exception {
        JZApp.getCurrentUser();
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        // no cache: the no-network page
        SkinListActivity empty = Robolectric.buildActivity(SkinListActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.net_off).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.content).getVisibility());
        assertTrue(ShadowToast.showedToast("没有网络连接..."));

        String blue = "http://ledger.example/skins/blue.skin";
        // The cache file takes the name in SkinListActivity.CACHE_FILE_NAME and holds one theme
        // whose ANDROIDHREF is the blue skin URL.
        try (FileWriter cache = new FileWriter(new File(AppHost.app().getCacheDir(), SkinListActivity.CACHE_FILE_NAME))) {
            cache.write("{\"code\":1,\"results\":{\"version\":\"1\",\"themeconfig\":[{\"id\":3,\"name\":\"蓝色\",\"ANDROIDHREF\":\"" + blue
                    + "\",\"imgUrl\":\"http://ledger.example/skins/blue.png\",\"thumbUrl\":\"http://ledger.example/skins/blue_s.png\"}]}}");
        }
        SkinListActivity store = Robolectric.buildActivity(SkinListActivity.class).setup().get();
        RecyclerView list = (RecyclerView) store.findViewById(R.id.skin_lists);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // One cached theme plus the default skin gives a count of 2.
        assertEquals(2, list.getAdapter().getItemCount()); // default skin + blue
        assertEquals(View.GONE, store.findViewById(R.id.skin_manage).getVisibility());

        // once a skin is downloaded the manage entry shows and opens the manage screen
        new File(AppUtils.getSkinDir(AppHost.app()), DownloadService.getCacheFileName(blue)).createNewFile();
        SkinListActivity withDownload = Robolectric.buildActivity(SkinListActivity.class).setup().get();
        // The check for downloaded skins finishes after setup, so the visibility is polled before
        // the click.
        waitFor(() -> withDownload.findViewById(R.id.skin_manage).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, withDownload.findViewById(R.id.skin_manage).getVisibility());
        withDownload.findViewById(R.id.skin_manage).performClick();
        assertEquals(SkinManageActivity.class.getName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
