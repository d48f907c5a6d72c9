/*
 * Drives the login screen through its entry intents and tab switches, and checks the input rules
 * applied before any request. open builds and sets up a LoginActivity from an intent, and shown
 * reads which fragment fills the container, so most steps are a click, a settle and a fragment
 * check. The phone fill on the login tab runs after a delay, so the tests mix real sleeps with
 * AppHost.settle to order that fill against the tab changes.
 */
package com.lormevio.accounting.jz;

import static com.lormevio.accounting.jz.GestureTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static LoginActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume before anything is read.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // settle(0) is called once so work posted during setup has run before callers look up the
        // fragment.
        AppHost.settle(0);
        return login;
    }

    private static Fragment shown(LoginActivity login) {
        // Returns whichever fragment is in fragment_container, or null when none is.
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void loginScreenOpensOnTheTabItsCallerAsksFor() throws Exception {
        // The fourth argument of createIntent picks the first tab; the phone and the boolean
        // before it are null and false here.
        JZApp.getCurrentUser();
        // Mine header (not logged in): login tab
        LoginActivity fromMine = open(LoginActivity.createIntent(AppHost.app(), null, false, LoginActivity.PARAM_TYPE_LOGIN));
        assertTrue(shown(fromMine) instanceof LoginFragment);
        // register callers: register tab
        LoginActivity register = open(LoginActivity.createIntent(AppHost.app(), null, false, LoginActivity.PARAM_TYPE_REGISTER));
        assertTrue(shown(register) instanceof RegisterFragment);
        // the tabs switch between the two
        register.findViewById(R.id.log_in).performClick();
        AppHost.settle(0);
        assertTrue(shown(register) instanceof LoginFragment);

        // gesture lock "forgot": the given phone is filled in
        LockPwdActivity lock = Robolectric.buildActivity(LockPwdActivity.class,
                LockPwdActivity.createUnlockIntent(AppHost.app())).create().get();
        lock.findViewById(R.id.forget_lock_pwd).performClick();
        Intent forgot = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), forgot.getComponent().getClassName());
        assertTrue(forgot.getBooleanExtra(LoginActivity.PARAM_IS_FORGET_LOCK_PWD, false));
        assertEquals(LoginActivity.PARAM_TYPE_LOGIN, forgot.getStringExtra(LoginActivity.PARAM_TYPE));
        // Opened directly with a phone and true, not from the intent captured above, so the fill
        // can be checked.
        LoginActivity withPhone = open(LoginActivity.createIntent(AppHost.app(), "13800138000", true, LoginActivity.PARAM_TYPE_LOGIN));
        // (the fill runs 50 ms after the login tab is shown; under Robolectric the first one comes before the
        // window is attached, so the tab is shown again on the visible screen)
        Thread.sleep(100); // let the first fill run before the tab changes, as a person's tap would
        AppHost.settle(0);
        // Register and back to login: the round trip ends on the login tab while the screen is up.
        withPhone.findViewById(R.id.register).performClick();
        AppHost.settle(0);
        withPhone.findViewById(R.id.log_in).performClick();
        AppHost.settle(0);
        EditText phone = (EditText) withPhone.findViewById(R.id.login_phone);
        // Polls until text arrives rather than asserting right after the tab change.
        waitFor(() -> phone.length() > 0);
        assertEquals("13800138000", phone.getText().toString());

        // forgot login password: the reset page hides the tabs, back returns to login
        withPhone.findViewById(R.id.forget_login_pwd).performClick();
        AppHost.settle(0);
        assertTrue(shown(withPhone) instanceof ForgetPwdFragment);
        // The tab container is GONE while the reset form is shown.
        assertEquals(View.GONE, withPhone.findViewById(R.id.log_in_sign_in_container).getVisibility());
        // Back pops the reset form instead of closing the screen, as the isFinishing check
        // confirms.
        withPhone.onBackPressed();
        AppHost.settle(0);
        assertTrue(shown(withPhone) instanceof LoginFragment);
        assertFalse(withPhone.isFinishing());
    }

    @Test
    public void registerTappedRightAfterTheLoginTabShowsTheRegisterForm() throws Exception {
        JZApp.getCurrentUser();
        LoginActivity login = open(LoginActivity.createIntent(AppHost.app(), null, false, LoginActivity.PARAM_TYPE_LOGIN));
        Thread.sleep(100); // the opening fill runs first
        AppHost.settle(0);
        // Both clicks come before any settle, so the login tab's delayed fill is still pending
        // when the register form goes in.
        login.findViewById(R.id.log_in).performClick();
        login.findViewById(R.id.register).performClick();
        AppHost.settle(0);
        Thread.sleep(100); // the login tab's fill comes due after the register form is in
        AppHost.settle(0);
        assertTrue(shown(login) instanceof RegisterFragment);
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginAndRegisterRefuseBadInputLocally() throws Exception {
        JZApp.getCurrentUser();
        LoginActivity login = open(LoginActivity.createIntent(AppHost.app(), null, false, LoginActivity.PARAM_TYPE_LOGIN));
        View ok = login.findViewById(R.id.login_ok);
        ((EditText) login.findViewById(R.id.login_phone)).setText("12345");
        ((EditText) login.findViewById(R.id.login_pwd)).setText("abc123");
        // A five-digit phone keeps the button disabled, yet performClick still runs the click
        // handler, which shows the phone toast.
        assertFalse(ok.isEnabled());
        ok.performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.login_phone)).setText("13800138000");
        assertTrue(ok.isEnabled());
        ((EditText) login.findViewById(R.id.login_pwd)).setText("");
        // Emptying the password disables the button again, and the click then reports the
        // password.
        assertFalse(ok.isEnabled());
        ok.performClick();
        assertEquals("请输入密码!", ShadowToast.getTextOfLatestToast());

        LoginActivity register = open(LoginActivity.createIntent(AppHost.app(), null, false, LoginActivity.PARAM_TYPE_REGISTER));
        ((EditText) register.findViewById(R.id.login_phone)).setText("13800138000");
        ((EditText) register.findViewById(R.id.login_yzm)).setText("12");
        ((EditText) register.findViewById(R.id.login_pwd)).setText("abc");
        // The two-digit code is refused before the three-character password is looked at.
        register.findViewById(R.id.ok).performClick();
        assertEquals("验证码不正确!", ShadowToast.getTextOfLatestToast());
        ((EditText) register.findViewById(R.id.login_yzm)).setText("1234");
        // With a four-digit code the check moves on and refuses the short password.
        register.findViewById(R.id.ok).performClick();
        assertEquals("密码过短!", ShadowToast.getTextOfLatestToast());
        // The register form is still in place after both refusals.
        assertNotNull(shown(register));
    }
}
