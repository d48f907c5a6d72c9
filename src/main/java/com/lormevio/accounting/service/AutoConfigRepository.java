/*
 * Declares operations on AutoConfig records: add, list, update and delete, single or in bulk, plus
 * lookups by bill date or fund account and a since-version list. Every method returns an RxJava
 * Observable except two plain calls. mergeAutoConfigs returns a boolean and takes a since version
 * and a version. deleteUserAutoConfigs returns a count and may throw SQLException.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import rx.Observable;

/**
 * Auto-charge configurations. Implemented by sync2/AutoConfigRepositoryImpl.
 */
public interface AutoConfigRepository {

    Observable<Integer> addAutoConfig(Context context, AutoConfig autoConfig);

    Observable<List<AutoConfig>> getAutoConfigList(Context context, User user);

    Observable<Integer> deleteAutoConfig(Context context, AutoConfig autoConfig);

    Observable<Integer> updateAutoConfig(Context context, AutoConfig autoConfig);

    /**
     * Takes a version, which getAutoConfigList does not.
     */
    Observable<List<AutoConfig>> getAutoConfigListSince(Context context, User user, long sinceVersion);

    boolean mergeAutoConfigs(Context context, List<AutoConfig> configs, long sinceVersion, long version);

    int deleteUserAutoConfigs(Context context, User user) throws SQLException;

    Observable<List<AutoConfig>> getAutoConfigsByBillDate(Context context, User user, Date billDate);

    Observable<List<AutoConfig>> getAutoConfigsByFundAccount(Context context, FundAccount fundAccount);

    Observable<Integer> updateAutoConfigs(Context context, List<AutoConfig> list);

    /**
     * Emits ids as strings rather than AutoConfig objects.
     */
    Observable<List<String>> getDisabledConfigIds(Context context, User user);

    Observable<Integer> removeSameDayDuplicateCharges(Context context, User user);
}
