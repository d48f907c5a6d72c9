/*
 * Checks the gesture lock timeout end to end under Robolectric. A pattern is first stored through
 * the set-password screen. An unrelated screen is then sent to the background twice, and the test
 * watches whether the unlock screen is started on each return. The steps must run in this order,
 * because the unlock after the long absence needs the pattern stored at the start.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.LockPwdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LockAfterBackgroundTest {

    @Test
    public void gestureIsAskedAgainOnlyAfterMoreThanAMinuteInTheBackground() throws Exception {
        // The result is discarded here; the same current user is read again below to check its
        // lock state once the gesture is stored.
        JZApp.getCurrentUser();
        ActivityController<LockPwdActivity> setting = Robolectric.buildActivity(LockPwdActivity.class,
                LockPwdActivity.createSetPwdIntent(AppHost.app())).setup();
        final LockPwdActivity set = setting.get();
        LockPwdView pad = (LockPwdView) set.findViewById(R.id.lock_pwd);
        // The same four-cell pattern is drawn twice, as the set flow takes it and then a
        // confirmation, and waitFor polls until the set screen finishes.
        GestureTest.draw(pad, 0, 4, 8, 5);
        GestureTest.draw(pad, 0, 4, 8, 5);
        GestureTest.waitFor(() -> set.isFinishing());
        assertEquals(1, JZApp.getCurrentUser().getUserExtra().getLockPwdState());
        setting.pause().stop().destroy();

        ActivityController<AboutUsActivity> controller = Robolectric.buildActivity(AboutUsActivity.class).setup();
        // Starts queued so far are cleared, so the checks below see only what a return from the
        // background starts.
        shadowOf(AppHost.app()).clearNextStartedActivities();

        // half a minute away: no lock
        controller.pause().stop();
        // AppHost.settle gets the time away in milliseconds: 30 000 ms stays under the minute.
        AppHost.settle(30 * 1000L);
        controller.restart().resume();
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        // more than a minute away: the gesture is asked and unlocks with the pattern
        controller.pause().stop();
        // 61 000 ms passes the one-minute limit, so this return must start the unlock screen.
        AppHost.settle(61 * 1000L);
        controller.restart().resume();
        // peek, unlike getNextStartedActivity above, leaves the intent in the queue.
        Intent next = shadowOf(AppHost.app()).peekNextStartedActivity();
        assertEquals(LockPwdActivity.class.getName(), next.getComponent().getClassName());
        LockPwdActivity unlock = AppHost.openStarted();
        GestureTest.draw((LockPwdView) unlock.findViewById(R.id.lock_pwd), 0, 4, 8, 5);
        assertTrue(unlock.isFinishing());
    }
}
