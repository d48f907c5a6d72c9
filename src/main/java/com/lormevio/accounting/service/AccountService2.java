package com.lormevio.accounting.service;

import android.content.Context;
import android.support.annotation.aa;
import android.support.annotation.z;

import c.g_2;

import com.lormevio.accounting.data.ChargeLoanPair;
import com.lormevio.accounting.data.ChargeRepaymentPair;
import com.lormevio.accounting.data.SortableRecord;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Charge and fund-balance operations. countChargesNow and saveChargesInRange return directly;
 * every other method returns a g_2. countChargesNow can throw SQLException to its caller.
 */
public interface AccountService2 {

    g_2<Double> sumFundBalance(Context c, FundAccount account);

    g_2<Integer> adjustFundBalance(Context c, FundAccount account, double newBalance,
                                   boolean hidden);

    g_2<UserCharge> saveCharge(Context c, User u, UserCharge charge,
                               boolean syncToAccount);

    g_2<Integer> updateCharge(Context c, @z UserCharge charge);

    g_2<Integer> addCharge(Context c,
                           User u,
                           FundAccount fund,
                           Date date,
                           String memberName,
                           double money,
                           String bookId);

    g_2<Integer> deleteCharge(Context c, @z UserCharge charge);

    g_2<Integer> deleteChargeOption(Context c, @z UserCharge charge, boolean syncToAccount);

    /**
     * The money moves from fundOut into fundIn. The argument order sets the direction.
     */
    g_2<Integer> transferBetweenFunds(Context c, User u, FundAccount fundOut, FundAccount fundIn,
                                      String memo, double money);

    g_2<UserCharge> loadCharge(Context c, @z String chargeId);

    g_2<List<UserCharge>> loadChargesByName(Context c, User u, String name);

    g_2<List<UserCharge>> loadChargesByTime(Context c, User u, long time);

    /**
     * Synchronous twin of countCharges, for callers that need the count immediately.
     */
    int countChargesNow(Context c, User u) throws SQLException;

    g_2<Integer> countCharges(Context c, User u);

    g_2<ChargeLoanPair> loadAccountInfo(Context c, String loanId);

    g_2<UserCharge> loadChargeById(Context c, String chargeId);

    g_2<Integer> deleteChargeById(Context c, @z String chargeId);

    g_2<String> loadMemo(Context c, String chargeId);

    /**
     * Takes the range as epoch-style long times, unlike the Date-based methods.
     */
    boolean saveChargesInRange(Context c, List<UserCharge> charges, long startTime, long endTime);

    g_2<ChargeRepaymentPair> loadFundInfo(Context c, String fundId);

    g_2<List<SortableRecord>> loadSummaries(Context c, User u);

    g_2<Date> loadChargeTime(Context c, String category, @aa String bookId);

    g_2<Date> loadChargeTimeAt(Context c, String category, @aa String bookId, @aa String name);

}
