/*
 * Declares fund-account operations: lookups by id, parent id or user, delete, update, ordering, a
 * name-exists check and loan-account removal. Every method returns an RxJava Observable except
 * mergeFundAccount and deleteUserFundAccounts, which are plain calls. mergeFundAccount returns a
 * boolean and takes a base and a next base version, while deleteUserFundAccounts returns a count
 * and may throw SQLException.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;

import java.sql.SQLException;
import java.util.List;

import rx.Observable;

/**
 * Fund-account operations. Implemented by sync2/FundAccountRepository.
 */
public interface AccountService {

    Observable<FundAccount> getDefaultFundAccount(Context context);

    Observable<List<FundAccount>> getParentFundAccounts(Context context);

    Observable<List<FundAccount>> getUserFundAccounts(Context context, User user);

    Observable<Integer> deleteFundAccount(Context context, FundAccount fundAccount, boolean updateCharges);

    Observable<FundAccount> getFundAccountById(Context context, User user, String fundId);

    /**
     * Takes a single version, while mergeFundAccount takes two.
     */
    Observable<List<FundAccount>> getSyncFundAccount(Context context, User user, long version);

    boolean mergeFundAccount(Context context, List<FundAccount> mergeData, long baseVersion, long nextBaseVersion);

    int deleteUserFundAccounts(Context context, User user) throws SQLException;

    Observable<Boolean> checkFundAccountNameExists(Context context, FundAccount fundAccount);

    Observable<Integer> updateFundAccountsOrder(Context context, List<FundAccount> fundAccounts);

    Observable<FundAccount> getFundAccountByParentId(Context context, User user, String cparentId);

    /**
     * Takes the related loans, reminds and charges as lists, whereas queryAndDeleteLoanOwedAccount
     * takes only the account and the flag.
     */
    Observable<Integer> deleteLoanOwedAccount(Context context, User user, FundAccount fundAccount, List<LoanOwed> loanOwes, List<Remind> reminds, List<UserCharge> charges, boolean delRelevantRecord);

    Observable<Integer> queryAndDeleteLoanOwedAccount(Context context, User user, FundAccount fundAccount, boolean delRelevantRecord);

    Observable<Integer> updateFundAccount(Context context, FundAccount fundAccount);
}
