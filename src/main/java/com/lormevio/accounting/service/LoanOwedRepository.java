/*
 * Declares the contract for loans and debts and the charges that change them. It covers adding and
 * reading loans, ending or deleting a loan, attaching a reminder, and generating, updating or
 * deleting the extra charges recorded against a loan. Queries and edits return Observables, while
 * mergeLoanOweds and deleteUserLoanOweds run synchronously and return a boolean or a count.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import java.util.Date;
import java.util.List;

import rx.Observable;

/**
 * Loans and debts. Implemented by sync2/LoanOwedManager.
 */
public interface LoanOwedRepository {

    Observable<Integer> addLoanOwed(Context context, LoanOwed loanOwed);

    /**
     * isEnd is passed as an int rather than a boolean, so the values it accepts are fixed by the
     * implementation.
     */
    Observable<List<LoanOwed>> getLoanOweds(Context context, User user, String iFundId, int isEnd);

    Observable<LoanOwed> getLoanOwedById(Context context, String loanId);

    Observable<Integer> updateLoanOwedAddRemind(Context context, User user, LoanOwed loanOwed, int remindOperation, Remind remind, double diff);

    Observable<Integer> endLoanOwed(Context context, User user, LoanOwed loanOwed, double btnMoney, double migrateFee);

    Observable<Integer> deleteLoanOwed(Context context, LoanOwed loanOwed);

    Observable<List<LoanOwed>> getLoanOwedsInAccount(Context context, User user, FundAccount fundAccount);

    Observable<LoanOwed> getLoanOwedByRemindId(Context context, User user, String remindId);

    Observable<List<LoanOwed>> getSyncLoanOweds(Context context, User user, long lastVersion);

    /**
     * The version arguments are named updateVer then lastVer, the reverse of the lastVersion,
     * newVersion order in MemberChargeSync and RemindSync, so match the implementation's order
     * when calling.
     */
    boolean mergeLoanOweds(Context context, List<LoanOwed> loanOweds, long updateVer, long lastVer);

    int deleteUserLoanOweds(Context context, User user);

    Observable<List<UserCharge>> getChangeUserCharges(Context context, User user, LoanOwed loanOwed);

    /**
     * date0, con, fee and memo appear in the same order in updateChangeLoanOwed below.
     */
    Observable<Integer> generateChangeCharge(Context context, LoanOwed loanOwed, FundAccount fundAccount, Date date0, double con, double fee, String memo);

    Observable<Integer> updateChangeLoanOwed(Context context, UserCharge userCharge, FundAccount newFund, Date date0, double con, double fee, String memo);

    Observable<Integer> deleteChangeLoanOwed(Context context, UserCharge userCharge);

    Observable<Integer> generateAdditionalLoanOwed(Context context, LoanOwed loanOwed, FundAccount fundAccount, Date date0, double afterMoney, String memo);

    Observable<Integer> deleteChangeCharge(Context context, UserCharge userCharge, LoanOwed loanOwed);

    Observable<UserCharge> getLatestLoanOweCharge(Context context, User user, LoanOwed loanOwed);
}
