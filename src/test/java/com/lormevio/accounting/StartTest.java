/*
 * Checks first start under Robolectric. Opening StartActivity and settling should leave an
 * unregistered local user with the "日常账本" book type plus bills and fund accounts, and the intro
 * button should lead to MainActivity.
 */
package com.lormevio.accounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartCreatesTheLocalUserAndOpensTheHomeTab() throws Exception {
        assertNotNull(JZApp.getAppContext());
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Settling runs the main looper and the services the app started, with 3000 ms of clock,
        // so the setup work is finished before the database checks.
        AppHost.settle(3000);

        User user = JZApp.getCurrentUserNoGenerate();
        assertNotNull(user);
        assertFalse(user.isUserRegistered());
        assertEquals("日常账本", user.getBooksType().getName());
        DBHelper helper = DBHelper.getInstance(start);
        assertTrue(helper.getUserBillDao().countOf() > 0);
        assertTrue(helper.getFundAccountDao().countOf() > 0);

        start.findViewById(R.id.intro_start).performClick();
        AppHost.settle(3000);
        // openStarted builds and sets up the last started activity, or returns null.
        assertTrue(AppHost.openStarted() instanceof MainActivity);
    }
}
