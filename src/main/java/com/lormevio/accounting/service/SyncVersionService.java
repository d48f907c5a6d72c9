/*
 * Declares the version bookkeeping shared by every versioned repository. It reads the last version
 * and last successful sync time, checks whether the given entity classes have data to sync from a
 * start version, records a sync result, resets versions and uploads local data.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import android.support.annotation.Nullable;

import com.lormevio.accounting.data.LoginResultData;
import com.lormevio.accounting.db.User;

import rx.Observable;

/**
 * Sync versions and sync records of a user. Implemented by sync2/SyncDataManager.
 */
public interface SyncVersionService {

    /**
     * userId may be null, per its annotation; no other parameter here carries that marking.
     */
    Observable<Long> getLastVersion(Context context, @Nullable String userId);

    Observable<Long> getLastSyncSucTime(Context context, String userId);

    Observable<Boolean> hasDataToSync(Context context, User user, long startVersion, Class... classes);

    Observable<Long> getMaxModifyDate(Context context, User user, Class... classes);

    int addSyncRecord(Context context, User user, long version, int result);

    Observable<Boolean> updateOldUserMsg(Context context, User user, LoginResultData.LoginResult result);

    Observable<Integer> resetSyncVersions(Context context, User user);

    Observable<Integer> uploadLocalData(Context context, User user);
}
