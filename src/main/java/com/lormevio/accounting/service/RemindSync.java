/*
 * Declares the reminder contract: an Rx read of reminders for a version, Rx reads by user or id,
 * and Rx saves, state changes and deletes. mergeReminds and deleteUserReminds run synchronously
 * and return a boolean or a count.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;

import java.util.Date;
import java.util.List;

import rx.Observable;

/**
 * Reminders. Implemented by sync2/RemindSyncImpl.
 */
public interface RemindSync {

    Observable<List<Remind>> getRemindsSince(Context context, User user, long version);

    boolean mergeReminds(Context context, List<Remind> reminds, long lastVersion, long newVersion);

    Observable<List<Remind>> getReminds(Context context, User user);

    Observable<Remind> getRemindById(Context context, String id);

    Observable<Integer> updateLastRemindDate(Context context, String id, Date date);

    Observable<Integer> saveRemind(Context context, Remind remind);

    /**
     * Addresses the reminder by id, while deleteRemind takes the whole Remind.
     */
    Observable<Integer> setRemindState(Context context, User user, String id, boolean open);

    Observable<Integer> deleteRemind(Context context, User user, Remind remind);

    int deleteUserReminds(Context context, User user);
}
