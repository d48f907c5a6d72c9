/*
 * Keeps account-book records (BooksType rows) in the local database through the ORMLite DAOs
 * handed out by the DBHelper singleton, for both user edits and sync. Reads are wrapped in
 * Observable.create, so each query runs only when subscribed. Each edit first asks versionProvider
 * for the user's last sync version and stamps the touched rows with that version plus one. Deletes
 * are soft: they set operatortype to 2, and the list queries filter those rows out.
 * getSyncBooksTypes picks out rows newer than a version for upload, and mergeBooksTypes writes
 * server rows back in. Writes that change BooksType rows take a lock on BooksType.class so they do
 * not interleave.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;
import android.text.TextUtils;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.BooksTypeService;
import com.lormevio.accounting.service.SyncVersionService;
import com.lormevio.accounting.util.Logger;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The BooksType.class monitor is the only coordination between writers here, so any new method
 * that changes bk_books_type rows should take it too.
 */
public class BooksTypeRepository implements BooksTypeService {

    /**
     * Used by the lookup, sync-read and merge paths to record SQL failures; the other paths pass
     * errors on without logging them.
     */
    private Logger logger = new Logger();

    /**
     * Supplies the user's last sync version, which every edit here needs before it can stamp rows
     * with version + 1.
     */
    private SyncVersionService versionProvider;

