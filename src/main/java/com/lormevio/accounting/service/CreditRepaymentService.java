/*
 * Declares the contract for credit-card repayments and the charges generated for them. Most
 * methods return an Observable that does its work when subscribed. mergeCreditRepayments and
 * deleteUserCreditRepayments are the synchronous pair used by sync, and getSyncCreditRepayments
 * reads the rows for a given version.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import java.util.Date;
import java.util.List;

import rx.Observable;

/**
 * Credit-card repayments. Implemented by sync2/CreditRepaymentServiceImpl.
 */
public interface CreditRepaymentService {

    Observable<Integer> addCreditRepayment(Context context, CreditRepayment repayment);

    Observable<CreditRepayment> getCreditRepaymentByChargeId(Context context, String userChargeId);

    /**
     * fundAccount and transFA have the same type, so the compiler cannot catch them swapped; keep
     * the order the implementation expects.
     */
    Observable<Integer> generateCreditRepayCharge(Context context, CreditRepayment creditRepayment, FundAccount fundAccount, FundAccount transFA, double money, String memo, Date billDate);

    /**
     * The credit charge and the user charge are two UserCharge arguments of the same type, so
     * their order matters in the same way.
     */
    Observable<Integer> modifyCreditRepayCharge(Context context, CreditRepayment creditRepayment, UserCharge creditCharge, UserCharge userCharge, boolean isAddInstalment);

    Observable<Integer> modifyCreditRepayment(Context context, CreditRepayment creditRepayment, boolean isAddInstalment);

    Observable<List<CreditRepayment>> getCreditRepaymentsInAccount(Context context, User user, String creditCardId);

    Observable<Double> getCreditRepayChargeSum(Context context, User user, String fundAccountId);

    Observable<UserCharge> getCreditRefundChargeByChargeId(Context context, String chargeId, String cid);

    Observable<Boolean> checkWhetherAddCreditRepayment(Context context, String cardId);

    Observable<CreditRepayment> getCreditRepayByRepayMonth(Context context, User user, String cardId, Date repayMonth);

    Observable<List<CreditRepayment>> getSyncCreditRepayments(Context context, User user, long version);

    /**
     * Returns a boolean directly rather than an Observable, so the merge runs on the caller's
     * thread.
     */
    boolean mergeCreditRepayments(Context context, List<CreditRepayment> data, long lastVersion, long version);

    int deleteUserCreditRepayments(Context context, User user);

    Observable<List<UserCharge>> getCreditRepayTransferCharge(Context context, User user, String creditRepaymentId);

    Observable<Double> getCreditRepayDueChargeSum(Context context, User user, String fundAccountId);
}
