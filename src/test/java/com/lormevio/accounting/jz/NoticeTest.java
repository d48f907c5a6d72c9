/*
 * Builds the notice screen over the same offline cache as MessageListTest. It checks that the
 * action bar title is the notice title and that the message_list view shows both cached
 * announcements.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.GestureTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.lormevio.accounting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

    @Test
    public void noticeScreenIsTheAnnouncementListTitledNotices() throws Exception {
        JZApp.getCurrentUser();
        MessageListTest.offlineWithCache();
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        assertEquals("公告", notice.getSupportActionBar().getTitle().toString());
        RecyclerView list = (RecyclerView) notice.findViewById(R.id.message_list);
        // The list loads from the cache asynchronously, so the count is polled until it reaches
        // the two cached entries.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