    public BooksTypeRepository(SyncVersionService versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Emits the row whose primary key is booksTypeId, then completes. ORMLite's queryForId returns
     * null when no row matches, so a missing id reaches onNext as null rather than as an error.
     */
    @Override
    public Observable<BooksType> getBooksTypeById(Context context, final String booksTypeId) {
        // The application context is captured instead of the caller's, so the deferred database
        // work does not hold on to the context that was passed in.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<BooksType>() {
            @Override
            public void call(Subscriber<? super BooksType> subscriber) {
                try {
                    BooksType booksType = DBHelper.getInstance(appContext).getBooksTypeDao().queryForId(booksTypeId);
                    subscriber.onNext(booksType);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    BooksTypeRepository.this.logger.error("getUserBooksTypeById failed!", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the user's books that are not soft-deleted, sorted by iorder ascending. A SQLException
     * is passed to onError without being logged.
     */
    @Override
    public Observable<List<BooksType>> getUserBooksTypes(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<BooksType>>() {
            @Override
            public void call(Subscriber<? super List<BooksType>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<BooksType, String> qb = helper.getBooksTypeDao().queryBuilder();
                    // The User object itself is given as the cuserid value; deleteUserBooksTypes
                    // passes the id string for the same column instead.
                    qb.where().eq("cuserid", user).and()
                            .ne("operatortype", 2);
                    qb.orderBy("iorder", true);
                    List<BooksType> types = qb.query();
                    subscriber.onNext(types);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits 0 and writes nothing when another live book of the same user already has this name;
     * otherwise it inserts or updates the row and emits 1. A SQLException is rethrown as a
     * RuntimeException, which RxJava delivers to the subscriber as onError.
     */
    @Override
    public Observable<Integer> saveBooksType(Context context, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, booksType.getUser().getUserId())
                .flatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Long version) {
                        final DBHelper helper = DBHelper.getInstance(appContext);
                        try {
                            final Dao<BooksType, String> booksTypeDao = helper.getBooksTypeDao();
                            final QueryBuilder<BooksType, String> qb = booksTypeDao.queryBuilder();
                            // and(4) joins the four clauses before it with AND: same name,
                            // different id, same user, not deleted. Renaming book B to "Travel"
                            // while live book A of that user is already called "Travel" therefore
                            // yields 0. A soft-deleted "Travel" does not block the rename.
                            qb.where().eq("cbooksname", booksType.getName()).ne("cbooksid", booksType.getBooksId())
                                    .eq("cuserid", booksType.getUser()).ne("operatortype", 2).and(4);
                            BooksType type = qb.queryForFirst();
                            //已有同名账本
                            if (type != null) {
                                return Observable.just(0);
                            } else {
                                // Both dates are set on every save, so an update also overwrites
                                // the original add date.
                                Date current = new Date();
                                booksType.setAddDate(current);
                                booksType.setUpdateTime(current);
                                booksType.setVersion(version + 1);
                                // The existence check and the max(iorder) read sit under the
                                // shared lock with the write, so two saves cannot both read the
                                // same maximum and get the same order.
                                synchronized (BooksType.class) {
                                    boolean inserted = booksTypeDao.queryForId(booksType.getBooksId()) != null;
                                    if (!inserted) {
                                        // The maximum covers all of the user's rows, deleted ones
                                        // included, and a new book goes after it: with a maximum
                                        // of 5 the new book gets order 6. Existing books keep
                                        // their order.
                                        int count = (int) booksTypeDao.queryRawValue("select max(iorder) from bk_books_type where cuserid = ?", booksType.getUser().getUserId());
                                        booksType.setOrder(count + 1);
                                    }
                                    if (inserted) {
                                        booksTypeDao.update(booksType);
                                    } else {
                                        booksTypeDao.create(booksType);
                                    }
                                }
                                return Observable.just(1);
                            }
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Soft-deletes a single book and its periodic-charge configs, then emits the number of rows
     * changed in both tables. Errors surface as a RuntimeException from map, which becomes
     * onError.
     */
    @Override
    public Observable<Integer> deleteBooksType(Context context, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, booksType.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    Dao<BooksType, String> booksTypeDao = helper.getBooksTypeDao();
                    int result = 0;
                    // This marks every bk_charge_period_config row with this book id, whatever its
                    // user. It runs before the lock is taken and leaves those rows' version and
                    // dates unchanged.
                    result += helper.getAutoConfigDao().updateRaw("update bk_charge_period_config set operatortype=2 where cbooksid=?", booksType.getBooksId());
                    synchronized (BooksType.class) {
                        booksType.setOperationType(2);
                        booksType.setUpdateTime(new Date());
                        booksType.setVersion(version + 1);
                        result += booksTypeDao.update(booksType);
                    }
                    return result;
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Soft-deletes each listed book and its periodic-charge configs. When deleteCharges is true it
     * also soft-deletes that book's live charges. It emits the total number of rows changed. The
     * whole loop holds the BooksType lock but runs outside a transaction, so a failure part-way
     * leaves the earlier books already marked.
     */
    @Override
    public Observable<Integer> markBooksTypesDeleted(Context context, final User user, final List<BooksType> booksTypes, final boolean deleteCharges) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, user.getUserId())
                .flatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(final Long version) {
                        final DBHelper helper = DBHelper.getInstance(appContext);
                        try {
                            final Dao<BooksType, String> dao = helper.getBooksTypeDao();
                            synchronized (BooksType.class) {
                                int result = 0;
                                for (BooksType booksType : booksTypes) {
                                    booksType.setOperationType(2);
                                    booksType.setUpdateTime(new Date());
                                    // All books in one call share the same new version, one past
                                    // the user's last sync version.
                                    booksType.setVersion(version + 1);
                                    result += dao.update(booksType);
                                    if (deleteCharges) {
                                        UpdateBuilder<UserCharge, String> us = helper.getUserChargeDao().updateBuilder();
                                        us.updateColumnValue("operatortype", 2);
                                        us.updateColumnValue("iversion", version + 1);
                                        us.updateColumnValue("cwritedate", new Date());
                                        // and(3) joins book id, not-already-deleted and same user.
                                        // Charges that were already deleted keep their old version
                                        // and write date.
                                        us.where().eq("cbooksid", booksType.getBooksId()).ne("operatortype", 2)
                                                .eq("cuserid", booksType.getUser()).and(3);
                                        int count = us.update();
                                        result += count;
                                    }
                                    result += helper.getAutoConfigDao().updateRaw("update bk_charge_period_config set operatortype=2 where cbooksid=?", booksType.getBooksId());
                                }
                                return Observable.just(result);
                            }
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Emits the user's rows whose iversion is greater than the given version. Soft-deleted rows
     * are deliberately included so that deletions are synced too.
     */
    @Override
    public Observable<List<BooksType>> getSyncBooksTypes(Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<BooksType>>() {
            @Override
            public void call(Subscriber<? super List<BooksType>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<BooksType, String> qb = helper.getBooksTypeDao().queryBuilder();
                    qb.where().eq("cuserid", user).and().gt("iversion", version);
                    List<BooksType> booksTypes = qb.query();
                    subscriber.onNext(booksTypes);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncBooksType failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Applies server rows to the local table inside one transaction and returns true on success.
     * An empty or null list returns true without touching the database. A SQLException is logged
     * and returns false, and the transaction is rolled back.
     */
    @Override
    public boolean mergeBooksTypes(Context context, final List<BooksType> booksTypes, final long oldVersion, final long version) {
        if (booksTypes == null || booksTypes.size() == 0) {
            return true;
        }
        final Context appContext = context.getApplicationContext();
        boolean result = false;
        synchronized (BooksType.class) {
            final DBHelper helper = DBHelper.getInstance(appContext);
            try {
                result = TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        final Dao<BooksType, String> booksTypeDao = helper.getBooksTypeDao();
                        UpdateBuilder<BooksType, String> us = booksTypeDao.updateBuilder();
                        // Before merging, every local row with iversion above oldVersion is moved
                        // to version + 1, so rows edited locally since the last sync still rank
                        // above the version being merged. This update has no user filter.
                        us.updateColumnValue("iversion", version + 1);
                        us.where().gt("iversion", oldVersion);
                        us.update();
                        //为默认账本补全图标
                        for (BooksType booksType : booksTypes) {
                            // Runs before getUser() is read on the next line, which the
                            // default-icon check depends on.
                            booksType.restoreForeignId();
                            String userId = booksType.getUser().getUserId();
                            // A book whose id is the user id, or the user id with suffix -1 to -4,
                            // gets a fixed icon when it arrives without one. For example, user
                            // "u7" with book "u7-2" and an empty icon gets "bk_jiehun". A
                            // non-empty icon is never replaced.
                            if (booksType.getBooksId().equals(userId) && TextUtils.isEmpty(booksType.getIcon())) {
                                booksType.setIcon("bk_moren");
                            } else if (booksType.getBooksId().equals(userId + "-1")
                                    && TextUtils.isEmpty(booksType.getIcon())) {
                                booksType.setIcon("bk_shengyi");
                            } else if (booksType.getBooksId().equals(userId + "-2")
                                    && TextUtils.isEmpty(booksType.getIcon())) {
                                booksType.setIcon("bk_jiehun");
                            } else if (booksType.getBooksId().equals(userId + "-3")
                                    && TextUtils.isEmpty(booksType.getIcon())) {
                                booksType.setIcon("bk_zhuangxiu");
                            } else if (booksType.getBooksId().equals(userId + "-4")
                                    && TextUtils.isEmpty(booksType.getIcon())) {
                                booksType.setIcon("bk_lvxing");
                            }
                            //兼容校验
                            if (TextUtils.isEmpty(booksType.getIcon())) {
                                booksType.setIcon("bk_moren");
                            }
                            // Merge rules: with no local row, the server row is inserted. A local
                            // row already marked deleted is left as it is. A server deletion
                            // always overwrites. Otherwise the server row wins only when its
                            // update time is strictly later, so equal times keep the local row.
                            BooksType local = booksTypeDao.queryForId(booksType.getBooksId());
                            //本地未删除时，云端已删除或更新时间较新则覆盖本地
                            if (local == null) {
                                booksTypeDao.create(booksType);
                            } else if (local.getOperationType() != 2) {
                                if (booksType.getOperationType() == 2) {
                                    booksTypeDao.update(booksType);
                                } else {
                                    if (local.getUpdateTime().getTime() < booksType.getUpdateTime().getTime()) {
                                        booksTypeDao.update(booksType);
                                    }
                                }
                            }
                        }
                        logger.d("mergeBooksType check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                logger.error("mergeBooksType failed", e);
            }
        }
        return result;
    }

    /**
     * Hard-deletes every book of the user right away, without Rx or locking, and returns the
     * number of rows removed. A SQLException goes straight to the caller.
     */
    @Override
    public int deleteUserBooksTypes(Context context, User user) throws SQLException {
        DeleteBuilder<BooksType, String> deleteBuilder = DBHelper.getInstance(context).getBooksTypeDao().deleteBuilder();
        deleteBuilder.where().eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    /**
     * Emits the live books whose ids fall between "1001" and "1040", ordered by iorder. The bounds
     * are strings, so SQL compares the ids as text, not as numbers.
     */
    @Override
    public Observable<List<BooksType>> getPresetBooksTypes(Context context) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<BooksType>>() {
            @Override
            public void call(Subscriber<? super List<BooksType>> subscriber) {
                try {
                    final DBHelper helper = DBHelper.getInstance(appContext);
                    final QueryBuilder<BooksType, String> qb = helper.getBooksTypeDao().queryBuilder();
                    qb.where().ge("cbooksid", "1001").and()
                            .le("cbooksid", "1040").and().ne("operatortype", 2);
                    qb.orderBy("iorder", true);
                    final List<BooksType> types = qb.query();
                    subscriber.onNext(types);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Copies the order of each listed book onto its stored row and emits the size of the list.
     * Listed ids that have no stored row are skipped but still counted in that size. An empty or
     * null list emits 0 without asking for a version.
     */
    @Override
    public Observable<Integer> updateBooksTypesOrder(Context context, final List<BooksType> booksTypes) {
        final Context appContext = context.getApplicationContext();
        if (booksTypes == null || booksTypes.size() == 0) {
            return Observable.just(0);
        } else {
            // The version is taken for the first book's user only, so the list is expected to hold
            // books of a single user.
            return versionProvider.getLastVersion(appContext, booksTypes.get(0).getUser().getUserId())
                    .map(new Func1<Long, Integer>() {
                        @Override
                        public Integer call(final Long version) {
                            final DBHelper helper = DBHelper.getInstance(appContext);
                            try {
                                // All updates share one transaction, so a SQLException part-way
                                // leaves every order unchanged. That error is rethrown as a
                                // RuntimeException and reaches the subscriber as onError.
                                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                                    @Override
                                    public Integer call() throws Exception {
                                        // One timestamp is shared by the whole batch, so all
                                        // reordered rows carry the same update time.
                                        Date syncDatetime = new Date();
                                        Dao<BooksType, String> booksTypeDao = helper.getBooksTypeDao();
                                        for (BooksType booksType : booksTypes) {
                                            // The stored row is reloaded and only its time, flag,
                                            // version and order are changed, so other fields in
                                            // the passed objects are not written.
                                            BooksType syncedType = booksTypeDao.queryForId(booksType.getBooksId());
                                            if (syncedType != null) {
                                                syncedType.setUpdateTime(syncDatetime);
                                                // Operation type 1 replaces the row's flag unless it
                                                // is the delete flag 2. The order sent in the list is
                                                // copied onto the stored row.
                                                if (syncedType.getOperationType() != 2) {
                                                    syncedType.setOperationType(1);
                                                }
                                                syncedType.setVersion(version + 1);
                                                syncedType.setOrder(booksType.getOrder());
                                                booksTypeDao.update(syncedType);
                                            }
                                        }
                                        return booksTypes.size();
                                    }
                                });
                            } catch (SQLException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
        }
    }
}
