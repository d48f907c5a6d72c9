/*
 * Drives the app through its screens in Robolectric against a local sync server, which findServer
 * fetches once for the whole class. The tests cover registration, recording, manual sync, login on
 * a second install, token expiry and a re-pull of all data. Tests run in name order, and the first
 * two share static fields: a_ stores the registered user and charge ids that b_ expects the
 * login's sync to pull down. The helpers registerAndLogin, addRecord and sync act as the user
 * would, then wait on app state or bus events through AppHost.waitFor. sync turns an
 * AccountErrorEvent into an AssertionError, which the re-pull test catches to detect the sync that
 * runs while the server is stopped.
 */
package com.lormevio.accounting.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.R;
import com.lormevio.accounting.TestJZApplication;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.AccountErrorEvent;
import com.lormevio.accounting.event.RepullAllDataEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.AddRecordTest;
import com.lormevio.accounting.jz.ChangePwdActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoginActivity;
import com.lormevio.accounting.jz.MainActivity;
import com.lormevio.accounting.jz.SetupMoreActivity;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ServerConfig;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The app against the stand-in server of stubs/server ({@link TestJZApplication#standIn()}), which the app reaches
 * through its domain setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lormevio.accounting.server")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SyncServerTest {

    /**
     * Every registration here uses this password; b_ logs in with it after first trying a wrong
     * one.
     */
    private static final String PASSWORD = "abc123";
    /**
     * Shared by a_ and b_ so that the second install logs into the account the first one
     * registered.
     */
    private static final String SYNC_PHONE = "13800000001";
    /**
     * Static because JUnit creates a new instance per test method; a_ writes these and b_ reads
     * them, which works only because NAME_ASCENDING runs a_ first.
     */
    private static String syncedUserId;
    private static String syncedChargeId;
    /**
     * Besides serving sync, the server hands out the SMS codes sent, expires tokens and is stopped
     * and restarted by the re-pull test.
     */
    private static StandInServer server;

    @BeforeClass
    public static void findServer() throws Exception {
        server = TestJZApplication.standIn();
    }

    /** Install one: a user registers, records and syncs (install two, the next test, logs in on a new phone). */
    @Test
    public void a_recordOfARegisteredUserIsSyncedUp() throws Exception {
        // Proves the app's sync URL points at this server, so a successful sync really went
        // through it.
        assertTrue(ServerConfig.SYNC_DATA_URL.startsWith(server.getBaseUrl()));
        User user = registerAndLogin(SYNC_PHONE);
        syncedUserId = user.getUserId();
        syncedChargeId = addRecord("12.5");
        sync(user);
    }

    /** Install two: a new phone (new database and settings), the same user logs in, the sync pulls the record. */
    @Test
    public void b_recordReachesTheSecondInstallOfTheSameUser() throws Exception {
        assertNotNull("runs after a_recordOfARegisteredUserIsSyncedUp", syncedChargeId);
        User local = JZApp.getCurrentUser();
        // The new install starts as an unregistered local user whose id differs from the synced
        // account's.
        assertTrue(!local.isUserRegistered() && !local.getUserId().equals(syncedUserId));
        // The record is absent before login, so finding it later shows that the login's sync
        // pulled it.
        assertNull(loadCharge(syncedChargeId));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.createIntent(AppHost.app(), null, false, LoginActivity.PARAM_TYPE_LOGIN)).setup().get();
        typeInto(login, R.id.login_phone, SYNC_PHONE);
        typeInto(login, R.id.login_pwd, "wrong99");
        login.findViewById(R.id.login_ok).performClick();
        // The toast text is compared literally; seeing it shows the wrong password reached the
        // server and was rejected.
        waitFor("wrong password answered", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected login leaves the current user unchanged.
        assertEquals(local.getUserId(), JZApp.getCurrentUser().getUserId());
        typeInto(login, R.id.login_pwd, PASSWORD);
        login.findViewById(R.id.login_ok).performClick();
        // Login counts as done once the current user becomes the account that a_ registered.
        waitFor("login", () -> syncedUserId.equals(JZApp.getCurrentUser().getUserId()));
        // the sync the login starts pulls the record down
        waitFor("record pulled down", () -> loadCharge(syncedChargeId) != null);
        assertEquals(12.5, loadCharge(syncedChargeId).getMoney(), 0.001);
    }

    @Test
    public void expiredTokenSendsTheUserToLogin() throws Exception {
        registerAndLogin("13800000002");
        // A non-empty accessToken preference shows the login stored a token before the server
        // expires it.
        assertTrue(AppUtils.getPreference(AppHost.app(), "accessToken").length() > 0);
        // After this the server rejects this phone's token, so the password change below fails
        // authentication.
        server.expireTokens("13800000002");
        ChangePwdActivity change = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        typeInto(change, R.id.old_pwd, PASSWORD);
        typeInto(change, R.id.new_pwd, "xyz789");
        typeInto(change, R.id.ensure_new_pwd, "xyz789");
        change.findViewById(R.id.make_sure_change).performClick();
        // peekNextStartedActivity leaves the intent queued, so the assertion below can still take
        // it with getNextStartedActivity.
        waitFor("login screen", () -> {
            Intent next = shadowOf(AppHost.app()).peekNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertEquals(LoginActivity.PARAM_TYPE_LOGIN, shadowOf(AppHost.app()).getNextStartedActivity().getStringExtra(LoginActivity.PARAM_TYPE));
        // The expired token is cleared to an empty string rather than removed.
        assertEquals("", AppUtils.getPreference(AppHost.app(), "accessToken"));
    }

    @Test
    public void rePullOfAllDataKeepsTheUsersRecords() throws Exception {
        User user = registerAndLogin("13800000003");
        String chargeId = addRecord("8");
        // a sync that cannot reach the server leaves the record for the next one
        int port = Integer.parseInt(server.getBaseUrl().replaceAll(".*:", ""));
        server.stop();
        try {
            // sync throws AssertionError when the app reports AccountErrorEvent; if it returns
            // normally, the IllegalStateException is not caught and the test fails.
            sync(user);
            throw new IllegalStateException("synced without a server");
        } catch (AssertionError expected) {
            // sync failed
        } finally {
            // Restarted in finally so that the rest of this test and later tests find the server
            // again.
            server.start(port);
        }
        // With the server back, this sync uploads the record that the failed attempt left behind.
        sync(user);

        SetupMoreActivity setup = Robolectric.buildActivity(SetupMoreActivity.class).setup().get();
        final List<Integer> results = new ArrayList<>();
        // Subscribed before the click so that the re-pull's result event cannot be missed.
        Subscription subscription = JZApp.getEBus().ofType(RepullAllDataEvent.class)
                .subscribe(new Action1<RepullAllDataEvent>() {
                    @Override
                    public void call(RepullAllDataEvent event) {
                        results.add(event.code);
                    }
                });
        setup.findViewById(R.id.data_re_pull).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("re-pull", () -> !results.isEmpty());
        subscription.unsubscribe();
        // Expects code 1 here, whereas a re-pull without login reports 0 in BackgroundJobsTest;
        // the record still reading 8 shows the re-pull kept it.
        assertEquals(Integer.valueOf(1), results.get(0));
        assertEquals(8, loadCharge(chargeId).getMoney(), 0.001);
    }

    // ------------------------------------------------------------------ the user's steps

    /** A first start, then the register tab of LoginActivity: code by SMS (the server's log), code, password. */
    private static User registerAndLogin(String phone) throws Exception {
        // Kept so the test can check that registration turns the existing local user into the
        // account instead of creating a new user.
        final String localUserId = JZApp.getCurrentUser().getUserId();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.createIntent(AppHost.app(), null, false, LoginActivity.PARAM_TYPE_REGISTER)).setup().get();
        typeInto(login, R.id.login_phone, phone);
        login.findViewById(R.id.get_yzm).performClick();
        // The code is read back from the server's record of sent SMS codes, not from a phone.
        waitFor("SMS code", () -> server.sentCode(phone) != null);
        typeInto(login, R.id.login_yzm, server.sentCode(phone));
        typeInto(login, R.id.login_pwd, PASSWORD);
        login.findViewById(R.id.ok).performClick();
        // Registration is complete only when the activity is finishing and the current user is
        // registered.
        waitFor("registered and logged in", () -> login.isFinishing() && JZApp.getCurrentUser().isUserRegistered());
        User user = JZApp.getCurrentUser();
        // the local user became the account
        assertEquals(localUserId, user.getUserId());
        assertEquals(phone, user.getMobileNo());
        return user;
    }

    /** Records an amount on the keypad of AddRecordActivity, opened from the home screen. */
    static String addRecord(String amount) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets start-up work run; the loop then drains the started-activity queue, where each
        // getNextStartedActivity call removes one intent, so only the click below adds to it.
        AppHost.settle(500);
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // activities the login and the home screen started before
        }
        main.findViewById(R.id.take_account).performClick();
        AddRecordActivity add = AddRecordTest.open(AddRecordActivity.class);
        AddRecordTest.pickFirstCategory(add);
        AddRecordTest.type(add, amount + "K");
        // The save is detected by the activity finishing; the saved charge is then read back from
        // the activity.
        waitFor("record saved", add::isFinishing);
        return AddRecordTest.savedCharge(add).getChargeId();
    }

    /** The sync the user starts by hand; waits for its result. */
    static void sync(User user) throws Exception {
        // Only UserChangedEvent and AccountErrorEvent are collected, and the first one collected
        // is taken as the sync's outcome.
        final List<Object> results = new ArrayList<>();
        Subscription subscription = JZApp.getEBus().observable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {
                if (event instanceof UserChangedEvent || event instanceof AccountErrorEvent) {
                    results.add(event);
                }
            }
        });
        // Pending work runs first, and the clear drops any events it raised, so only events from
        // this sync count.
        AppHost.settle(0);
        results.clear();
        SyncService.startSync(AppHost.app(), true, user.getUserId());
        waitFor("sync", () -> !results.isEmpty());
        subscription.unsubscribe();
        // Only the first event decides the outcome; any later ones are ignored.
        if (results.get(0) instanceof AccountErrorEvent) {
            throw new AssertionError("sync failed: " + ((AccountErrorEvent) results.get(0)).message);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The record in the local database, or null (loadCharge ends with an error for a missing one). */
    private static UserCharge loadCharge(String chargeId) {
        // onErrorReturn maps the error raised for a missing id to null, and toBlocking().first()
        // waits on this thread for the single result.
        return DataManager.getInstance().getUserChargeService().loadCharge(AppHost.app(), chargeId)
                .onErrorReturn(e -> null).toBlocking().first();
    }

    private static void typeInto(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Every wait in this class gives up after 10000 ms, with what naming the condition in the
        // failure.
        AppHost.waitFor(what, 10000, condition);
    }
}
