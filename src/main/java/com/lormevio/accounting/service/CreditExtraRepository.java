/*
 * Declares the contract for credit-card extras of fund accounts: Rx lookups by fund id or by
 * Remind, plus Rx update and delete. Sync is separate: queryCreditExtras reads by version, while
 * mergeCreditExtras and deleteUserCreditExtras run synchronously and return a boolean or a count.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;

import java.util.List;

import rx.Observable;

/**
 * Credit-card extras of fund accounts. Implemented by sync2/CreditExtraManager.
 */
public interface CreditExtraRepository {

    Observable<List<CreditExtra>> queryCreditExtras(Context context, User user, long version);

    boolean mergeCreditExtras(Context context, List<CreditExtra> creditExtras, long currentVersion, long desVersion);

    Observable<CreditExtra> getCreditExtraByFundId(Context context, String fundId);

    /**
     * oldMoney carries the amount from before the edit, alongside the changed extra.
     */
    Observable<Integer> updateCreditExtra(Context context, CreditExtra creditExtra, double oldMoney);

    Observable<Integer> deleteCreditExtra(Context context, CreditExtra creditExtra, boolean deleteCredit);

    Observable<CreditExtra> getCreditExtraByRemind(Context context, Remind remind);

    int deleteUserCreditExtras(Context context, User user);
}
