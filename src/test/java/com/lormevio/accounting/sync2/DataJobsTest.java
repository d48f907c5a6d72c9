/*
 * Runs the data work of the screens by calling DataManager's services the way the screens do, then
 * checks what they read back. It covers the rows of a fresh database, a saved charge and its month
 * totals, a transfer, a loan with a repayment, a budget's spent amount, member shares and keyword
 * search. Every service returns an rx Observable; the static helpers get, daysFromToday and
 * saveCharge turn these into blocking calls, dates at the cleared time and ready-saved charges,
 * and the other test classes import them. Balances and counts are asserted from zero, so each test
 * relies on a database holding only the default rows.
 */
package com.lormevio.accounting.sync2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.util.Pair;

import com.lormevio.accounting.AppHost;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import rx.Observable;

/** The data jobs of the screens, through DataManager's services as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    /**
     * Set in setUp before each test; the helpers and tests act on the current user's rows through
     * the shared DataManager.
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
     * Blocks and returns the first item. RxJava's blocking first throws NoSuchElementException
     * when nothing is emitted, rethrows a runtime error as it is and wraps a checked one in
     * RuntimeException, which is why a caller may have to look at getCause to find a service's own
     * exception.
     */
    public static <T> T get(Observable<T> observable) {
        return observable.toBlocking().first();
    }

    /**
     * Takes today after clearTime and shifts it by the given days; Calendar.add carries across
     * month and year ends, so -21 on 10 March 2025 gives 17 February.
     */
    public static Date daysFromToday(int days) {
        Calendar calendar = AppUtils.clearTime(Calendar.getInstance());
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** A new spending charge as AddRecordActivity builds and saves it. */
    public static UserCharge saveCharge(Context context, User user, FundAccount fund, int billIndex, double money, Date date,
                                 String memo, Member... members) {
        // A new random id for each call, so every call saves a separate row.
        UserCharge charge = new UserCharge(UUID.randomUUID().toString());
        // The bills listed for type 1 in the user's current books; billIndex picks one, and an
        // index past the end of the list throws.
        List<UserBill> bills = get(DataManager.getInstance().getBillService().listBillsByType(context, user, 1, user.getBooksType()));
        charge.setMoney(money).setMemo(memo).setDate(date);
        // Every charge gets the detail time 12:00, whatever its date.
        charge.setDetailTime("12:00");
        charge.setBillType(bills.get(billIndex).getBillType()).setFundAccount(fund).setUser(user);
        charge.setBooksType(user.getBooksType());
        List<MemberCharge> shares = new ArrayList<>();
        // With no members given, the whole amount goes to a single share for the default member,
        // whose id is the user id plus "-0", and Math.max keeps the divisor at 1. With members,
        // the amount is split evenly, so 90 over two members is 45 each.
        for (Member member : members.length == 0 ? new Member[]{new Member(user.getUserId() + "-0")} : members) {
            shares.add(new MemberCharge(charge, member, money / Math.max(1, members.length)));
        }
        charge.setMemberCharges(shares);
        charge.setClientAddDate(new Date());
        // Saved with the true flag; a result of zero or below fails the test here.
        assertTrue(get(DataManager.getInstance().getUserChargeService().addOrModifyChargeRecord(context, charge, true)) > 0);
        // Returned so callers can compare ids, or change the charge and save it again.
        return charge;
    }

    /**
     * Looks up one of the user's own fund accounts by the user id plus a suffix.
     */
    FundAccount fund(String suffix) {
        return get(dm.getFundAccountService().getFundAccountById(context, user, user.getUserId() + suffix));
    }

    /**
     * Checks the seeded shared tables by count and by fixed ids, then the current user's own
     * books, fund accounts and default member.
     */
    @Test
    public void freshDatabaseHoldsTheDefaultRows() throws Exception {
        DBHelper helper = DBHelper.getInstance(context);
        assertEquals(245, helper.getBillTypeDao().countOf());
        assertEquals("现金", helper.getFundAccountDao().queryForId("1").getAccountName());
        assertEquals("微信钱包", helper.getFundAccountDao().queryForId("14").getAccountName());
        assertEquals("bk_weixiu", helper.getBooksTypeDao().queryForId("1040").getIcon());
        // the user's own defaults: books, fund accounts (the lend and owe accounts are listed apart), member "我"
        assertEquals("日常账本", user.getBooksType().getName());
        assertEquals("现金", fund("-1").getAccountName());
        // Five accounts are expected, since getUserFundAccounts lists the lend and owe accounts
        // apart.
        assertEquals(5, get(dm.getFundAccountService().getUserFundAccounts(context, user)).size());
        assertEquals("我", get(dm.getMemberService().getMemberById(context, user.getUserId() + "-0")).getName());
    }

    @Test
    public void savedChargeIsReadBackWithTheMonthTotals() {
        // A spending charge of 25.5 from fund "-1", dated today.
        UserCharge charge = saveCharge(context, user, fund("-1"), 0, 25.5, new Date(), "午饭");

        String books = user.getBooksType().getBooksId();
        // Index 0 holds income and index 1 spending, so this single spending charge gives 0 and
        // 25.5.
        double[] month = get(dm.getChargeService().loadAmountsOnDate(context, user, books, new Date()));
        assertEquals(0, month[0], 0.001);
        assertEquals(25.5, month[1], 0.001);
        // Exactly one history row exists, and it must carry this charge's id and memo.
        List<ChargeItemData> history = get(dm.getChargeService().getUserChargeHistory(context, user, null, 7, books));
        assertEquals(1, history.size());
        assertEquals(charge.getChargeId(), history.get(0).getChargeId());
        assertEquals("午饭", history.get(0).getMemo());
        // Spending lowers the account, taking its balance from 0 to -25.5.
        assertEquals(-25.5, get(dm.getUserChargeService().sumFundBalance(context, fund("-1"))), 0.001);
    }

    @Test
    public void transferMovesBothBalances() {
        // A one-off transfer (cycle type -1) of 300 from "-2" to "-4" starting today. No job runs
        // before the balances are read, so saving it must write its charges at once.
        TransferCycle transfer = new TransferCycle();
        transfer.setCycleId(UUID.randomUUID().toString());
        transfer.setUser(user);
        transfer.setState(1);
        transfer.setOutAccount(fund("-2"));
        transfer.setInAccount(fund("-4"));
        transfer.setMoney(300);
        transfer.setMemo("");
        transfer.setCycleType(-1);
        transfer.setStartDate(new Date());
        assertTrue(get(dm.getTransferCycleService().addTransferCycle(context, transfer)) > 0);

        // 300 leaves "-2" and arrives in "-4", and the transfer is listed as two charge rows.
        assertEquals(-300, get(dm.getUserChargeService().sumFundBalance(context, fund("-2"))), 0.001);
        assertEquals(300, get(dm.getUserChargeService().sumFundBalance(context, fund("-4"))), 0.001);
        assertEquals(2, get(dm.getTransferCycleService().getUserTransferCharges(context, user)).size());
    }

    @Test
    public void loanWithRepayment() {
        // A type 0 loan of 1000 with "-5" as its own account and "-1" as the other side; saving it
        // moves 1000 out of "-1" into "-5".
        LoanOwed loan = new LoanOwed();
        loan.setLoanId(UUID.randomUUID().toString());
        loan.setUser(user);
        loan.setType(0);
        loan.setLenderOrBorrower("张三");
        loan.setLoanOwedMoney(1000);
        loan.setLoanOwedDate(new Date());
        loan.setMemo("");
        loan.setThisFund(fund("-5"));
        loan.setTargetFund(fund("-1"));
        loan.setOperationType(0);
        assertTrue(get(dm.getLoanOwedService().addLoanOwed(context, loan)) > 0);
        assertEquals(-1000, get(dm.getUserChargeService().sumFundBalance(context, fund("-1"))), 0.001);
        assertEquals(1000, get(dm.getUserChargeService().sumFundBalance(context, fund("-5"))), 0.001);

        // The stored loan is read back first, and the repayment is made against that stored row.
        LoanOwed stored = get(dm.getLoanOwedService().getLoanOwedById(context, loan.getLoanId()));
        // A repayment of 300 through "-1": the stored amount falls from 1000 to 700, and both
        // balances move back by 300.
        assertTrue(get(dm.getLoanOwedService().generateChangeCharge(context, stored, fund("-1"), new Date(), 300, 0, "还款")) > 0);

        assertEquals(700, get(dm.getLoanOwedService().getLoanOwedById(context, loan.getLoanId())).getLoanOwedMoney(), 0.001);
        assertEquals(-700, get(dm.getUserChargeService().sumFundBalance(context, fund("-1"))), 0.001);
        assertEquals(700, get(dm.getUserChargeService().sumFundBalance(context, fund("-5"))), 0.001);
        // Only the one loan row is listed on "-5" after the repayment.
        assertEquals(1, get(dm.getLoanOwedService().getLoanOweds(context, user, fund("-5").getFundId(), 0)).size());
    }

    @Test
    public void budgetAndItsSpentAmount() {
        // A monthly budget (type 1, last-day flag 1) of 2000 on all bills, from the first of this
        // month.
        Budget budget = new Budget();
        budget.setBudgetId(UUID.randomUUID().toString());
        budget.setUser(user);
        budget.setBooksType(user.getBooksType());
        budget.setType(1);
        budget.setBillType("all");
        budget.setBudgetMoney(2000);
        budget.setIsLastDay(1);
        Calendar first = AppUtils.clearTime(Calendar.getInstance());
        first.set(Calendar.DAY_OF_MONTH, 1);
        assertTrue(get(dm.getBudgetService().addFixedDateBudget(context, budget, first.getTime(), false)) > 0);
        // Two spending charges on different bills, 120 and 30; the "all" bill type counts both,
        // giving 150.
        saveCharge(context, user, fund("-1"), 0, 120, new Date(), null);
        saveCharge(context, user, fund("-1"), 1, 30, new Date(), null);

        List<Budget> budgets = get(dm.getBudgetService().getBudgetsOnDate(context, user, user.getBooksType(), new Date()));
        assertEquals(1, budgets.size());
        Budget stored = budgets.get(0);
        assertEquals(first.getTime(), stored.getStartDate());
        // Spending is summed between the stored budget's own start and end dates and filtered by
        // its bill type.
        double spent = get(dm.getChargeService().sumByBooksType(context, user, user.getBooksType(),
                stored.getStartDate(), stored.getEndDate(), stored.getBillType()));
        assertEquals(150, spent, 0.001);
    }

    @Test
    public void memberSharesOfACharge() {
        // Members "-0" and "-1" of the user. A charge of 90 split between them gives two shares of
        // 45, and both shares point to this charge.
        Member me = get(dm.getMemberService().getMemberById(context, user.getUserId() + "-0"));
        Member partner = get(dm.getMemberService().getMemberById(context, user.getUserId() + "-1"));
        UserCharge charge = saveCharge(context, user, fund("-1"), 0, 90, new Date(), null, me, partner);

        // Since 0, every share saved so far is returned.
        List<MemberCharge> shares = get(dm.getMemberChargeService().getMemberChargesSince(context, user, 0));
        assertEquals(2, shares.size());
        for (MemberCharge share : shares) {
            assertEquals(charge.getChargeId(), share.getUserCharge().getChargeId());
            assertEquals(45, share.getMoney(), 0.001);
        }
    }

    @Test
    public void keywordSearchOverCharges() {
        // Only the first memo contains the search word.
        saveCharge(context, user, fund("-1"), 0, 12, new Date(), "和同事聚餐");
        saveCharge(context, user, fund("-1"), 0, 8, new Date(), "早饭");
        // Results are ordered by the bill date column and then by the money column.
        List<Pair<String, Boolean>> orders = Arrays.asList(new Pair<>("cbilldate", false), new Pair<>("imoney", false));

        List<ChargeItemData> found = get(dm.getChargeService().searchCharges(context, user.getUserId(),
                user.getUserExtra().getCurBooksType().getBooksId(), "聚餐", orders));
        assertEquals(1, found.size());
        assertEquals("和同事聚餐", found.get(0).getMemo());
        // A search with null books and a word found in neither memo returns nothing.
        assertEquals(0, get(dm.getChargeService().searchCharges(context, user.getUserId(), null, "没有", orders)).size());
    }
}
