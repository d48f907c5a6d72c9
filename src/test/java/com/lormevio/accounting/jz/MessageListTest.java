/*
 * Drives the announcement list with no network, so it has to show what was cached on disk.
 * offlineWithCache removes the active network and writes a cached reply with two announcements.
 * row lays out the RecyclerView so its row views exist. The test then opens a row and checks the
 * page it launches. NoticeTest reuses offlineWithCache for the same setup.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.GestureTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MessageListTest {

    /**
     * Makes the device look offline by setting the active network to null. It then writes a reply
     * with code 1 and two announcements (aid 12 and aid 11) to messageCache/message_list.json
     * under the app cache dir, so the list can only fill from this file.
     */
    static void offlineWithCache() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        File cache = new File(AppHost.app().getCacheDir(), "messageCache/message_list.json");
        // The messageCache folder may not exist yet in a fresh test sandbox, and FileOutputStream
        // fails if the parent folder is missing.
        cache.getParentFile().mkdirs();
        String json = "{\"code\":1,\"pn\":1,\"results\":{\"announcements\":["
                + "{\"aid\":12,\"announcementTitle\":\"新版本上线\",\"announcementContent\":\"快来看看\",\"announcementDate\":\"2026-12-01\",\"announcementUrl\":\"http://ledger.example/notice/12.html\"},"
                + "{\"aid\":11,\"announcementTitle\":\"春节活动\",\"announcementContent\":\"红包\",\"announcementDate\":\"2026-11-01\",\"announcementUrl\":\"http://ledger.example/notice/11.html\"}]}}";
        try (FileOutputStream out = new FileOutputStream(cache)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * A RecyclerView under Robolectric has no child views until it is measured and laid out. A
     * fixed 480x2000 box is tall enough for both rows to be bound, so child index 0 or 1 is the
     * row on screen at that index.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    @Test
    public void offlineAnnouncementsComeFromTheCacheAndOpenAsSharablePages() throws Exception {
        JZApp.getCurrentUser();
        offlineWithCache();
        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        RecyclerView list = (RecyclerView) messages.findViewById(R.id.message_list);
        // The list fills from the cache off the calling thread, so the count is polled until both
        // cached announcements are bound.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = row(list, 0);
        if (!"新版本上线".equals(((TextView) first.findViewById(R.id.title)).getText().toString())) {
            first = row(list, 1); // the list keeps no order of its own (a set)
        }
        assertEquals("新版本上线", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // Loading the list records the latest announcement aid in preferences. Of the cached 12
        // and 11 it stores "12", which is both the first and the highest entry.
        assertEquals("12", com.lormevio.accounting.util.AppUtils.getPreference(AppHost.app(), "SP_LATEST_MESSAGE_AID"));

        // Clicking a row must start WebActivity with that announcement's URL and content and with
        // sharing turned on.
        first.performClick();
        Intent page = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://ledger.example/notice/12.html", page.getStringExtra("WEBPAGE_URL"));
        assertEquals("快来看看", page.getStringExtra("WEBPAGE_CONTENT"));
        assertTrue(page.getBooleanExtra("WEBPAGE_SHARE", false));
    }
}
