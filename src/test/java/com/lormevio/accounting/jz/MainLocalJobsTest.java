/*
 * Checks work the home screen does by itself when opened: the forced-update dialog, a pending link
 * held in JZApp, and the periodic login hint. Each test seeds preferences or app state, calls
 * openMain, and then reads dialogs, started intents or preferences. firstStart from AddRecordTest
 * runs at the start of each test.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.AddRecordTest.firstStart;
import static com.lormevio.accounting.jz.AddRecordTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainLocalJobsTest {

    /**
     * Builds a new MainActivity on each call, so a test can reopen the screen after changing
     * preferences.
     */
    private static MainActivity openMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The real 300 ms sleep lets delayed work come due before settle runs what was posted.
        Thread.sleep(300);
        AppHost.settle(0);
        return main;
    }

    @Test
    public void forcedUpdateIsShownOnlyForANewerVersionAndOpensItsUrl() throws Exception {
        firstStart();
        // The update is flagged, with its version, percent-encoded link and message stored as
        // preferences.
        AppUtils.putSpValue(AppHost.app(), "forceUpdate", true);
        AppUtils.putPreference(AppHost.app(), "forceUpdateVer", "0.9");
        AppUtils.putPreference(AppHost.app(), "forceUpdateUrl", "http%3A%2F%2Flocalhost%2Fapp.apk");
        AppUtils.putPreference(AppHost.app(), "forceUpdateMsg", "新版本");
        openMain();
        // Checks every dialog shown so far: none may be a showing AlertDialog while the stored
        // version is 0.9.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof AlertDialog && dialog.isShowing());
        }

        // 9.0 counts as newer, so this open shows the update dialog.
        AppUtils.putPreference(AppHost.app(), "forceUpdateVer", "9.0");
        openMain();
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        shadowOf(AppHost.app()).clearNextStartedActivities();
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(0);
        Intent view = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link was stored percent-encoded, and the intent's data holds the decoded form.
        assertEquals("http://localhost/app.apk", view.getData().toString());
    }

    @Test
    public void pendingReminderUriOpensTheFundAccountDetail() throws Exception {
        firstStart();
        // The current user's first fund account, read synchronously through toBlocking().first().
        FundAccount account = DataManager.getInstance().getFundAccountService()
                .getUserFundAccounts(AppHost.app(), JZApp.getCurrentUser()).toBlocking().first().get(0);
        JZApp.setPendingUri(AppUtils.buildActivityUri(FundAccountDetailActivity.class,
                Collections.singletonMap(FundAccountDetailActivity.PARAM_FUND_ACCOUNT_ID, account.getFundId())));
        openMain();
        // Opening home consumes the pending URI, clearing it, and starts the detail screen with
        // the fund id as an extra.
        assertNull(JZApp.getPendingUri());
        FundAccountDetailActivity detail = AddRecordTest.open(FundAccountDetailActivity.class);
        assertEquals(account.getFundId(), detail.getIntent().getStringExtra(FundAccountDetailActivity.PARAM_FUND_ACCOUNT_ID));
    }

    /** A user who has not logged in is asked to, at most every two days; the first open only notes the time. */
    @Test
    public void noLoginUserIsAskedToLogInEveryTwoDays() throws Exception {
        firstStart();
        openMain();
        // The first open only notes the time, so the hint must not be showing.
        waitFor("the time noted", () -> AppUtils.getPreference(AppHost.app(), "SP_KEY_LOGIN_HINT_TIME") != null);
        assertFalse(loginHintShown());
        // 86 400 000 ms is one day; a time one day back is still inside the two-day gap, so no
        // hint appears.
        AppUtils.putPreference(AppHost.app(), "SP_KEY_LOGIN_HINT_TIME", String.valueOf(System.currentTimeMillis() - 86400000L));
        openMain();
        assertFalse(loginHintShown());

        // Three days back passes the gap, so this open shows the hint.
        AppUtils.putPreference(AppHost.app(), "SP_KEY_LOGIN_HINT_TIME", String.valueOf(System.currentTimeMillis() - 3 * 86400000L));
        openMain();
        waitFor("the login hint", MainLocalJobsTest::loginHintShown);
        shadowOf(AppHost.app()).clearNextStartedActivities();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_login).performClick();
        assertEquals(LoginActivity.PARAM_TYPE_LOGIN, shadowOf(AppHost.app()).getNextStartedActivity().getStringExtra(LoginActivity.PARAM_TYPE));
        // Tapping login stores a fresh time, within the last 60 000 ms, which restarts the gap.
        assertTrue(Long.parseLong(AppUtils.getPreference(AppHost.app(), "SP_KEY_LOGIN_HINT_TIME")) > System.currentTimeMillis() - 60000L);
    }

    private static boolean loginHintShown() {
        // The hint is told apart from other dialogs by the hint_msg view in the latest dialog,
        // which must also be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.hint_msg) != null;
    }
}
