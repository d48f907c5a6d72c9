/*
 * Checks three ways a SyncLoadingActivity closes. It closes on a UserChangedEvent posted on
 * JZApp's event bus, on an AccountErrorEvent, and on its skip button, which also sets RESULT_OK. A
 * new activity is built for each case because a finishing one cannot be checked again.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.AccountErrorEvent;
import com.lormevio.accounting.event.UserChangedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncLoadingTest {

    @Test
    public void loadingScreenClosesWhenTheFirstSyncEndsOrIsSkipped() throws Exception {
        User user = JZApp.getCurrentUser();
        SyncLoadingActivity done = Robolectric.buildActivity(SyncLoadingActivity.class).setup().get();
        assertFalse(done.isFinishing());
        // The event carries the current user, which is taken as the end of the first sync.
        JZApp.getEBus().post(new UserChangedEvent(user));
        // settle(0) lets the bus deliver the event before the finishing state is checked.
        AppHost.settle(0);
        assertTrue(done.isFinishing());

        SyncLoadingActivity failed = Robolectric.buildActivity(SyncLoadingActivity.class).setup().get();
        // A failed sync also closes the screen; the code 0 and the message are what the event
        // carries.
        JZApp.getEBus().post(new AccountErrorEvent(user, 0, "未登录用户无法使用同步！"));
        AppHost.settle(0);
        assertTrue(failed.isFinishing());

        // skipping: back to the home screen, which tells the user data is still loading
        SyncLoadingActivity skipped = Robolectric.buildActivity(SyncLoadingActivity.class).setup().get();
        skipped.findViewById(R.id.skip_loading).performClick();
        assertTrue(skipped.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(skipped).getResultCode());
    }
}
