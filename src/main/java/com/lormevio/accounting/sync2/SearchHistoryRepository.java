/*
 * Stores and reads a user's search terms through ORMLite. Each call is wrapped in an Observable
 * that does its database work only when subscribed, and again for each subscription. Adding first
 * deletes any row with the same user and text and then inserts; reading returns the newest rows up
 * to a limit; removal works per row or for a whole user. Each method emits one value and
 * completes, or logs an SQLException and passes it to onError.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;

import rx.Observable;
import rx.Subscriber;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.List;

/**
 * Search terms of a user (table bk_search_history). The rows stay on the device; they are not
 * synced, so they carry no version.
 */
public class SearchHistoryRepository {

    private Logger logger = new Logger();

    /**
     * One row per text: the user's older row of the same text is replaced, so it moves to the top.
     */
    public Observable<Integer> addSearchHistory(Context context, final SearchHistory history) {
        // The application context is captured instead of the caller's, so a pending Observable
        // does not keep an Activity alive; the other methods do the same.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    DeleteBuilder<SearchHistory, Long> db = DBHelper.getInstance(appContext).getSearchHistoryDao().deleteBuilder();
                    // SelectArg binds the user id and text as query parameters, so a search term
                    // containing quotes is matched as written and does not break the SQL.
                    db.where().eq(SearchHistory.C_USER_ID, new SelectArg(history.getUser().getUserId()))
                            .and().eq(SearchHistory.C_SEARCH_STR, new SelectArg(history.getSearchStr()));
                    // The old row must go before the insert; inserting first would let this delete
                    // remove the new row too. Example: the user searched "tax" earlier, and adding
                    // "tax" again deletes that row and then creates the new one, leaving a single
                    // row.
                    db.delete();
                    subscriber.onNext(DBHelper.getInstance(appContext).getSearchHistoryDao().create(history));
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("addSearchHistory failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Newest first, at most limit rows.
     */
    public Observable<List<SearchHistory>> getSearchHistories(Context context, final String userId, final int limit) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<SearchHistory>>() {
            @Override
            public void call(Subscriber<? super List<SearchHistory>> subscriber) {
                try {
                    QueryBuilder<SearchHistory, Long> qb = DBHelper.getInstance(appContext).getSearchHistoryDao().queryBuilder();
                    qb.where().eq(SearchHistory.C_USER_ID, userId);
                    // false sorts C_DATE descending, so the newest search comes first.
                    qb.orderBy(SearchHistory.C_DATE, false);
                    // The limit applies after sorting, so a limit of 5 returns the five newest
                    // rows.
                    qb.limit((long) limit);
                    subscriber.onNext(qb.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSearchHistories failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    public Observable<Integer> deleteSearchHistory(Context context, final SearchHistory history) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    // Dao.delete(T) deletes by the row's id and emits the number of rows removed,
                    // 0 if none matched.
                    subscriber.onNext(DBHelper.getInstance(appContext).getSearchHistoryDao().delete(history));
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("deleteSearchHistory failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    public Observable<Integer> clearSearchHistory(Context context, final String userId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    DeleteBuilder<SearchHistory, Long> db = DBHelper.getInstance(appContext).getSearchHistoryDao().deleteBuilder();
                    db.where().eq(SearchHistory.C_USER_ID, userId);
                    // Emits how many rows the user had, for example 0 for a user with no history.
                    subscriber.onNext(db.delete());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("clearSearchHistory failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }
}
