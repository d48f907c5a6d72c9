/*
 * Checks the screen that offers to merge data recorded before login into the logged-in account.
 * Last-login preferences fill the message, which shows the phone with its middle digits masked.
 * The sync choice starts SyncService with a merge action and the user id, then waits for a
 * MergeResultEvent on the event bus before it shows a toast and closes. The cancel choice closes
 * at once and stores an offline sync version in the user's extra record.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.GestureTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.MergeResultEvent;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MergeTest {

    @Test
    public void syncChoiceStartsTheMergeAndClosesOnItsResult() throws Exception {
        User user = JZApp.getCurrentUser();
        // The login type and name set here fill the message, where 13800138000 is shown as
        // 138****8000.
        AppUtils.putPreference(AppHost.app(), "SP_LAST_LOGIN_TYPE", "mobile");
        AppUtils.putPreference(AppHost.app(), "SP_LAST_LOGIN_NAME", "13800138000");
        MergeNoLoginUserDataActivity merge = Robolectric.buildActivity(MergeNoLoginUserDataActivity.class).setup().get();
        assertEquals("是否要将未登录记的账同步到当前登录的手机号：138****8000 账号上？",
                ((TextView) merge.findViewById(R.id.message_txt)).getText().toString());
        // Cleared so the next started service is the one from do_sync.
        shadowOf(AppHost.app()).clearStartedServices();
        merge.findViewById(R.id.do_sync).performClick();
        // While the merge runs, the loading view shows and the warning content turns INVISIBLE.
        assertEquals(View.VISIBLE, merge.findViewById(R.id.merge_loading).getVisibility());
        assertEquals(View.INVISIBLE, merge.findViewById(R.id.merge_warning_content).getVisibility());
        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        assertEquals("MERGE_NO_LOGIN_USER_DATA", started.getAction());
        assertEquals(user.getUserId(), started.getStringExtra("PARAM_USER_ID"));
        // The test posts the success event itself; the screen reacts once settle has run.
        JZApp.getEBus().post(new MergeResultEvent(true));
        AppHost.settle(0);
        assertEquals("合并成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(merge.isFinishing());
    }

    @Test
    public void cancelRecordsTheOfflineVersionAndCloses() throws Exception {
        User user = JZApp.getCurrentUser();
        // Taken before the screen opens, so the stored version, a time in milliseconds, must be at
        // least this value.
        long before = System.currentTimeMillis();
        MergeNoLoginUserDataActivity merge = Robolectric.buildActivity(MergeNoLoginUserDataActivity.class).setup().get();
        merge.findViewById(R.id.cancel_sync).performClick();
        assertTrue(merge.isFinishing());
        // The write can finish after the screen has closed, so the test polls for it.
        waitFor(() -> DBHelper.getInstance(AppHost.app()).getUserExtraDao().queryForId(user.getUserId()).getOffLineSyncVer() >= before);
        assertTrue(DBHelper.getInstance(AppHost.app()).getUserExtraDao().queryForId(user.getUserId()).getOffLineSyncVer() >= before);
    }
}
