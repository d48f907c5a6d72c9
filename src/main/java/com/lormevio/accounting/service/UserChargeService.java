/*
 * Declares the charge contract. It reads and saves fund balances, adds plain and transfer charges,
 * edits and deletes charges by object or by id, and loads charges with their loan, repayment or
 * summary context. Results arrive through Observables that do their work when subscribed.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.NonNull;

import rx.Observable;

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
 * Charge and fund-balance operations. deleteUserCharges and mergeUserCharges return directly;
 * every other method returns an Observable. deleteUserCharges can throw SQLException to its caller.
 */
public interface UserChargeService {

    Observable<Double> sumFundBalance(Context c, FundAccount account);

    Observable<Integer> saveFundAccountMoney(Context c, FundAccount account, double newBalance,
                                   boolean isModify);

    Observable<UserCharge> getLoanOwedTransferOrInterest(Context c, User u, UserCharge charge,
                               boolean isAll);

    /**
     * charge must be non-null. touchCharge, deleteCharge and addOrModifyChargeRecord take the
     * charge object, while loadChargeById and deleteChargeById take only its id.
     */
    Observable<Integer> touchCharge(Context c, @NonNull UserCharge charge);

    /**
     * Takes the fields of a new charge one by one, with typeCode as a String;
     * addOrModifyChargeRecord takes a built UserCharge instead.
     */
    Observable<Integer> addCharge(Context c,
                           User u,
                           FundAccount fund,
                           Date date,
                           String memo,
                           double money,
                           String typeCode);

    Observable<Integer> deleteCharge(Context c, @NonNull UserCharge charge);

    Observable<Integer> addOrModifyChargeRecord(Context c, @NonNull UserCharge charge, boolean addAutoConfig);

    /**
     * The money moves from fundOut into fundIn. The argument order sets the direction.
     */
    Observable<Integer> addTransferCharge(Context c, User u, FundAccount fundOut, FundAccount fundIn,
                                      String memo, double money);

    Observable<UserCharge> loadCharge(Context c, @NonNull String chargeId);

    Observable<List<UserCharge>> getChargesInLoanOwed(Context c, User u, String name);

    /**
     * time is a long, like the range of mergeUserCharges, not a Date.
     */
    Observable<List<UserCharge>> loadChargesByTime(Context c, User u, long time);

    /**
     * Deletes every charge row of the user and returns how many were deleted.
     */
    int deleteUserCharges(Context c, User u) throws SQLException;

    Observable<Integer> addDefaultChargeMembers(Context c, User u);

    /**
     * loadAccountInfo and loadFundInfo both take a charge id but emit different pairs: a
     * ChargeLoanPair here and a ChargeRepaymentPair in loadFundInfo.
     */
    Observable<ChargeLoanPair> loadAccountInfo(Context c, String chargeId);

    Observable<UserCharge> loadChargeById(Context c, String chargeId);

    Observable<Integer> deleteChargeById(Context c, @NonNull String chargeId);

    /**
     * Emits the date as a String, unlike getEarliestBillDate, which emits a Date.
     */
    Observable<String> getLastAutoChargeDate(Context c, String configId);

    /**
     * Takes the range as epoch-style long times, unlike the Date-based methods.
     */
    boolean mergeUserCharges(Context c, List<UserCharge> charges, long startTime, long endTime);

    Observable<ChargeRepaymentPair> loadFundInfo(Context c, String chargeId);

    Observable<List<SortableRecord>> loadSummaries(Context c, User u);

    Observable<Date> getEarliestBillDate(Context c, String userId, @Nullable String bookId);

    /**
     * This overload adds billTypeId; bookId and billTypeId are both marked nullable.
     */
    Observable<Date> getEarliestBillDate(Context c, String userId, @Nullable String bookId, @Nullable String billTypeId);

}
