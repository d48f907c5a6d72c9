/*
 * Checks how the unlock screen can be left. A pattern is set first so the lock state reads 1. One
 * unlock screen is then left with the back key, and a second one hands off to login through the
 * other-account button. The first back press only shows a toast and keeps the screen open; the
 * second closes it.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.ui.LockPwdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockPwdTest {

    @Test
    public void lockedScreenNeedsTwoBackPressesAndOffersAnotherAccount() throws Exception {
        JZApp.getCurrentUser();
        LockPwdActivity set = Robolectric.buildActivity(LockPwdActivity.class,
                LockPwdActivity.createSetPwdIntent(AppHost.app())).setup().get();
        LockPwdView pad = (LockPwdView) set.findViewById(R.id.lock_pwd);
        // Drawn twice to set and confirm the pattern; waitFor then polls until the set screen is
        // finishing.
        GestureTest.draw(pad, 0, 3, 6, 7);
        GestureTest.draw(pad, 0, 3, 6, 7);
        GestureTest.waitFor(() -> set.isFinishing());
        UserExtra extra = JZApp.getCurrentUser().getUserExtra();
        assertEquals(1, extra.getLockPwdState());

        LockPwdActivity unlock = Robolectric.buildActivity(LockPwdActivity.class,
                LockPwdActivity.createUnlockIntent(AppHost.app())).setup().get();
        assertFalse(unlock.isFinishing());
        // The first press only shows the toast checked below.
        unlock.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());
        unlock.onBackPressed();
        assertTrue(unlock.isFinishing());

        // A fresh unlock screen is built, since the previous one is already finishing.
        LockPwdActivity other = Robolectric.buildActivity(LockPwdActivity.class,
                LockPwdActivity.createUnlockIntent(AppHost.app())).setup().get();
        // Earlier starts are cleared so getNextStartedActivity returns the intent from this click.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        other.findViewById(R.id.use_other_account).performClick();
        Intent login = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // No phone is passed on this path, while the forgot-lock flag is set to true.
        assertNull(login.getStringExtra(LoginActivity.PARAM_USER_PHONE));
        assertTrue(login.getBooleanExtra(LoginActivity.PARAM_IS_FORGET_LOCK_PWD, false));
    }
}
