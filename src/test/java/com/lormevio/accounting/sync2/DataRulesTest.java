/*
 * Checks the rules the data jobs rest on. Each write is stamped one above the user's last sync
 * version, month totals keep to their month and leave out future and deleted charges, balances
 * follow the charges and can be set to a typed amount, and budget periods end the day before the
 * next one would begin. A custom bill's name must be unused, and synced budgets must merge with
 * overlapping local ones. The tests use DataJobsTest's helpers for blocking calls, dates and saved
 * charges, and read the raw version column straight from the charge table.
 */
package com.lormevio.accounting.sync2;

import static com.lormevio.accounting.sync2.DataJobsTest.daysFromToday;
import static com.lormevio.accounting.sync2.DataJobsTest.get;
import static com.lormevio.accounting.sync2.DataJobsTest.saveCharge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.exception.DuplicateNameException;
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

/** The rules the data jobs rest on: version stamps, month bounds, balances, budget periods, names. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    private Context context;
    private User user;
    private DataManager dm;

    @Before
    public void setUp() {
        context = AppHost.app();
        user = JZApp.getCurrentUser();
        dm = DataManager.getInstance();
    }

    private FundAccount fund(String suffix) {
        return get(dm.getFundAccountService().getFundAccountById(context, user, user.getUserId() + suffix));
    }

    /**
     * Midnight of a calendar date; months 1–12 are shifted to Calendar's zero-based months, and
     * the results are compared for equality with budget end dates.
     */
    private static Date day(int year, int month, int dayOfMonth) {
        Calendar c = AppUtils.clearTime(Calendar.getInstance());
        c.set(year, month - 1, dayOfMonth);
        return c.getTime();
    }

    /**
     * Reads one charge's iversion column with a raw query; the columns come back as strings, hence
     * parseLong, and a missing row makes getFirstResult null, so this throws.
     */
    private long version(UserCharge charge) throws Exception {
        return Long.parseLong(DBHelper.getInstance(context).getUserChargeDao()
                .queryRaw("select iversion from bk_user_charge where ichargeid = ?", charge.getChargeId()).getFirstResult()[0]);
    }

    /**
     * With no sync record the last version is 0, so the first write is stamped 1. After a sync
     * record at time synced, the last version becomes that time and the next write is stamped
     * synced + 1. A different user id still reads 0.
     */
    @Test
    public void writesAreStampedOneAboveTheLastSyncVersion() throws Exception {
        assertEquals(0L, (long) get(dm.getVersionService().getLastVersion(context, user.getUserId())));
        UserCharge first = saveCharge(context, user, fund("-1"), 0, 1, new Date(), null);
        assertEquals(1, version(first));

        long synced = System.currentTimeMillis();
        // One sync record row is written for this user.
        assertEquals(1, dm.getVersionService().addSyncRecord(context, user, synced, 1));
        assertEquals(synced, (long) get(dm.getVersionService().getLastVersion(context, user.getUserId())));
        UserCharge second = saveCharge(context, user, fund("-1"), 0, 2, new Date(), null);
        assertEquals(synced + 1, version(second));
        // other users' sync records do not count
        assertEquals(0L, (long) get(dm.getVersionService().getLastVersion(context, "someone-else")));
    }

    @Test
    public void monthTotalsKeepToTheMonthAndToToday() {
        // Day 1 of this month; the clone moved back by one day is the last day of the previous
        // month.
        Calendar firstOfMonth = AppUtils.clearTime(Calendar.getInstance());
        firstOfMonth.set(Calendar.DAY_OF_MONTH, 1);
        Calendar lastOfPrevious = (Calendar) firstOfMonth.clone();
        lastOfPrevious.add(Calendar.DAY_OF_MONTH, -1);
        saveCharge(context, user, fund("-1"), 0, 10, firstOfMonth.getTime(), null);
        saveCharge(context, user, fund("-1"), 0, 20, lastOfPrevious.getTime(), null);
        // Tomorrow's charge is left out of the month total even when tomorrow falls in this month.
        saveCharge(context, user, fund("-1"), 0, 40, daysFromToday(1), null); // not yet due
        UserCharge deleted = saveCharge(context, user, fund("-1"), 0, 80, new Date(), null);
        assertTrue(get(dm.getUserChargeService().deleteCharge(context, deleted)) > 0);
        List<UserBill> incomeBills = get(dm.getBillService().listBillsByType(context, user, 0, user.getBooksType()));
        // Saved first as a spending charge of 0, then switched to the first income bill with 1000
        // and saved again under the same charge id.
        UserCharge income = saveCharge(context, user, fund("-1"), 0, 0, new Date(), null);
        income.setBillType(incomeBills.get(0).getBillType()).setMoney(1000);
        assertTrue(get(dm.getUserChargeService().addOrModifyChargeRecord(context, income, true)) > 0);

        String books = user.getBooksType().getBooksId();
        // This month gives income 1000 and spending 10 only: the 20 belongs to last month, the 40
        // is dated tomorrow and the 80 was deleted.
        double[] thisMonth = get(dm.getChargeService().loadAmountsOnDate(context, user, books, new Date()));
        assertEquals(1000, thisMonth[0], 0.001);
        assertEquals(10, thisMonth[1], 0.001);
        // A date in last month gives spending 20 and no income.
        double[] previous = get(dm.getChargeService().loadAmountsOnDate(context, user, books, lastOfPrevious.getTime()));
        assertEquals(0, previous[0], 0.001);
        assertEquals(20, previous[1], 0.001);
        // another books has nothing
        assertEquals(0, get(dm.getChargeService().loadAmountsOnDate(context, user, books + "-1", new Date()))[1], 0.001);
    }

    @Test
    public void balancesAddIncomeSubtractSpendingAndAdjustToATypedAmount() {
        // The 30 counts, the 500 dated two days ahead does not, and the deleted 7 does not, so the
        // balance is -30.
        FundAccount cash = fund("-1");
        saveCharge(context, user, cash, 0, 30, new Date(), null);
        saveCharge(context, user, cash, 0, 500, daysFromToday(2), null); // future: not in the balance
        UserCharge deleted = saveCharge(context, user, cash, 0, 7, new Date(), null);
        get(dm.getUserChargeService().deleteCharge(context, deleted));
        assertEquals(-30, get(dm.getUserChargeService().sumFundBalance(context, cash)), 0.001);

        // the user types a new balance on the account screen: a 平账 charge makes up the difference
        assertTrue(get(dm.getUserChargeService().saveFundAccountMoney(context, cash, 120, true)) > 0);
        assertEquals(120, get(dm.getUserChargeService().sumFundBalance(context, cash)), 0.001);
        assertTrue(get(dm.getUserChargeService().saveFundAccountMoney(context, cash, 100, true)) > 0);
        assertEquals(100, get(dm.getUserChargeService().sumFundBalance(context, cash)), 0.001);
        // Fund "-2" has no charges and stays at 0.
        assertEquals(0, get(dm.getUserChargeService().sumFundBalance(context, fund("-2"))), 0.001);
    }

    @Test
    public void budgetPeriodsRunFromTheirStartToTheDayBeforeTheNext() {
        // addFixedDateBudget writes the end date and the state onto the object it is given, so
        // they are asserted on the local objects. Worked periods: Monday 3 March 2025 to Sunday 9
        // March, 1 February 2024 to 29 February in that leap year, and 1 January to 31 December
        // 2025.
        Budget week = budget(0);
        get(dm.getBudgetService().addFixedDateBudget(context, week, day(2025, 3, 3), false));
        assertEquals(day(2025, 3, 9), week.getEndDate());
        Budget month = budget(1);
        get(dm.getBudgetService().addFixedDateBudget(context, month, day(2024, 2, 1), false));
        assertEquals(day(2024, 2, 29), month.getEndDate());
        Budget year = budget(2);
        get(dm.getBudgetService().addFixedDateBudget(context, year, day(2025, 1, 1), false));
        assertEquals(day(2025, 12, 31), year.getEndDate());
        assertEquals(1, week.getState());

        // none of them covers today; a budget is read back only inside its period
        assertEquals(0, get(dm.getBudgetService().getBudgetsOnDate(context, user, user.getBooksType(), new Date())).size());
        // 29 February 2024 lies only in the monthly budget, so one budget is found.
        assertEquals(1, get(dm.getBudgetService().getBudgetsOnDate(context, user, user.getBooksType(), day(2024, 2, 29))).size());
    }

    /**
     * An unsaved budget of 100 on all bills; the last-day flag is 1 only for type 1, the monthly
     * one.
     */
    private Budget budget(int type) {
        Budget budget = new Budget();
        budget.setBudgetId(UUID.randomUUID().toString());
        budget.setUser(user);
        budget.setBooksType(user.getBooksType());
        budget.setType(type);
        budget.setBillType("all");
        budget.setBudgetMoney(100);
        budget.setIsLastDay(type == 1 ? 1 : 0);
        return budget;
    }

    @Test
    public void aCustomBillMayNotTakeAUsedName() {
        UserBill existing = get(dm.getBillService().listBillsByType(context, user, 1, user.getBooksType())).get(0);
        BillType same = new BillType(UUID.randomUUID().toString(), existing.getBillType().getName(), 1,
                "0", "bt_custom", 1, 0, 1, existing.getBillType().getId(), "#ffffff");
        UserBill copy = new UserBill(same, user, user.getBooksType(), 1, new Date(), 0, 0);
        try {
            get(dm.getBillService().addCustomUserBill(context, copy, false));
            fail("a used name was accepted");
        } catch (RuntimeException e) {
            // The exception may arrive as it is or wrapped by the blocking call, so it is
            // unwrapped by one level; the failure message shows e.
            Throwable cause = e instanceof DuplicateNameException ? e : e.getCause();
            assertTrue(String.valueOf(e), cause instanceof DuplicateNameException);
        }

        BillType fresh = new BillType(UUID.randomUUID().toString(), "猫粮", 1, "0", "bt_custom", 1, 0, 1,
                existing.getBillType().getId(), "#ffffff");
        assertTrue(get(dm.getBillService().addCustomUserBill(context,
                new UserBill(fresh, user, user.getBooksType(), 1, new Date(), 0, 0), false)) > 0);
        boolean listed = false;
        for (UserBill bill : get(dm.getBillService().listBillsByType(context, user, 1, user.getBooksType()))) {
            // The or-assign keeps the flag true once any listed bill has the name.
            listed |= "猫粮".equals(bill.getBillType().getName());
        }
        assertTrue(listed);
    }
    @Test
    public void aSyncedBudgetReplacesTheOverlappingOlderOne() {
        Calendar first = AppUtils.clearTime(Calendar.getInstance());
        first.set(Calendar.DAY_OF_MONTH, 1);
        Budget local = budget(1);
        get(dm.getBudgetService().addFixedDateBudget(context, local, first.getTime(), false));
        // the same month's budget as another device wrote it later, as it comes out of a sync file
        Budget synced = budget(1);
        synced.setBudgetMoney(999);
        synced.setStartdate(first.getTime());
        synced.setEndDate(local.getEndDate());
        synced.setState(1);
        synced.setRemind(1);
        synced.setOperationType(0);
        synced.setAddTime(new Date());
        synced.setUpdateTime(new Date(System.currentTimeMillis() + 60000));
        synced.setVersion(5);
        synced.updateForeignId();

        assertTrue(dm.getBudgetService().mergeBudgets(context, java.util.Collections.singletonList(synced), 0, 0));

        List<Budget> now = get(dm.getBudgetService().getBudgetsOnDate(context, user, user.getBooksType(), new Date()));
        assertEquals(1, now.size());
        assertEquals(999, now.get(0).getBudgetMoney(), 0.001);
    }

    /**
     * A new monthly budget with the local one's start and end, the given money and updateTime, and
     * the other fields a row from a sync file carries.
     */
    private Budget synced(Budget local, double money, long updateTime) {
        Budget synced = budget(1);
        synced.setBudgetMoney(money);
        synced.setStartdate(local.getStartDate());
        synced.setEndDate(local.getEndDate());
        synced.setState(1);
        synced.setRemind(1);
        synced.setOperationType(0);
        synced.setAddTime(new Date());
        synced.setUpdateTime(new Date(updateTime));
        synced.setVersion(5);
        synced.updateForeignId();
        return synced;
    }

    @Test
    public void mergingSeveralOverlappingBudgetsKeepsExactlyOne() {
        Calendar first = AppUtils.clearTime(Calendar.getInstance());
        first.set(Calendar.DAY_OF_MONTH, 1);
        Budget local = budget(1);
        get(dm.getBudgetService().addFixedDateBudget(context, local, first.getTime(), false));
        long now = System.currentTimeMillis();

        assertTrue(dm.getBudgetService().mergeBudgets(context,
                java.util.Arrays.asList(synced(local, 500, now + 60000), synced(local, 999, now + 120000)), 0, 0));
        List<Budget> budgets = get(dm.getBudgetService().getBudgetsOnDate(context, user, user.getBooksType(), new Date()));
        assertEquals(1, budgets.size());
        assertEquals(999, budgets.get(0).getBudgetMoney(), 0.001);

        // two written at the same moment: one of them stays
        assertTrue(dm.getBudgetService().mergeBudgets(context,
                java.util.Arrays.asList(synced(local, 700, now + 180000), synced(local, 800, now + 180000)), 0, 0));
        assertEquals(1, get(dm.getBudgetService().getBudgetsOnDate(context, user, user.getBooksType(), new Date())).size());
    }
}
