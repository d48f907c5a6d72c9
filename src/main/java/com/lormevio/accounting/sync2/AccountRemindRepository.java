/*
 * Reads every old reminder row lazily. The Observable runs the query each time it is subscribed,
 * then emits the whole table as one list and completes, or logs the SQLException and signals it as
 * an error.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;

import rx.Observable;
import rx.Subscriber;

import com.lormevio.accounting.db.AccountRemind;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.util.Logger;

import java.sql.SQLException;
import java.util.List;

/**
 * Reminders of the old version (table bk_account_remind). They are only read, so that they can be
 * moved over to Remind.
 */
public class AccountRemindRepository {

    private Logger logger = new Logger();

    public Observable<List<AccountRemind>> getAccountReminds(Context context) {
        // Only the application context is captured by the deferred work, so an Activity passed in
        // is not held by the Observable.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<AccountRemind>>() {
            @Override
            public void call(Subscriber<? super List<AccountRemind>> subscriber) {
                try {
                    subscriber.onNext(DBHelper.getInstance(appContext).getOldRemindDao().queryForAll());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getAccountReminds failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }
}
