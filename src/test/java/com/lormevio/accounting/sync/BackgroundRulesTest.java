/*
 * Checks the scheduled work that runs without a screen. It covers the days a recurring record
 * fires on and how it stops at its end date, when the next reminder falls due, how missed weekly
 * budgets are renewed, how a periodic transfer stops, and when a no-login user's data may be
 * merged. Each test builds rows through DataManager's services, runs one job class from this
 * package directly, and reads the outcome back through the services, the DAOs or Robolectric's
 * alarm shadow. Row counts and balances are asserted from zero, so every test relies on a database
 * that holds only the default rows.
 */
package com.lormevio.accounting.sync;

import static com.lormevio.accounting.sync2.DataJobsTest.daysFromToday;
import static com.lormevio.accounting.sync2.DataJobsTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** The rules of the background jobs: periods, end dates, reminder cycles, renewals. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRulesTest {

    /**
     * Set in setUp before each test; user is whoever JZApp reports as current, and every helper
     * below reads and writes that user's rows.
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
     * Builds a local Date from calendar-style arguments; Calendar months are zero-based, so month
     * 3 becomes index 2. The reminder checks compare these Dates with assertEquals, so the result
     * must depend only on the arguments.
     */
    private static Date at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = AppUtils.clearTime(Calendar.getInstance());
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTime();
    }

    /** End dates come in with synced rows only (no screen sets them). */
    private static void setEndDate(Object row, Date end) throws Exception {
        // Writes the private endDate field by reflection; getDeclaredField looks only at the row's
        // own class, so a row type that inherits the field or lacks it makes this throw
        // NoSuchFieldException and fails the test.
        java.lang.reflect.Field field = row.getClass().getDeclaredField("endDate");
        field.setAccessible(true);
        field.set(row, end);
    }

    /**
     * The user's fund accounts have ids made of the user id plus a suffix; "-1" receives the auto
     * records' charges and the transfers, and "-2" is the transfer source.
     */
    private FundAccount fund(String suffix) {
        return get(dm.getFundAccountService().getFundAccountById(context, user, user.getUserId() + suffix));
    }

    /**
     * Counts the current user's charge rows, leaving out those whose operatortype is 2, so the
     * totals below count only what the jobs wrote.
     */
    private List<UserCharge> charges() throws Exception {
        return DBHelper.getInstance(context).getUserChargeDao().queryBuilder().where()
                .eq("cuserid", user.getUserId()).and().ne("operatortype", 2).query();
    }

    /**
     * Builds an auto-record rule of the given type, start and state without saving it; callers
     * save it with addAutoConfig. Its charge is 9 on the first bill listed for type 1, from fund
     * "-1", and that 9 is what makes each of two members' shares 4.5 below.
     */
    private AutoConfig config(int type, Date start, int state) {
        List<UserBill> bills = get(dm.getBillService().listBillsByType(context, user, 1, user.getBooksType()));
        AutoConfig config = new AutoConfig();
        config.setConfigId(UUID.randomUUID().toString());
        config.setState(state);
        UserCharge charge = new UserCharge();
        charge.setMoney(9).setBillType(bills.get(0).getBillType()).setFundAccount(fund("-1"));
        charge.setBooksType(user.getBooksType());
        config.setUserCharge(charge);
        config.setUser(user);
        config.setType(type);
        config.setDate(start);
        return config;
    }

    /**
     * Checks the day predicate on its own, then full AutoConfigSync runs: a daily rule whose end
     * has passed writes one charge per owed day and is then stored with state 0, and repeated runs
     * add nothing.
     */
    @Test
    public void periodicRecordDaysAndClosing() throws Exception {
        // weekdays / weekends / month end / yearly, on fixed dates (2025-03-07 is a Friday)
        AutoConfig rule = config(1, at(2025, 3, 1, 0, 0), 1);
        // Type 1 is true on Friday 7 March and false on Saturday 8. Type 2 is true on Sunday 9.
        // Type 5 is true on 29 February 2024, the last day of a leap February, and false on 30
        // March, which is not the month's last day.
        assertTrue(AutoConfigSync.shouldGenerateOn(rule, at(2025, 3, 7, 0, 0)));
        assertFalse(AutoConfigSync.shouldGenerateOn(rule, at(2025, 3, 8, 0, 0)));
        rule.setType(2);
        assertTrue(AutoConfigSync.shouldGenerateOn(rule, at(2025, 3, 9, 0, 0)));
        rule.setType(5);
        assertTrue(AutoConfigSync.shouldGenerateOn(rule, at(2024, 2, 29, 0, 0)));
        assertFalse(AutoConfigSync.shouldGenerateOn(rule, at(2025, 3, 30, 0, 0)));
        rule.setType(6);
        // Type 6 matches 1 March 2026, the anniversary of the 1 March 2025 start, and not 1 April.
        assertTrue(AutoConfigSync.shouldGenerateOn(rule, at(2026, 3, 1, 0, 0)));
        assertFalse(AutoConfigSync.shouldGenerateOn(rule, at(2026, 4, 1, 0, 0)));

        // a daily record that ended the day before yesterday: charges up to its end, then it is closed
        AutoConfig ended = config(0, daysFromToday(-4), 1);
        // Two member ids, the list ending in a comma; each charge of 9 is then split into two
        // shares.
        ended.setMemberIds(user.getUserId() + "-0," + user.getUserId() + "-1,");
        // Start four days back and end two days back: the daily rule owes days -4, -3 and -2,
        // three charges in all.
        setEndDate(ended, daysFromToday(-2));
        get(dm.getAutoConfigService().addAutoConfig(context, ended));
        // a switched-off record makes nothing
        get(dm.getAutoConfigService().addAutoConfig(context, config(0, daysFromToday(-3), 0)));

        // Runs the generator once over all saved rules of the user.
        new AutoConfigSync().sync(context, user);

        // All three charges come from the ended rule; the rule saved with state 0 adds none.
        assertEquals(3, charges().size());
        // Read back from the DAO, so the stored state is checked.
        assertEquals(0, DBHelper.getInstance(context).getAutoConfigDao().queryForId(ended.getConfigId()).getState());
        // each charge is split over the record's members
        List<com.lormevio.accounting.db.MemberCharge> shares = get(dm.getMemberChargeService().getMemberChargesSince(context, user, 0));
        // Three charges times two members gives 6 shares, each 9 / 2 = 4.5.
        assertEquals(6, shares.size());
        assertEquals(4.5, shares.get(0).getMoney(), 0.001);
        // A second run must not write the owed days again, so the count stays at 3.
        new AutoConfigSync().sync(context, user);
        assertEquals(3, charges().size());

        // an ended record is closed even when another record owes nothing yet
        AutoConfig once = config(0, daysFromToday(-2), 1);
        // Start and end on the same day, two days back: exactly one more charge, making 4, while
        // the rule starting tomorrow writes nothing yet.
        setEndDate(once, daysFromToday(-2));
        get(dm.getAutoConfigService().addAutoConfig(context, once));
        get(dm.getAutoConfigService().addAutoConfig(context, config(0, daysFromToday(1), 1)));
        new AutoConfigSync().sync(context, user);
        assertEquals(4, charges().size());
        assertEquals(0, DBHelper.getInstance(context).getAutoConfigDao().queryForId(once.getConfigId()).getState());
    }

    /**
     * The reminder starts on 5 March 2024 at 09:00. That fixes the time of day for every cycle,
     * the day of month for cycle 4 and the day and month for cycle 6. Each check asks for the
     * first reminder time after the given moment.
     */
    @Test
    public void reminderCyclesGiveTheNextTimeAfterNow() {
        Remind remind = new Remind(UUID.randomUUID().toString());
        remind.setState(1);
        remind.setStartDate(at(2024, 3, 5, 9, 0));
        Date now = at(2025, 3, 10, 12, 0); // a Monday
        remind.setCycle(0);
        // Cycle 0: on Monday at noon the 09:00 slot is past, so the next one is Tuesday 11 March.
        assertEquals(at(2025, 3, 11, 9, 0), AccountRemindService.nextRemindTime(remind, now));
        remind.setCycle(1);
        // Cycle 1: from Friday 14 March at noon the weekend is skipped, and the next one is Monday
        // 17.
        assertEquals(at(2025, 3, 17, 9, 0), AccountRemindService.nextRemindTime(remind, at(2025, 3, 14, 12, 0)));
        remind.setCycle(2);
        // Cycle 2: from Monday 10 the next one is Saturday 15.
        assertEquals(at(2025, 3, 15, 9, 0), AccountRemindService.nextRemindTime(remind, now));
        remind.setCycle(4);
        // Cycle 4 keeps the start's day 5: 5 March is already past on the 10th, so it is 5 April.
        assertEquals(at(2025, 4, 5, 9, 0), AccountRemindService.nextRemindTime(remind, now));
        remind.setCycle(5);
        // Cycle 5 takes the month's last day: 31 March; from 30 April at noon that day's 09:00 is
        // gone, so the next one is 31 May.
        assertEquals(at(2025, 3, 31, 9, 0), AccountRemindService.nextRemindTime(remind, now));
        assertEquals(at(2025, 5, 31, 9, 0), AccountRemindService.nextRemindTime(remind, at(2025, 4, 30, 12, 0)));
        remind.setCycle(6);
        // Cycle 6 keeps 5 March: the 2025 date is past on 10 March, so 2026 follows, while from 20
        // February the 2025 date still lies ahead.
        assertEquals(at(2026, 3, 5, 9, 0), AccountRemindService.nextRemindTime(remind, now));
        assertEquals(at(2025, 3, 5, 9, 0), AccountRemindService.nextRemindTime(remind, at(2025, 2, 20, 12, 0)));
        // before its start a reminder waits for the start
        assertEquals(at(2024, 3, 5, 9, 0), AccountRemindService.nextRemindTime(remind, at(2024, 1, 1, 12, 0)));
        // With state 0 there is no next time at all, not even the start.
        remind.setState(0);
        assertNull(AccountRemindService.nextRemindTime(remind, now));
    }

    @Test
    public void switchedOffReminderGetsNoAlarm() {
        // Saves a switched-off daily reminder that starts one hour ahead, then lets the remind
        // service schedule alarms; with this reminder and the user's default one both off, the
        // AlarmManager shadow must hold no pending alarm.
        Remind remind = new Remind(UUID.randomUUID().toString());
        remind.setName("关");
        remind.setCycle(0);
        remind.setType(1);
        remind.setState(0);
        remind.setStartDate(new Date(System.currentTimeMillis() + 3600 * 1000L));
        remind.setUser(user);
        get(dm.getRemindService().saveRemind(context, remind));

        AccountRemindService.startCheckRemind(context);
        AppHost.settle(0);

        // the default reminder of a new user is off as well
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    /**
     * A weekly budget (type 0) of 300 starting 21 days ago has three whole weeks behind it.
     * renewBudgets must fill the weeks after it, so that days -21, -14, -7 and 0 each lie in
     * exactly one budget starting on that very day.
     */
    @Test
    public void budgetRenewalFillsEachMissedWeek() {
        Budget budget = new Budget();
        budget.setBudgetId(UUID.randomUUID().toString());
        budget.setUser(user);
        budget.setBooksType(user.getBooksType());
        budget.setType(0);
        budget.setBillType("all");
        budget.setBudgetMoney(300);
        budget.setIsLastDay(0);
        get(dm.getBudgetService().addFixedDateBudget(context, budget, daysFromToday(-21), false));

        BudgetChecker.renewBudgets(context, user);

        // week runs from 0 to 3, so the start days checked are -21, -14, -7 and 0.
        for (int week = 0; week < 4; week++) {
            List<Budget> on = get(dm.getBudgetService().getBudgetsOnDate(context, user, user.getBooksType(), daysFromToday(-21 + 7 * week)));
            assertEquals("week " + week, 1, on.size());
            assertEquals(daysFromToday(-21 + 7 * week), on.get(0).getStartDate());
        }
    }

    /**
     * A type 0 transfer cycle from four days back to two days back owes three transfers of 10 from
     * "-2" to "-1". The test expects two charge rows per transfer, 3 × 2 = 6, and 3 × 10 = 30 on
     * the receiving account.
     */
    @Test
    public void periodicTransferStopsAtItsEndDate() throws Exception {
        TransferCycle cycle = new TransferCycle();
        cycle.setCycleId(UUID.randomUUID().toString());
        cycle.setUser(user);
        cycle.setState(1);
        cycle.setOutAccount(fund("-2"));
        cycle.setInAccount(fund("-1"));
        cycle.setMoney(10);
        cycle.setMemo("");
        cycle.setCycleType(0);
        cycle.setStartDate(daysFromToday(-4));
        setEndDate(cycle, daysFromToday(-2));
        get(dm.getTransferCycleService().addTransferCycle(context, cycle));

        // Writes every transfer the cycle owes for this user up to now.
        AutoTransferHelper.addTransferRecords(context, user);

        assertEquals(6, charges().size());
        assertEquals(30, get(dm.getUserChargeService().sumFundBalance(context, fund("-1"))), 0.001);
    }
    /**
     * mergeNoLoginUserData must refuse two users: the current no-login user itself and a
     * registered user who is not the current one.
     */
    @Test
    public void mergeGoesOnlyToTheLoggedInCurrentUser() throws Exception {
        UserAccountMergeHelper helper = new UserAccountMergeHelper(context);
        // the no-login user itself
        assertFalse(helper.mergeNoLoginUserData(user));
        // a registered user that is not the current one
        com.google.gson.Gson gson = new com.google.gson.Gson();
        // Gson builds a login result holding only a user id and a name; updateOldUserMsg stores
        // that user, so getUserById can read it back as registered.
        com.lormevio.accounting.data.LoginResultData.LoginResult result = gson.fromJson(
                "{\"user\":{\"cuserid\":\"reg-2\",\"cusername\":\"a@b.c\"}}",
                com.lormevio.accounting.data.LoginResultData.LoginResult.class);
        get(dm.getVersionService().updateOldUserMsg(context, result.getUser(), result));
        User registered = get(dm.getUserService().getUserById(context, "reg-2"));
        assertTrue(registered.isUserRegistered());
        assertFalse(helper.mergeNoLoginUserData(registered));
    }
}
