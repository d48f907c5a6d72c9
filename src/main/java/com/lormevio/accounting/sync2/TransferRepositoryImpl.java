/*
 * Stores transfer cycles and the out/in user charges that record each transfer in the local
 * ORMLite database, answers queries over them, and merges cycles received during sync. Each write
 * first takes the user's last sync version from the SyncVersionService Observable, then in a map
 * step stamps the rows with version+1, an update time and an operation type (0 added, 1 modified,
 * 2 marked deleted) before writing. Each read wraps one query in Observable.create and emits its
 * result once. A cycle's charges carry a type id of the form cycleId-suffix, and the queries match
 * the cid column against the cycle id. Merging bumps local versions, resolves each incoming cycle
 * against the local row and then retires duplicate charge pairs.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.TransferRepository;
import com.lormevio.accounting.service.SyncVersionService;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Its only injected dependency is the version service; every database access goes through the
 * DBHelper singleton, fetched per call from the application context.
 */
public class TransferRepositoryImpl implements TransferRepository {

    /**
     * Supplies the user's last sync version as an Observable; each write maps that value to
     * version+1 and stamps it on every row it writes in that call.
     */
    private SyncVersionService versionProvider;

    private Logger logger = new Logger();

    public TransferRepositoryImpl(SyncVersionService versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * Emits the number of rows written. For cycle type -1 that is two created charges plus the
     * cycle's createOrUpdate count, otherwise just the cycle's count; for example, a -1 cycle with
     * a new id gives 1+1+1 = 3. On any failure the transaction rolls back, the error is logged and
     * 0 is emitted instead of an error, so callers must read 0 as failure.
     */
    @Override
    public Observable<Integer> addTransferCycle(final Context context, final TransferCycle transferCycle) {

        // Only the application context is captured by the callbacks, so the caller's short-lived
        // context is not held while the version Observable is pending.
        final Context appContext = context.getApplicationContext();

        // Nothing is written until the returned Observable is subscribed; the insert then runs in
        // map, once per version the service emits.
        return versionProvider.getLastVersion(appContext, transferCycle.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                // Takes the same class lock as mergeTransferCycle, so an insert and a merge cannot
                // interleave.
                synchronized (TransferCycle.class) {
                    int ret = 0;
                    try {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        // Both charges and the cycle are written in one transaction: if any of the
                        // three writes throws, none of the rows remain.
                        ret = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {

                                // Counts rows inside the transaction; the outer ret receives this
                                // value only if the transaction commits.
                                int ret = 0;

                                // One version for every row written here, so the cycle and its
                                // charges share it; for example, last version 41 gives 42 on all
                                // three rows.
                                final long newVersion = version + 1;

                                Date date = new Date();
                                // Add time and update time share a single timestamp.
                                transferCycle.setUpdateTime(date);
                                transferCycle.setAddTime(date);
                                transferCycle.setVersion(newVersion);

                                if (transferCycle.getCycleType() == -1) {        /*循环类型为-1时需要手动插入两条相关联的账单*/

                                    UserCharge outCharge;
                                    UserCharge inCharge;

                                    // "流出"账单
                                    outCharge = new UserCharge(UUID.randomUUID().toString());
                                    outCharge.setUser(transferCycle.getUser());
                                    outCharge.setFundAccount(transferCycle.getOutAccount());
                                    // The out charge uses bill type "4" on the out account; the in
                                    // charge below mirrors it with bill type "3" on the in
                                    // account, with the same money, memo and start date.
                                    outCharge.setBillType(new BillType("4"));
                                    outCharge.setMoney(transferCycle.getMoney());
                                    // Charge type 5 is the value the cycle-charge queries in this
                                    // class filter on.
                                    outCharge.setType(5);
                                    // Suffix 1 marks the first charge pair of the cycle;
                                    // updateTransferCycle and getLatestTransferCharge read the
                                    // number after the last '-' as the pair's sequence. For
                                    // example, cycle id "abc" gives "abc-1".
                                    outCharge.setTypeId(transferCycle.getCycleId() + "-" + "1");
                                    outCharge.setMemo(transferCycle.getMemo());
                                    outCharge.setDate(transferCycle.getStartDate());
                                    outCharge.setUpdateTime(date);
                                    outCharge.setClientAddDate(date);
                                    // Operation type 0 marks a newly added row.
                                    outCharge.setOperationType(0);
                                    outCharge.setVersion(newVersion);

                                    // "流入"账单
                                    inCharge = new UserCharge(UUID.randomUUID().toString());
                                    inCharge.setUser(transferCycle.getUser());
                                    inCharge.setFundAccount(transferCycle.getInAccount());
                                    inCharge.setBillType(new BillType("3"));
                                    inCharge.setMoney(transferCycle.getMoney());
                                    inCharge.setType(5);
                                    // Same type id as the out charge, which is what pairs the two
                                    // halves of one transfer.
                                    inCharge.setTypeId(transferCycle.getCycleId() + "-" + "1");
                                    inCharge.setMemo(transferCycle.getMemo());
                                    inCharge.setDate(transferCycle.getStartDate());
                                    inCharge.setUpdateTime(date);
                                    inCharge.setClientAddDate(date);
                                    inCharge.setOperationType(0);
                                    inCharge.setVersion(newVersion);

                                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();

                                    ret += userChargeDao.create(outCharge);

                                    ret += userChargeDao.create(inCharge);
                                }

                                Dao<TransferCycle, String> transferCycleDao = dbHelper.getTransferCycleDao();

                                // createOrUpdate inserts or overwrites by id; its changed-row
                                // count is added to the charge count.
                                ret += transferCycleDao.createOrUpdate(transferCycle).getNumLinesChanged();

                                return ret;
                            }
                        });
                    } catch (Exception e) {
                        // The exception is swallowed here, so the Observable emits 0 rather than
                        // an error.
                        logger.error("addTransferCycle failed", e);
                    }
                    return ret;
                }
            }
        });


    }

    /**
     * Marks the cycle as modified (operation type 1), bumps its version and updates it. When not
     * temporary and the cycle type is -1, it first creates a fresh out/in charge pair that reuses
     * the suffix of the cycle's newest charge. Emits the summed row count; after a SQLException,
     * which is only logged, it emits whatever had been counted so far. No transaction wraps these
     * writes and no class lock is taken.
     */
    @Override
    public Observable<Integer> updateTransferCycle(final Context context, final TransferCycle transferCycle, final boolean isTemporary) {

        final Context appContext = context.getApplicationContext();

        return versionProvider.getLastVersion(appContext, transferCycle.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                int ret = 0;
                Date date = new Date();

                try {

                    final long newVersion = version + 1;

                    transferCycle.setUpdateTime(date);
                    transferCycle.setOperationType(1);
                    transferCycle.setVersion(newVersion);

                    if (!isTemporary && transferCycle.getCycleType() == -1) {   /*非临时且循环类型为-1时,需要同时插入新的"流出"和"流入"账单*/

                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                        QueryBuilder<UserCharge, String> queryBuilder = userChargeDao.queryBuilder();

                        // Three clauses are pushed and then joined by where.and(3): same user,
                        // charge type 5, and a cid starting with the cycle id.
                        Where<UserCharge, String> where = queryBuilder.where();
                        where.eq("cuserid", transferCycle.getUser().getUserId()).
                                eq("ichargetype", 5).like("cid", transferCycle.getCycleId() + "%");

                        where.and(3);
                        // Newest bill date first, so index 0 is the latest charge of this cycle.
                        queryBuilder.orderBy("cbilldate", false);

                        String cid;
                        // Precondition: at least one matching charge exists. An empty list makes
                        // get(0) throw, and since only SQLException is caught, the Observable ends
                        // with that error.
                        List<UserCharge> userCharges = queryBuilder.query();

                        cid = userCharges.get(0).getTypeId();
                        // Keeps the text after the last '-'; for example, type id "abc-7" gives
                        // "7", so the new pair below is also tagged "abc-7".
                        cid = cid.substring(cid.lastIndexOf("-") + 1, cid.length());


                        UserCharge outCharge;
                        UserCharge inCharge;

                        // "流出"账单
                        outCharge = new UserCharge(UUID.randomUUID().toString());
                        outCharge.setUser(transferCycle.getUser());
                        outCharge.setFundAccount(transferCycle.getOutAccount());
                        outCharge.setBillType(new BillType("4"));
                        outCharge.setMoney(transferCycle.getMoney());
                        outCharge.setType(5);
                        // Reuses the latest suffix without incrementing it, so that cid now holds
                        // four live charges; deleteDuplicateTransferCharges retires the older pair
                        // during a merge.
                        outCharge.setTypeId(transferCycle.getCycleId() + "-" + cid);
                        outCharge.setMemo(transferCycle.getMemo());
                        outCharge.setDate(transferCycle.getStartDate());
                        outCharge.setUpdateTime(date);
                        outCharge.setClientAddDate(date);
                        outCharge.setOperationType(0);
                        outCharge.setVersion(newVersion);

                        // "流入"账单
                        inCharge = new UserCharge(UUID.randomUUID().toString());
                        inCharge.setUser(transferCycle.getUser());
                        inCharge.setFundAccount(transferCycle.getInAccount());
                        inCharge.setBillType(new BillType("3"));
                        inCharge.setMoney(transferCycle.getMoney());
                        inCharge.setType(5);
                        inCharge.setTypeId(transferCycle.getCycleId() + "-" + cid);
                        inCharge.setMemo(transferCycle.getMemo());
                        inCharge.setDate(transferCycle.getStartDate());
                        inCharge.setUpdateTime(date);
                        inCharge.setClientAddDate(date);
                        inCharge.setOperationType(0);
                        inCharge.setVersion(newVersion);

                        // Both creates run, out first, and their counts are added before the cycle
                        // update.
                        ret += userChargeDao.create(outCharge) + userChargeDao.create(inCharge);
                    }

                    // Runs for every update, whether or not charges were created.
                    final DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<TransferCycle, String> transferCycleDao = dbHelper.getTransferCycleDao();
                    ret += transferCycleDao.update(transferCycle);
                } catch (SQLException e) {
                    logger.error("updateTransferCycle failed->", e);
                }
                return ret;
            }
        });
    }

    /**
     * Soft delete: sets operation type 2, a new update time and version+1, then updates the
     * existing row. The row stays in the table with a higher version, where getSyncTransferCycles
     * still finds it, while getAllTransferCycles, which skips operation type 2, no longer returns
     * it. Emits the update count, or 0 if anything throws.
     */
    @Override
    public Observable<Integer> deleteTransferCycle(final Context context, final TransferCycle transferCycle) {

        final Context appContext = context.getApplicationContext();

        return versionProvider.getLastVersion(appContext, transferCycle.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                int ret = 0;
                Date date = new Date();
                try {
                    final DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<TransferCycle, String> transferCycleDao = dbHelper.getTransferCycleDao();
                    transferCycle.setOperationType(2);
                    transferCycle.setUpdateTime(date);
                    final long newVersion = version + 1;
                    transferCycle.setVersion(newVersion);
                    ret += transferCycleDao.update(transferCycle);
                } catch (Exception e) {
                    logger.error("deleteTransferCycle failed->", e);
                }
                return ret;
            }
        });
    }

    @Override
    public Observable<TransferCycle> getTransferCycleById(Context context, final String cycleId) {
        final Context appContext = context.getApplicationContext();
        // Emits the cycle with that id, or null when none exists, then completes; an exception
        // goes to onError and is logged.
        return Observable.create(new Observable.OnSubscribe<TransferCycle>() {
            @Override
            public void call(Subscriber<? super TransferCycle> subscriber) {
                try {
                    final DBHelper dbHelper = DBHelper.getInstance(appContext);
                    TransferCycle cycle = dbHelper.getTransferCycleDao().queryForId(cycleId);
                    subscriber.onNext(cycle);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                    logger.error("getTransferCycleById failed->", e);
                }
            }
        });
    }

    /**
     * Emits the user's transfer charges: charge type 4 or 5, bill id "3" or "4", a non-null cid
     * and not marked deleted, joined by and(5). Sorting by newest bill date and then cid ascending
     * places charges with the same date and cid next to each other. Errors reach onError without
     * being logged.
     */
    @Override
    public Observable<List<UserCharge>> getUserTransferCharges(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserCharge>>() {
            @Override
            public void call(Subscriber<? super List<UserCharge>> subscriber) {
                try {
                    final DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                    QueryBuilder<UserCharge, String> queryBuilder = userChargeDao.queryBuilder();

                    Where<UserCharge, String> where = queryBuilder.where();
                    where.eq("cuserid", user.getUserId()).
                            in("ichargetype", 4, 5).
                            in("ibillid", "3", "4").isNotNull("cid").
                            ne("operatortype", 2);

                    where.and(5);
                    queryBuilder.orderBy("cbilldate", false).orderBy("cid", true);

                    subscriber.onNext(queryBuilder.query());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Matches cid exactly against the given id, with no prefix match, plus charge type 4 or 5,
     * bill id "3" or "4" and not marked deleted; the four clauses are joined by and(4).
     */
    @Override
    public Observable<List<UserCharge>> getTransferChargesByCycleId(Context context, final String cycleId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserCharge>>() {
            @Override
            public void call(Subscriber<? super List<UserCharge>> subscriber) {
                try {
                    final DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                    QueryBuilder<UserCharge, String> queryBuilder = userChargeDao.queryBuilder();

                    Where<UserCharge, String> where = queryBuilder.where();
                    where.in("ichargetype", 4, 5).
                            eq("cid", cycleId).in("ibillid", "3", "4").
                            ne("operatortype", 2);

                    where.and(4);
                    queryBuilder.orderBy("ibillid", true);    /*"流出"账单的ibillid=4,"流入"账单的ibillid=3,按ibillid升序排列则"流入"在前;"流出"在后*/

                    subscriber.onNext(queryBuilder.query());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the user's cycles that are not of cycle type -1 and not marked deleted, latest begin
     * date first.
     */
    @Override
    public Observable<List<TransferCycle>> getAllTransferCycles(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<TransferCycle>>() {
            @Override
            public void call(Subscriber<? super List<TransferCycle>> subscriber) {
                try {
                    final DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<TransferCycle, String> transferCycleDao = dbHelper.getTransferCycleDao();
                    QueryBuilder<TransferCycle, String> queryBuilder = transferCycleDao.queryBuilder();

                    Where<TransferCycle, String> where = queryBuilder.where();
                    where.eq("cuserid", user.getUserId()).
                            ne("icycletype", -1).ne("operatortype", 2);

                    where.and(3);
                    queryBuilder.orderBy("cbegindate", false);

                    subscriber.onNext(queryBuilder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getAllTransferCycle failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the cycle's charge with the highest numeric suffix, found in two steps: a raw query
     * computes the highest suffix, then a builder query fetches the first charge whose cid equals
     * cycleId-suffix.
     */
    @Override
    public Observable<UserCharge> getLatestTransferCharge(Context context, final TransferCycle transferCycle) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<UserCharge>() {
            @Override
            public void call(Subscriber<? super UserCharge> subscriber) {
                try {
                    final DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                    String cid = transferCycle.getCycleId();
                    // substr starts at length(id)+2 to skip the cycle id and its '-', and the rest
                    // is cast to an integer before max. For example, cids "abc-1", "abc-2" and
                    // "abc-10" give 10, where comparing the suffixes as text would have picked
                    // "2".
                    String sql = "SELECT max(CAST (substr(uc.cid, length(?) + 2) AS INT) ) AS suffix FROM bk_user_charge uc WHERE uc.cuserid = ? AND uc.ichargetype = 5 AND uc.cid LIKE ?";
                    GenericRawResults<String[]> r = userChargeDao.queryRaw(sql, cid, transferCycle.getUser().getUserId(), cid + "%");
                    // With no matching charge the max is SQL NULL, the built cid ends in "null",
                    // and the lookup below emits null.
                    cid = cid + "-" + r.getResults().get(0)[0];

                    QueryBuilder<UserCharge, String> queryBuilder = userChargeDao.queryBuilder();
                    Where<UserCharge, String> where = queryBuilder.where().eq("cid", cid);

                    subscriber.onNext(where.queryForFirst());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getLatestTransferChargeInTransferCycle failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Stamps both given charges with one timestamp, version+1 and operation type 0, then creates
     * both in one transaction. Emits the sum of the two create counts, or 0 if either create
     * fails, in which case neither row is kept; such failures are not logged.
     */
    @Override
    public Observable<Integer> addTransferCharges(Context context, final UserCharge outCharge, final UserCharge inCharge) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, outCharge.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                int ret = 0;
                try {
                    final DBHelper dbHelper = DBHelper.getInstance(appContext);
                    ret = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {

                            Date date = new Date();
                            long newVersion = version + 1;

                            int ret = 0;
                            outCharge.setUpdateTime(date);
                            outCharge.setClientAddDate(date);
                            outCharge.setVersion(newVersion);
                            outCharge.setOperationType(0);

                            inCharge.setUpdateTime(date);
                            inCharge.setClientAddDate(date);
                            inCharge.setVersion(newVersion);
                            inCharge.setOperationType(0);

                            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                            ret += userChargeDao.create(outCharge);
                            ret += userChargeDao.create(inCharge);

                            return ret;
                        }
                    });
                } catch (Exception e) {
                    ret = 0;
                }
                return ret;
            }
        });
    }

    /**
     * Sets one operation type on both charges, 1 when modify is true and 2 (marked deleted) when
     * false, plus a shared update time and version+1, then updates both in one transaction. All
     * other column values come from the caller's objects as passed. Emits the summed update
     * counts, or 0 after a logged SQLException.
     */
    @Override
    public Observable<Integer> modifyOrDeleteTransferCharges(Context context, final UserCharge outCharge, final UserCharge inCharge, final boolean modify) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, outCharge.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                int ret = 0;
                try {
                    final DBHelper dbHelper = DBHelper.getInstance(appContext);
                    ret = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {

                            final long newVersion = version + 1;
                            final Date date = new Date();

                            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();

                            outCharge.setOperationType(modify ? 1 : 2);
                            inCharge.setOperationType(modify ? 1 : 2);

                            outCharge.setUpdateTime(date);
                            inCharge.setUpdateTime(date);

                            outCharge.setVersion(newVersion);
                            inCharge.setVersion(newVersion);

                            return userChargeDao.update(outCharge) + userChargeDao.update(inCharge);
                        }
                    });
                } catch (SQLException e) {
                    logger.error("modifyOrDeleteTransferCharge failed->", e);
                }
                return ret;
            }
        });
    }

    /**
     * Emits every cycle of the user whose version is above the given one, rows marked deleted
     * included; eq, and() and gt combine the two conditions.
     */
    @Override
    public Observable<List<TransferCycle>> getSyncTransferCycles(Context context, final User user, final long version) {

        final Context appContext = context.getApplicationContext();

        return Observable.create(new Observable.OnSubscribe<List<TransferCycle>>() {
            @Override
            public void call(Subscriber<? super List<TransferCycle>> subscriber) {
                try {
                    final DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<TransferCycle, String> transferCycleDao = dbHelper.getTransferCycleDao();
                    QueryBuilder<TransferCycle, String> queryBuilder = transferCycleDao.queryBuilder();

                    Where<TransferCycle, String> where = queryBuilder.where();
                    where.eq("cuserid", user).and();
                    where.gt("iversion", version);
                    subscriber.onNext(queryBuilder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncCreditRepayments failed -> ", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Merges cycles received from the server and returns true on success, false if the transaction
     * failed. It holds the same class lock as addTransferCycle, runs the version bump and the
     * per-record writes in one transaction, and calls the duplicate-charge cleanup from inside it.
     */
    @Override
    public boolean mergeTransferCycle(Context context, final List<TransferCycle> records, final long remoteVersion, final long localVersion) {

        // Null or empty input counts as success without touching the database or any versions.
        if (records == null || records.size() == 0) {
            return true;
        }

        final Context appContext = context.getApplicationContext();
        boolean ret = false;

        synchronized (TransferCycle.class) {
            try {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                ret = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {

                        Dao<TransferCycle, String> transferCycleDao = dbHelper.getTransferCycleDao();

                        UpdateBuilder<TransferCycle, String> updateBuilder;

                        /*先更新本地记录的版本号*/
                        updateBuilder = transferCycleDao.updateBuilder();
                        // Local rows newer than the remote version move to localVersion+1; for
                        // example, with remote 10 and local 15, every row at 11 to 15 becomes 16.
                        // The update has no user filter, so it applies to every matching row in
                        // the table.
                        updateBuilder.updateColumnValue("iversion", localVersion + 1);
                        updateBuilder.where().gt("iversion", remoteVersion);
                        updateBuilder.update();

                        for (TransferCycle cycle : records) {

                            cycle.restoreForeignId();

                            TransferCycle cycleExists = transferCycleDao.queryForId(cycle.getCycleId());
                            // Unknown ids are inserted as received.
                            if (cycleExists == null) {
                                transferCycleDao.create(cycle);
                                continue;
                            }

                            // A local deletion wins: once the local row is marked deleted, no
                            // incoming record changes it.
                            if (cycleExists.getOperationType() == 2) {
                                continue;
                            }

                            // An incoming deletion overwrites the local row regardless of update
                            // times.
                            if (cycle.getOperationType() == 2) {
                                transferCycleDao.update(cycle);
                                continue;
                            }

                            // Otherwise the later update time wins, and on equal times the local
                            // row is kept; both update times must be non-null.
                            if (cycleExists.getUpdateTime().getTime() < cycle.getUpdateTime().getTime()) {
                                transferCycleDao.update(cycle);
                            }
                        }

                        //去除重复的循环转帐
                        deleteDuplicateTransferCharges(appContext, localVersion);

                        logger.info("mergeTransferCycle check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                // A failure rolls back the whole merge, version bump included, and the method
                // returns false.
                logger.error("mergeTransferCycle failed", e);
            }
        }
        return ret;
    }

    /**
     * Finds each cid of the app's current user that has more than two type-5 charges not marked
     * deleted, and marks the two with the earliest cwritedate as deleted at version+1, leaving the
     * rest. Each cid is updated in its own transaction. The user comes from JZApp rather than from
     * a parameter, and a SQLException ends the scan, is printed and is not rethrown, so the
     * calling merge still commits.
     */
    public void deleteDuplicateTransferCharges(Context context, final long version) {

        try {

            final String userId = JZApp.getCurrentUser().getUserId();
            final DBHelper dbHelper = DBHelper.getInstance(context);
            final Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();

            // The group-by returns each cid with more than two live charges; addTransferCycle and
            // addTransferCharges create them two at a time, so a count above two means a later
            // pair shares the cid.
            String sql = "select uc.cid from bk_user_charge uc where uc.cuserid = ? and uc.ichargetype = 5 and uc.operatortype <> 2 group by uc.cid having count(uc.cid) > 2";
            GenericRawResults<String[]> rawResults = userChargeDao.queryRaw(sql, userId);

            final QueryBuilder<UserCharge, String> queryBuilder = userChargeDao.queryBuilder();

            for (String[] charges : rawResults.getResults()) {
                final String cid = charges[0];
                // and(4) joins the four clauses; ordering by cwritedate ascending puts the oldest
                // charges at indexes 0 and 1.
                queryBuilder.where().eq("cuserid", userId).eq("ichargetype", 5).eq("cid", cid).ne("operatortype", 2).and(4);
                queryBuilder.orderBy("cwritedate", true);

                final List<UserCharge> charges1 = queryBuilder.query();

                // The count is checked again on the fetched rows before anything is marked.
                if (charges1.size() > 2) {

                    TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {

                            //把最早的两条记录标记为删除
                            UserCharge firstOutCharge = charges1.get(0);
                            firstOutCharge.setOperationType(2);
                            // version+1 equals the localVersion+1 to which mergeTransferCycle
                            // moved the newer local cycles.
                            firstOutCharge.setVersion(version + 1);

                            userChargeDao.update(firstOutCharge);

                            UserCharge firstInCharge = charges1.get(1);
                            firstInCharge.setOperationType(2);
                            firstInCharge.setVersion(version + 1);

                            userChargeDao.update(firstInCharge);
                            return 0;
                        }
                    });
                }
            }

        } catch (SQLException e) {
            // Errors are printed to standard error rather than through logger, and are not
            // rethrown.
            e.printStackTrace();
        }

    }

    /**
     * Hard delete: physically removes every cycle row of the user, rows marked deleted included,
     * without touching versions or charges. Returns the number of rows removed, or -1 if the
     * delete failed; the given context is used as passed, not its application context.
     */
    @Override
    public int deleteUserTransferCycles(Context context, User user) {
        int count = -1;
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);
            Dao<TransferCycle, String> dao = dbHelper.getTransferCycleDao();
            DeleteBuilder<TransferCycle, String> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("cuserid", user.getUserId());
            count = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }
}
