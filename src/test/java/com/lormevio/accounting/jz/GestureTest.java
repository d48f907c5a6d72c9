/*
 * Tests the gesture lock under Robolectric: turning it on from the settings switch, setting a
 * pattern by drawing it twice, unlocking, changing it and turning it off. draw() turns point
 * indexes into touch events on the 3 x 3 pattern view. storedExtra() reads the user's stored lock
 * state and pattern straight from the database, so each test checks both the screens and what was
 * saved.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.ui.LockPwdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {

    /**
     * Polls the condition up to 250 times, about 20 ms apart, settling the app's pending work each
     * time. Hitting the limit does not fail the test, so the caller must assert the condition
     * again afterwards.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            AppHost.settle(0);
            Thread.sleep(20);
        }
        AppHost.settle(0);
    }

    /** Draws the pattern (point indexes 0..8) on the 3 x 3 view with one finger stroke. */
    static void draw(LockPwdView view, int... points) {
        // The pattern grid is taken as the largest square that fits, centred in the view. In a 300
        // x 450 view the cell is 100, and point 5 (column 2, row 1) is touched at x 250, y 75 +
        // 150 = 225.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        assertTrue("the pattern view is laid out", cell > 0);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            float x = (view.getWidth() - cell * 3) / 2f + (points[i] % 3 + 0.5f) * cell;
            float y = (view.getHeight() - cell * 3) / 2f + (points[i] / 3 + 0.5f) * cell;
            // Every event shares one down time: the first point starts the stroke, the later
            // points are moves 10 ms apart, and an up 5 ms after the last point ends it.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, action, x, y, 0));
            if (i == points.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        // Lets the view and its activity handle the finished pattern before the caller checks
        // hints or toasts.
        AppHost.settle(1000);
    }

    /**
     * Loads the stored lock settings, whose row is keyed by the user id.
     */
    private static UserExtra storedExtra(User user) throws Exception {
        return DBHelper.getInstance(AppHost.app()).getUserExtraDao().queryForId(user.getUserId());
    }

    @Test
    public void gestureIsSetByDrawingTwiceThenUnlocksOnlyWithThatPattern() throws Exception {
        final User user = JZApp.getCurrentUser();
        org.robolectric.android.controller.ActivityController<GestureActivity> controller =
                Robolectric.buildActivity(GestureActivity.class).setup();
        GestureActivity gesture = controller.get();
        SwitchCompat sw = (SwitchCompat) gesture.findViewById(R.id.gesture_switch);
        // Each Robolectric test starts with a fresh app, so the lock begins switched off.
        assertFalse(sw.isChecked());
        sw.performClick();
        final LockPwdActivity set = AppHost.openStarted();
        assertNotNull(set);
        TextView hint = (TextView) set.findViewById(R.id.lock_hint);
        assertEquals("绘制解锁图案", hint.getText().toString());
        LockPwdView pad = (LockPwdView) set.findViewById(R.id.lock_pwd);
        // Points 0, 1, 2, 5 run along the top row and then down to the middle of the right column.
        draw(pad, 0, 1, 2, 5);
        assertEquals("请再次绘制解锁图案", hint.getText().toString());
        draw(pad, 0, 1, 2, 5);
        waitFor(() -> set.isFinishing());
        assertTrue(set.isFinishing());
        UserExtra stored = storedExtra(user);
        assertEquals(1, stored.getLockPwdState());
        assertFalse(stored.getLockPwd().isEmpty());
        // The stored pattern is not empty and does not contain "1236", the drawn points counted
        // from one.
        assertFalse(stored.getLockPwd().contains("1236"));

        // the gesture screen shows the lock as on
        controller.pause().resume();
        assertTrue(sw.isChecked());
        assertEquals(View.VISIBLE, gesture.findViewById(R.id.modify_gesture).getVisibility());

        Intent next = new Intent(AppHost.app(), MainActivity.class);
        LockPwdActivity unlock = Robolectric.buildActivity(LockPwdActivity.class,
                LockPwdActivity.createUnlockAndStartIntent(AppHost.app(), next)).setup().get();
        assertEquals("请输入手势密码", ((TextView) unlock.findViewById(R.id.lock_hint)).getText().toString());
        pad = (LockPwdView) unlock.findViewById(R.id.lock_pwd);
        // The last point differs (4 instead of 5), so the unlock is refused and the screen stays
        // open.
        draw(pad, 0, 1, 2, 4);
        assertEquals("密码错误！", ShadowToast.getTextOfLatestToast());
        assertFalse(unlock.isFinishing());
        draw(pad, 0, 1, 2, 5);
        assertTrue(unlock.isFinishing());
        // A correct unlock starts the activity held in the intent passed to
        // createUnlockAndStartIntent, here MainActivity.
        Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void patternRulesWhenSettingAndClosingTheLock() throws Exception {
        final User user = JZApp.getCurrentUser();
        LockPwdActivity set = Robolectric.buildActivity(LockPwdActivity.class,
                LockPwdActivity.createSetPwdIntent(AppHost.app())).setup().get();
        TextView hint = (TextView) set.findViewById(R.id.lock_hint);
        LockPwdView pad = (LockPwdView) set.findViewById(R.id.lock_pwd);
        // fewer than 3 points is refused
        draw(pad, 0, 1);
        assertEquals("密码长度过短！", ShadowToast.getTextOfLatestToast());
        assertEquals("绘制解锁图案", hint.getText().toString());
        // a second drawing that differs goes back to the first step
        draw(pad, 0, 4, 8);
        // The second drawing differs from the first, so the setup drops the first drawing and goes
        // back to the first step.
        draw(pad, 2, 4, 6);
        assertEquals("绘制解锁图案不匹配，请重新输入", ShadowToast.getTextOfLatestToast());
        assertEquals("绘制解锁图案", hint.getText().toString());
        assertFalse(set.isFinishing());
        // The next two matching drawings both count, because the mismatch above reset the setup.
        draw(pad, 2, 4, 6);
        draw(pad, 2, 4, 6);
        waitFor(() -> set.isFinishing());
        assertEquals(1, storedExtra(user).getLockPwdState());

        // modify: the old pattern is asked first
        LockPwdActivity modify = Robolectric.buildActivity(LockPwdActivity.class,
                LockPwdActivity.createModifyPwdIntent(AppHost.app())).setup().get();
        hint = (TextView) modify.findViewById(R.id.lock_hint);
        pad = (LockPwdView) modify.findViewById(R.id.lock_pwd);
        assertEquals("绘制旧解锁图案", hint.getText().toString());
        // A pattern other than the one stored is refused before any new pattern can be entered.
        draw(pad, 0, 4, 8);
        assertEquals("解锁图案错误！", ShadowToast.getTextOfLatestToast());
        draw(pad, 2, 4, 6);
        assertEquals("绘制新解锁图案", hint.getText().toString());

        // switching the lock off on the gesture screen; the unlock screen then goes straight on
        GestureActivity gesture = Robolectric.buildActivity(GestureActivity.class).setup().get();
        SwitchCompat sw = (SwitchCompat) gesture.findViewById(R.id.gesture_switch);
        assertTrue(sw.isChecked());
        sw.performClick();
        // The switch turns off asynchronously, and the stored state goes back to 0.
        waitFor(() -> !sw.isChecked());
        assertFalse(sw.isChecked());
        assertEquals(0, storedExtra(user).getLockPwdState());
        // Clears the activities started earlier in this test, so the next check sees only what the
        // unlock screen starts.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        LockPwdActivity unlock = Robolectric.buildActivity(LockPwdActivity.class,
                LockPwdActivity.createUnlockIntent(AppHost.app())).setup().get();
        // With the lock off, the unlock screen finishes during setup and passes straight on to
        // MainActivity.
        assertTrue(unlock.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
