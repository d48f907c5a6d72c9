/*
 * Runs the app's background jobs in Robolectric on the local database: periodic records and
 * transfers, budget renewal, reminders and their alarms, SyncService's local actions, image
 * conversion, database copies, merging no-login data, the system sync and the migration of old
 * reminders. Each test builds its data through DataManager services, whose results
 * DataJobsTest.get unwraps. It then calls the job directly or starts it through its service, and
 * calls AppHost.settle so queued work finishes before the assertions. setUp reads the current
 * user, whose fund accounts have ids made of the user id plus a suffix such as "-1". Event-bus
 * subscriptions collect events into lists for the checks.
 */
package com.lormevio.accounting.sync;

import static com.lormevio.accounting.sync2.DataJobsTest.daysFromToday;
import static com.lormevio.accounting.sync2.DataJobsTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.data.LoginResultData;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.CleanAllDataEvent;
import com.lormevio.accounting.event.MergeResultEvent;
import com.lormevio.accounting.event.RepullAllDataEvent;
import com.lormevio.accounting.event.CurrentUserChangedEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DbBackupHelper;
import com.lormevio.accounting.util.ImageFileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** The background jobs of jobs.md section 3 that run without the server. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * The app, its current user and the DataManager singleton, set in setUp before each test.
     */
    private Context context;
    private User user;
    private DataManager dm;

    @Before
    public void setUp() {
        context = AppHost.app();
        user = JZApp.getCurrentUser();
        dm = DataManager.getInstance();
    }

    /**
     * Looks up one of the user's fund accounts by composed id; user id "u" with suffix "-1" gives
     * "u-1".
     */
    private FundAccount fund(String suffix) {
        return get(dm.getFundAccountService().getFundAccountById(context, user, user.getUserId() + suffix));
    }

    /**
     * Queries the DAO for whoever is current when called, not the user field, so it follows user
     * switches; rows with operatortype 2 are left out.
     */
    private List<UserCharge> charges() throws Exception {
        return DBHelper.getInstance(context).getUserChargeDao().queryBuilder().where()
                .eq("cuserid", JZApp.getCurrentUser().getUserId()).and().ne("operatortype", 2).query();
    }

    @Test
    public void periodicRecordDueYesterdayAddsItsChargeOnce() throws Exception {
        // Bills of type 1 in the user's books; the first one supplies the bill type of the
        // periodic charge.
        List<UserBill> bills = get(dm.getBillService().listBillsByType(context, user, 1, user.getBooksType()));
        AutoConfig config = new AutoConfig();
        config.setConfigId(UUID.randomUUID().toString());
        config.setState(1);
        UserCharge charge = new UserCharge();
        charge.setMoney(50).setBillType(bills.get(0).getBillType()).setFundAccount(fund("-1"));
        charge.setBooksType(user.getBooksType());
        config.setUserCharge(charge);
        config.setUser(user);
        config.setType(4); // monthly, on yesterday's day of the month
        // Dated yesterday, so the job has one due day to fill in.
        config.setDate(daysFromToday(-1));
        assertTrue(get(dm.getAutoConfigService().addAutoConfig(context, config)) > 0);

        // Run twice to show the job is idempotent: the second run must not add another charge for
        // the same day.
        new AutoConfigSync().sync(context, user);
        new AutoConfigSync().sync(context, user);

        List<UserCharge> made = charges();
        assertEquals(1, made.size());
        // The generated charge points back to its config through its type id.
        assertEquals(config.getConfigId(), made.get(0).getTypeId());
        assertEquals(50, made.get(0).getMoney(), 0.001);
        assertEquals(daysFromToday(-1), made.get(0).getDate());
    }

    @Test
    public void budgetCheckerRenewsAMonthlyBudget() {
        Budget budget = new Budget();
        budget.setBudgetId(UUID.randomUUID().toString());
        budget.setUser(user);
        budget.setBooksType(user.getBooksType());
        budget.setType(1);
        budget.setBillType("all");
        budget.setBudgetMoney(1000);
        budget.setIsLastDay(1);
        // The first day of last month at midnight, so that budget does not cover today, as the
        // assertion below checks.
        Calendar lastMonth = AppUtils.clearTime(Calendar.getInstance());
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.MONTH, -1);
        assertTrue(get(dm.getBudgetService().addFixedDateBudget(context, budget, lastMonth.getTime(), false)) > 0);
        assertEquals(0, get(dm.getBudgetService().getBudgetsOnDate(context, user, user.getBooksType(), new Date())).size());

        BudgetChecker.renewBudgets(context, user);

        List<Budget> now = get(dm.getBudgetService().getBudgetsOnDate(context, user, user.getBooksType(), new Date()));
        assertEquals(1, now.size());
        // The renewed budget starts on the first of this month at 00:00 and keeps the amount of
        // 1000.
        Calendar first = AppUtils.clearTime(Calendar.getInstance());
        first.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(first.getTime(), now.get(0).getStartDate());
        assertEquals(1000, now.get(0).getBudgetMoney(), 0.001);

        // last month's budget edited afterwards is not renewed into this month a second time
        get(dm.getBudgetService().updateBudget(context, budget));
        BudgetChecker.renewBudgets(context, user);
        assertEquals(1, get(dm.getBudgetService().getBudgetsOnDate(context, user, user.getBooksType(), new Date())).size());
    }

    @Test
    public void reminderGetsItsAlarmAndShowsItsNotification() {
        Remind remind = new Remind(UUID.randomUUID().toString());
        remind.setName("记账啦");
        remind.setCycle(0);
        remind.setType(1);
        remind.setState(1);
        // One hour ahead, so the scheduled alarm lies in the future.
        remind.setStartDate(new Date(System.currentTimeMillis() + 3600 * 1000L));
        remind.setUser(user);
        assertTrue(get(dm.getRemindService().saveRemind(context, remind)) > 0);

        AccountRemindService.startCheckRemind(context);
        AppHost.settle(0);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        // The alarm's PendingIntent carries the reminder id as the fragment of its data URI; this
        // is how the receiver finds the reminder that fired.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(remind.getRemindId(), fired.getData().getFragment());

        // Delivers the saved intent by hand, as the alarm would when it fires.
        new RemindAlarmReceiver().onReceive(context, fired);
        AppHost.settle(0);

        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("记账啦", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Showing the notification also records the reminder's last remind date.
        assertNotNull(get(dm.getRemindService().getRemindById(context, remind.getRemindId())).getLastRemindDate());
    }

    @Test
    public void syncServiceLocalActions() throws Exception {
        List<Object> events = new ArrayList<>();
        // Subscribes to every bus event for the rest of the test; later checks pick events out by
        // type.
        JZApp.getEBus().ofType(Object.class).subscribe(events::add);
        String oldId = user.getUserId();
        // Stored so that logout has a userId preference to clear.
        AppUtils.putPreference(context, "userId", oldId);

        // logout of a no-login user: credentials cleared, user switch announced
        SyncService.startLogout(context);
        AppHost.settle(0);
        assertNull(AppUtils.getPreference(context, "userId"));
        assertTrue(events.stream().anyMatch(e -> e instanceof CurrentUserChangedEvent));

        // re-pull needs a login
        SyncService.startRepullAllData(context, oldId);
        AppHost.settle(0);
        // findFirst().get() throws if no such event was posted; code 0 is the answer for a user
        // without login.
        assertEquals(0, events.stream().filter(e -> e instanceof RepullAllDataEvent).map(e -> ((RepullAllDataEvent) e).code).findFirst().get().intValue());

        // clean all data: the local user starts again from the defaults under a new id
        com.lormevio.accounting.sync2.DataJobsTest.saveCharge(context, user, fund("-1"), 0, 10, new Date(), "x");
        SyncService.startCleanAllData(context, oldId);
        AppHost.settle(0);
        // Clean reports code 1, and the current user is replaced by a new one whose id is also
        // stored in preferences.
        assertEquals(1, events.stream().filter(e -> e instanceof CleanAllDataEvent).map(e -> ((CleanAllDataEvent) e).code).findFirst().get().intValue());
        User fresh = JZApp.getCurrentUser();
        assertNotEquals(oldId, fresh.getUserId());
        assertEquals(fresh.getUserId(), AppUtils.getPreference(context, "userId"));
        // charges() now queries the fresh user; the query by the old id shows the old rows are
        // gone, not merely filtered out.
        assertEquals(0, charges().size());
        assertEquals(0, DBHelper.getInstance(context).getUserChargeDao().queryForEq("cuserid", oldId).size());
        // The fresh user is rebuilt from defaults: the default books name and five fund accounts.
        assertEquals("日常账本", fresh.getBooksType().getName());
        assertEquals(5, get(dm.getFundAccountService().getUserFundAccounts(context, fresh)).size());
    }

    @Test
    public void checkUserCreatesTheLocalUserOnFirstStart() throws Exception {
        // Clears the static cached current user by reflection, which mimics a first start; the
        // user row stays in the database.
        java.lang.reflect.Field field = JZApp.class.getDeclaredField("sCurrentUser");
        field.setAccessible(true);
        field.set(null, null);
        String id = user.getUserId();

        SyncService.startCheckUser(context);
        AppHost.settle(0);

        // Check user restores the stored user instead of making another: same id, and one user in
        // total.
        assertEquals(id, JZApp.getCurrentUserNoGenerate().getUserId());
        assertEquals(1, get(dm.getUserService().getAllUsers(context)).size());
    }

    @Test
    public void periodicTransferAddsTheMissedPairs() throws Exception {
        // A daily transfer of 100 from fund "-2" to fund "-1", starting yesterday.
        addDailyTransfer(user, fund("-2"), fund("-1"), daysFromToday(-1));

        AutoTransferHelper.addTransferRecords(context, user);
        AutoTransferHelper.addTransferRecords(context, user);

        // one out/in pair for yesterday and one for today, however often the job runs
        assertEquals(4, charges().size());
        // The cycle id kept in the charge's type id finds the transfer entries of that cycle.
        UserCharge first = charges().stream().filter(c -> c.getDate().equals(daysFromToday(-1))).findFirst().get();
        assertEquals(2, get(dm.getTransferCycleService().getTransferChargesByCycleId(context, first.getTypeId())).size());
        // Two days of 100 give +200 on the receiving fund and -200 on the paying one.
        assertEquals(200, get(dm.getUserChargeService().sumFundBalance(context, fund("-1"))), 0.001);
        assertEquals(-200, get(dm.getUserChargeService().sumFundBalance(context, fund("-2"))), 0.001);
    }

    @Test
    public void periodicTransferOfAnotherUserAddsAllItsMissedPairs() throws Exception {
        // A minimal login result for registered user "reg-1"; updateOldUserMsg stores that user
        // together with the fund accounts fetched below.
        LoginResultData.LoginResult result = new Gson().fromJson(
                "{\"user\":{\"cuserid\":\"reg-1\",\"cmobileno\":\"13800000000\"}}", LoginResultData.LoginResult.class);
        assertTrue(get(dm.getVersionService().updateOldUserMsg(context, result.getUser(), result)));
        User other = get(dm.getUserService().getUserById(context, "reg-1"));
        TransferCycle cycle = addDailyTransfer(other, get(dm.getFundAccountService().getFundAccountById(context, other, "reg-1-2")),
                get(dm.getFundAccountService().getFundAccountById(context, other, "reg-1-1")), daysFromToday(-2));

        AutoTransferHelper.addTransferRecords(context, other);

        // Starting two days back gives three days of out/in pairs: 3 × 2 = 6 charges, and 3 × 100
        // = 300 received.
        assertEquals(6, DBHelper.getInstance(context).getUserChargeDao().queryForEq("cuserid", "reg-1").size());
        assertEquals(300, get(dm.getUserChargeService().sumFundBalance(context, cycle.getInAccount())), 0.001);
    }

    /** A daily transfer of 100 from out to in, starting on start. */
    private TransferCycle addDailyTransfer(User owner, FundAccount out, FundAccount in, Date start) throws Exception {
        TransferCycle cycle = new TransferCycle();
        cycle.setCycleId(UUID.randomUUID().toString());
        cycle.setUser(owner);
        cycle.setState(1);
        cycle.setOutAccount(out);
        cycle.setInAccount(in);
        cycle.setMoney(100);
        cycle.setMemo("");
        cycle.setCycleType(0); // daily
        cycle.setStartDate(start);
        assertTrue(get(dm.getTransferCycleService().addTransferCycle(context, cycle)) > 0);
        return cycle;
    }

    @Test
    public void imageConvertKeepsRecordImagesAsWebpAndDropsOldUnused() throws Exception {
        // a record whose photo was taken (AddRecordActivity names it <base>.webp)
        UserCharge charge = com.lormevio.accounting.sync2.DataJobsTest.saveCharge(context, user, fund("-1"), 0, 5, new Date(), null);
        charge.setImgUrl("pic1.webp");
        charge.setImgThumbUrl("pic1-thumb.webp");
        assertTrue(get(dm.getUserChargeService().addOrModifyChargeRecord(context, charge, true)) > 0);
        File dir = ImageFileUtils.getImageDir(context);
        // The image directory may not exist yet.
        dir.mkdirs();
        File jpg = new File(dir, "pic1.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            // A real 8×8 JPEG, so the converter has decodable data to turn into pic1.webp.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File unused = new File(dir, "gone.jpg");
        // An empty image that no record names, backdated two days so that it counts as old.
        new FileOutputStream(unused).close();
        unused.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);

        ImageSyncService.startConvertImage(context);
        AppHost.settle(0);

        // The named webp now exists and is non-empty, while the JPEG source and the old unused
        // file are both deleted.
        assertTrue(new File(dir, "pic1.webp").length() > 0);
        assertFalse(jpg.exists());
        assertFalse(unused.exists());
    }

    @Test
    public void databaseCopies() {
        // The backup copies jz.db to yyjz.db in the external cache; equal lengths are taken as a
        // full copy.
        File db = context.getDatabasePath("jz.db");
        DbBackupHelper.backupDatabase(context);
        assertEquals(db.length(), new File(context.getExternalCacheDir(), "yyjz.db").length());

        // This backup writes bak.db into the databases folder beside the files directory and
        // starts SignatureService.
        SignatureService.backupDatabase();
        File bak = new File(new File(context.getFilesDir().getParent(), "databases"), "bak.db");
        assertEquals(db.length(), bak.length());
        Intent upload = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(SignatureService.class.getName(), upload.getComponent().getClassName());
    }

    @Test
    public void noLoginDataMovesToTheLoggedInUser() throws Exception {
        // A charge made by the no-login user before login, marked by its memo.
        UserCharge charge = com.lormevio.accounting.sync2.DataJobsTest.saveCharge(context, user, fund("-1"), 0, 66, new Date(), "登录前");
        // a login as LoginFragment stores it
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss.SSS").create();
        LoginResultData.LoginResult result = gson.fromJson(
                "{\"appId\":\"a\",\"accessToken\":\"t\",\"user\":{\"cuserid\":\"reg-1\",\"cmobileno\":\"13800000000\"}}",
                LoginResultData.LoginResult.class);
        assertTrue(get(dm.getVersionService().updateOldUserMsg(context, result.getUser(), result)));
        User registered = get(dm.getUserService().getUserById(context, "reg-1"));
        // Made current before the merge, so charges() below reads the registered user's rows.
        JZApp.setCurrentUser(registered);
        List<Object> events = new ArrayList<>();
        // The merge must post exactly one MergeResultEvent.
        JZApp.getEBus().ofType(MergeResultEvent.class).subscribe(events::add);

        assertTrue(new UserAccountMergeHelper(context).mergeNoLoginUserData(registered));

        assertEquals(1, events.size());
        List<UserCharge> moved = charges();
        assertEquals(1, moved.size());
        assertEquals(66, moved.get(0).getMoney(), 0.001);
        assertEquals("登录前", moved.get(0).getMemo());
        // copied under a new id, its member share following it
        assertNotEquals(charge.getChargeId(), moved.get(0).getChargeId());
        // Since 0 fetches all member charges of the registered user.
        List<com.lormevio.accounting.db.MemberCharge> shares = get(dm.getMemberChargeService().getMemberChargesSince(context, registered, 0));
        assertEquals(1, shares.size());
        assertEquals(moved.get(0).getChargeId(), shares.get(0).getUserCharge().getChargeId());
    }
    @Test
    public void systemSyncRunsThePeriodicJobsForTheAccountsUser() throws Exception {
        // getAccount yields an account that the AccountManager lists under its type.
        android.accounts.Account account = AuthenticatorService.getAccount(context, user);
        assertTrue(java.util.Arrays.asList(android.accounts.AccountManager.get(context).getAccountsByType(account.type)).contains(account));
        List<UserBill> bills = get(dm.getBillService().listBillsByType(context, user, 1, user.getBooksType()));
        AutoConfig config = new AutoConfig();
        config.setConfigId(UUID.randomUUID().toString());
        config.setState(1);
        UserCharge charge = new UserCharge();
        charge.setMoney(8).setBillType(bills.get(0).getBillType()).setFundAccount(fund("-1"));
        charge.setBooksType(user.getBooksType());
        config.setUserCharge(charge);
        config.setUser(user);
        // Type 0 dated today, so the sync's periodic jobs add exactly one charge.
        config.setType(0);
        config.setDate(new Date());
        get(dm.getAutoConfigService().addAutoConfig(context, config));
        List<Object> errors = new ArrayList<>();
        JZApp.getEBus().ofType(com.lormevio.accounting.event.AccountErrorEvent.class).subscribe(errors::add);

        // The sync adapter is called directly, with the app's provider authority and an empty
        // bundle.
        new AccountSyncAdapter(context, true).onPerformSync(account, android.os.Bundle.EMPTY,
                context.getString(com.lormevio.accounting.R.string.provider_authority), null, new android.content.SyncResult());
        AppHost.settle(0);

        assertEquals(1, charges().size());
        // the cloud part needs a login: a no-login user gets the error event instead
        assertEquals(1, errors.size());
    }

    @Test
    public void oldRemindersMoveToTheNewTable() throws Exception {
        // Calendar permissions are granted before the migration runs.
        shadowOf(AppHost.app()).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
        DBHelper helper = DBHelper.getInstance(context);
        // Three old rows at 20:30, switched on, with day cycles 31, 96 and 0.
        int[] dayCycles = {31, 96, 0};
        for (int dayCycle : dayCycles) {
            helper.getOldRemindDao().executeRaw("insert into bk_account_remind (id, ctime, idaycycle, iswitchstatus, cuserid) values (?, ?, ?, ?, ?)",
                    UUID.randomUUID().toString(), "20:30", String.valueOf(dayCycle), "1", user.getUserId());
        }
        int before = get(dm.getRemindService().getReminds(context, user)).size();

        AccountRemindService.startUpdateOldAlarm(context);
        AppHost.settle(0);

        List<Remind> reminds = get(dm.getRemindService().getReminds(context, user));
        // Each old row becomes one new reminder on top of those already present.
        assertEquals(before + 3, reminds.size());
        java.util.Set<Integer> cycles = new java.util.HashSet<>();
        for (Remind remind : reminds) {
            // Only reminders with this name come from the migration; each keeps the old time as
            // 20:30.
            if ("记账提醒".equals(remind.getName())) {
                cycles.add(remind.getCycle());
                Calendar at = Calendar.getInstance();
                at.setTime(remind.getStartDate());
                assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
                assertEquals(30, at.get(Calendar.MINUTE));
            }
        }
        // The three day cycles must map to new cycles 1, 2 and 7; as a set, which row gives which
        // is not checked.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(1, 2, 7)), cycles);
    }
}
