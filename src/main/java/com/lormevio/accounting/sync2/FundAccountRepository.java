/*
 * Reads and writes fund accounts, and the charges, loans and reminders tied to them, in the local
 * ORMLite database, stamping rows with version numbers so a sync step can pick out what changed.
 * Queries are wrapped in RxJava Observables whose work runs only when subscribed, on the
 * subscribing thread, and emits one result or an error. Most writes first ask the version service
 * for the user's last version, then stamp every row they touch with that value plus one, mostly
 * inside one transaction. Deletion here is a flag: operatortype becomes 2 and the row stays, and
 * only deleteUserFundAccounts removes rows. Three writers (deleteFundAccount, mergeFundAccount,
 * deleteLoanOwedAccount) lock on the FundAccount class object so they can't interleave with each
 * other.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.lormevio.accounting.service.AccountService;
import com.lormevio.accounting.service.SyncVersionService;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class FundAccountRepository implements AccountService {
    private Logger logger = new Logger();
    /**
     * Supplies the user's last sync version as an Observable; writers map over it and stamp rows
     * with that value plus one, so changed rows rank above what was last synced.
     */
    private SyncVersionService versionSource;

    public FundAccountRepository(SyncVersionService versionSource) {
        this.versionSource = versionSource;
    }

    /**
     * Emits the first account whose cparent is null, or null when there is none; the delete flag
     * isn't checked, and no order is given, so which top-level row comes first is up to the
     * database.
     */
    @Override
    public Observable<FundAccount> getDefaultFundAccount(final Context context) {
        // Only the application context is captured, so a subscription that runs later doesn't keep
        // the caller's own context alive.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<FundAccount>() {
            @Override
            public void call(Subscriber<? super FundAccount> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> qb = dbHelper.getFundAccountDao().queryBuilder();
                    qb.where().isNull("cparent");
                    FundAccount fundAccount = qb.queryForFirst();
                    subscriber.onNext(fundAccount);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getDefaultFundAccount failed", e);
                    subscriber.onError(e);
                }
            }
        });

    }

    /**
     * Emits every account with a null cparent (top-level rows), deleted ones included, in no set
     * order; an empty list when none match.
     */
    @Override
    public Observable<List<FundAccount>> getParentFundAccounts(final Context context) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<FundAccount>>() {
            @Override
            public void call(Subscriber<? super List<FundAccount>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> qb = dbHelper.getFundAccountDao().queryBuilder();
                    qb.where().isNull("cparent");
                    List<FundAccount> fundAccounts = qb.query();
                    subscriber.onNext(fundAccounts);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getParentFundAccounts failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the user's child accounts (cparent set), skipping rows flagged 2 and rows whose
     * cparent is 10 or 11.
     */
    @Override
    public Observable<List<FundAccount>> getUserFundAccounts(final Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<FundAccount>>() {
            @Override
            public void call(Subscriber<? super List<FundAccount>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> qb = dbHelper.getFundAccountDao().queryBuilder();
                    qb.where().isNotNull("cparent").and().ne("cparent", 10)
                            .and().ne("cparent", 11)
                            .and().ne("operatortype", 2)
                            .and().eq("cuserid", user.getUserId());
                    // Adding 0 makes SQLite compare iorder as a number, so 9 sorts before 10 even
                    // if stored as text; ties then go by oldest add date, then newest write date.
                    qb.orderByRaw(" iorder + 0 asc ")
                            .orderBy("cadddate",true)
                            .orderBy("cwritedate", false);
                    List<FundAccount> fundAccounts = qb.query();
                    subscriber.onNext(fundAccounts);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getUserFundAccounts failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Flags the account as deleted and, when updateCharges is true, its charges and linked loans
     * too, all in one transaction; emits the number of rows changed, or 0 if the account isn't in
     * the database or the transaction fails.
     */
    @Override
    public Observable<Integer> deleteFundAccount(final Context context, final FundAccount fundAccount, final boolean updateCharges) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, fundAccount.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long aLong) {
                        // The class lock keeps this from running alongside mergeFundAccount or
                        // deleteLoanOwedAccount on the same table.
                        synchronized (FundAccount.class) {
                            final DBHelper dbHelper = DBHelper.getInstance(appContext);
                            final long version = aLong;
                            try {
                                // Any exception inside the callable rolls the whole transaction
                                // back, so the account and its charges are flagged together or not
                                // at all.
                                return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                    @Override
                                    public Integer call() throws Exception {
                                        int result = 0, count;
                                        Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
                                        FundAccount actDb = fundAccountDao.queryForId(fundAccount.getFundId());
                                        // An account not found by id changes nothing and counts as
                                        // 0 rows.
                                        if (actDb == null) return 0;
                                        Date now = new Date();
                                        actDb.setOperationType(2);
                                        // All rows touched here share version + 1, so a later
                                        // getSyncFundAccount with the old version sees them.
                                        actDb.setVersion(version + 1);
                                        actDb.setAddDate(now);
                                        actDb.setUpdateTime(now);
                                        result += dbHelper.getFundAccountDao().update(actDb);
                                        if (updateCharges) {
                                            // This must run before the bulk update below: it looks
                                            // up this account's unflagged charges, and once the
                                            // bulk update has flagged them with 2 it would find
                                            // none.
                                            count = deleteFundAccountCharges(dbHelper, version + 1, fundAccount);
                                            result += count;
                                            //删除该账户下的流水
                                            UpdateBuilder<UserCharge, String> chargeUpdate = dbHelper.getUserChargeDao().updateBuilder();
                                            chargeUpdate.updateColumnValue("operatortype", 2);
                                            chargeUpdate.updateColumnValue("iversion", version + 1);
                                            chargeUpdate.updateColumnValue("cwritedate", now);
                                            // and(3) joins the three preceding clauses with AND:
                                            // this fund, not yet flagged, this user.
                                            chargeUpdate.where().eq("ifunsid", fundAccount.getFundId()).ne("operatortype", 2)
                                                    .eq("cuserid", fundAccount.getUser()).and(3);
                                            result += chargeUpdate.update();
                                        }
                                        return result;
                                    }
                                });
                            } catch (SQLException e) {
                                // A failure is only logged; the Observable still emits 0 rather
                                // than an error.
                                logger.error("saveFundAccountMoney failed", e);
                            }
                            return 0;
                        }
                    }
                });
    }
    //todo 这里删除了账户相关的记录，但是没有把窗体通知更新账户余额，这个careful
    public static int deleteFundAccountCharges(DBHelper dbHelper, long version, FundAccount fundAccount) throws SQLException {
        // Flags the partner of each type 3/4 charge in the account and every charge and loan tied
        // to the account's type 2 charges, using the version passed in as is (the caller already
        // adds one); returns the total rows changed and leaves the account's own charges to the
        // caller.
        int result = 0;
        QueryBuilder<UserCharge, String> qbc = dbHelper.getUserChargeDao().queryBuilder();
        // and(3) ANDs the fund, the not-flagged test and the bill type set {3, 4}.
        qbc.where().eq("ifunsid", fundAccount.getFundId())
                .ne("operatortype", 2).in("ibillid", new Object[]{"3", "4"})
                .and(3);//查询账单类型为3和4的记录
        List<UserCharge> charges = qbc.query();
        Date now = new Date();
        Calendar c = Calendar.getInstance();
        //先删除转入转出记录
        UpdateBuilder<UserCharge, String> urcuc = dbHelper.getUserChargeDao().updateBuilder();
        urcuc.updateColumnValue("operatortype", 2);
        urcuc.updateColumnValue("iversion", version);
        urcuc.updateColumnValue("cwritedate", now);
        // 删除与之配对的另一条记录
        for (UserCharge charge : charges) {
            // A charge of bill type 3 looks for its partner of type 4, and any other id in the
            // result (only 4 can occur) looks for type 3.
            String billType = "3".equals(charge.getBillType().getId()) ? "4" : "3";
            // The partner is matched by write time within one second either side of this charge's
            // update time: 10:00:05.400 gives a window from 10:00:04.400 to 10:00:06.400, and SQL
            // BETWEEN includes both ends.
            c.setTime(charge.getUpdateTime());
            //往前后展开一秒
            c.add(Calendar.SECOND, -1);
            long start = c.getTimeInMillis();
            c.add(Calendar.SECOND, 2);
            long end = c.getTimeInMillis();
            // Each where() call starts a fresh set of conditions on the same builder, so the three
            // column values set above are reused for every charge; and(6) ANDs all six clauses,
            // and no fund id is among them, so the partner may sit in another account.
            urcuc.where().eq("ibillid", billType).eq("cuserid", charge.getUser().getUserId()).eq("imoney", charge.getMoney())
                    .eq("cbilldate", charge.getDate()).ne("operatortype", 2)
                    .between("cwritedate", new Date(start), new Date(end)).and(6);
            result += urcuc.update();
        }

        //查询出债务或者借贷类型
        qbc = dbHelper.getUserChargeDao().queryBuilder();
        // Second pass: distinct cid values of the user's type 2 charges in this account, rows with
        // no cid left out.
        qbc.where().eq("ifunsid", fundAccount.getFundId()).eq("cuserid", fundAccount.getUser())
                .eq("ichargetype", 2).isNotNull("cid").and(4);
        // Only cid is selected, so each returned row carries just that column, and getTypeId on it
        // yields the id used below.
        charges = qbc.distinct().selectColumns(new String[]{"cid"}).query();
        for (UserCharge charge : charges) {
            //删除该借贷相关的流水
            String id = charge.getTypeId();
            UpdateBuilder<UserCharge, String> typeUpdate = dbHelper.getUserChargeDao().updateBuilder();
            typeUpdate.updateColumnValue("operatortype", 2);
            typeUpdate.updateColumnValue("iversion", version);
            typeUpdate.updateColumnValue("cwritedate", now);
            // Flags every unflagged charge sharing this cid, whatever account it belongs to.
            typeUpdate.where().ne("operatortype", 2).eq("cid", id).and(2);
            result += typeUpdate.update();
            //删除借贷和债务对应的借贷表
            UpdateBuilder<LoanOwed, String> loanUpdate = dbHelper.getLoanOwedDao().updateBuilder();
            loanUpdate.updateColumnValue("operatortype", 2);
            loanUpdate.updateColumnValue("iversion", version);
            loanUpdate.updateColumnValue("cwritedate", now);
            // The LoanOwed row whose loanid equals the same id is flagged as well.
            loanUpdate.where().eq("loanid", id).ne("operatortype", 2).and(2);
            result += loanUpdate.update();
        }
        return result;
    }

    /**
     * Emits the child account (cparent set) with this id for the user, or null; flagged rows are
     * not filtered out.
     */
    @Override
    public Observable<FundAccount> getFundAccountById(final Context context, final User user, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<FundAccount>() {
            @Override
            public void call(Subscriber<? super FundAccount> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> qb = dbHelper.getFundAccountDao().queryBuilder();
                    qb.where().eq("cfundid", fundId).and().isNotNull("cparent")
                            .and().eq("cuserid", user.getUserId());
                    FundAccount fundAccount = qb.queryForFirst();
                    subscriber.onNext(fundAccount);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getFundAccountById failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits every account of the user whose iversion is above the given version, deleted ones
     * included, so deletions are sent on too.
     */
    @Override
    public Observable<List<FundAccount>> getSyncFundAccount(final Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<FundAccount>>() {
            @Override
            public void call(Subscriber<? super List<FundAccount>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> qb = dbHelper.getFundAccountDao().queryBuilder();
                    // The User object itself is passed as the value here rather than its id.
                    qb.where().eq("cuserid", user).and()
                            .gt("iversion", version);
                    List<FundAccount> fundAccounts = qb.query();
                    subscriber.onNext(fundAccounts);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncFundAccount failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Applies accounts received from sync in one transaction under the class lock; returns true
     * when the list is null or empty without touching the database, true on success, and false if
     * an SQLException escapes.
     */
    @Override
    public boolean mergeFundAccount(Context context, final List<FundAccount> mergeData, final long baseVersion, final long nextBaseVersion) {
        boolean result = true;
        if (mergeData == null || mergeData.size() == 0) {
            return result;
        }
        final Context appContext = context.getApplicationContext();
        synchronized (FundAccount.class) {
            final DBHelper dbHelper = DBHelper.getInstance(appContext);
            try {
                result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<FundAccount, String> fundAccount = dbHelper.getFundAccountDao();
                        FundAccount searchDb;
                        UpdateBuilder<FundAccount, String> ub = fundAccount.updateBuilder();
                        // Local rows changed since the last sync are moved above the new base:
                        // with baseVersion 5 and nextBaseVersion 9, local rows at 6 and 7 become
                        // 10. This runs before the loop, so merged rows keep the version they
                        // arrived with; no user filter is applied.
                        ub.updateColumnValue("iversion", nextBaseVersion + 1);
                        ub.where().gt("iversion", baseVersion);
                        ub.update();
                        for (FundAccount item : mergeData) {
                            // Rebuilds the item's foreign references before it is written through
                            // the DAO.
                            item.restoreForeignId();
                            searchDb = fundAccount.queryForId(item.getFundId());
                            // An account unknown locally is inserted as received.
                            if (searchDb == null) {
                                fundAccount.create(item);
                            } else {
                                // A locally flagged row is never overwritten; an incoming delete
                                // always wins; otherwise the incoming row wins only with a
                                // strictly later update time, so equal times keep the local copy.
                                if (searchDb.getOperationType() == 2) {//已经删除的记录就不变了
                                } else if (item.getOperationType() == 2) {
                                    fundAccount.update(item);
                                } else if (searchDb.getUpdateTime().getTime() < item.getUpdateTime().getTime()) {
                                    fundAccount.update(item);
                                }
                            }
                        }
                        logger.d("mergeFundAccount check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                // Any failure rolls the transaction back and the method reports false.
                logger.error("mergeFundAccount failed", e);
                result = false;
            }
        }
        return result;
    }

    /**
     * Removes every account row of the user outright, whatever its flag, and returns the number
     * deleted; an SQLException goes to the caller, and no version is stamped.
     */
    @Override
    public int deleteUserFundAccounts(Context context, User user) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        DeleteBuilder<FundAccount, String> deleteBuilder = dbHelper.getFundAccountDao().deleteBuilder();
        deleteBuilder.where().eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    /**
     * Emits true when another unflagged account of the same user already has this name.
     */
    @Override
    public Observable<Boolean> checkFundAccountNameExists(final Context context, final FundAccount fundAccount) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> qb = dbHelper.getFundAccountDao().queryBuilder();
                    // Excluding the account's own id lets an account keep its current name without
                    // a clash.
                    qb.where().ne("cfundid", fundAccount.getFundId()).and()
                            .eq("cacctname", fundAccount.getAccountName())
                            .and().eq("cuserid", fundAccount.getUser())
                            .and().ne("operatortype", 2);
                    FundAccount searchFa = qb.queryForFirst();
                    subscriber.onNext(searchFa != null);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("checkFundAccountNameExists failed", e);
                    // On failure the error is passed on to subscribers instead of a value.
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Saves a new display order: each account is reloaded from the database and only its order is
     * copied from the list, then it is stamped as modified with version + 1, all in one
     * transaction.
     */
    @Override
    public Observable<Integer> updateFundAccountsOrder(Context context, final List<FundAccount> fundAccounts) {
        final Context appContext = context.getApplicationContext();
        // A null or empty list emits 0 at once, without asking for a version.
        if (fundAccounts == null || fundAccounts.size() == 0) {
            return Observable.just(0);
        }
        // The version is looked up for the first account's user only, so the list is expected to
        // hold one user's accounts.
        User user = fundAccounts.get(0).getUser();
        return versionSource.getLastVersion(appContext, user.getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                final long version = aLong;
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date now = new Date();
                            Dao<FundAccount, String> dao = dbHelper.getFundAccountDao();
                            FundAccount dbFa;
                            for (FundAccount fa : fundAccounts) {
                                // Accounts not found by id are skipped, yet the count returned
                                // below still includes them.
                                dbFa = dao.queryForId(fa.getFundId());
                                if (dbFa != null) {
                                    dbFa.setUpdateTime(now);
                                    // A row deleted meanwhile keeps its delete flag 2.
                                    if (dbFa.getOperationType() != 2) {
                                        dbFa.setOperationType(1);
                                    }
                                    dbFa.setVersion(version + 1);
                                    dbFa.setOrder(fa.getOrder());
                                    dao.update(dbFa);
                                }
                            }
                            // Emits the size of the list passed in, not the number of rows
                            // updated.
                            return fundAccounts.size();
                        }
                    });
                } catch (SQLException e) {
                    // Thrown inside map, the exception reaches subscribers through onError.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Emits the user's first unflagged account whose cparent equals the given id, or null when
     * there is none.
     */
    @Override
    public Observable<FundAccount> getFundAccountByParentId(final Context context, final User user, final String cparentId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<FundAccount>() {
            @Override
            public void call(Subscriber<? super FundAccount> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<FundAccount, String> qb = dbHelper.getFundAccountDao().queryBuilder();
                    // and(3) ANDs the parent id, the user and the not-flagged test.
                    FundAccount fundAccount = qb.where().eq("cparent", cparentId)
                            .eq("cuserid",user.getUserId()).ne("operatortype",2)
                            .and(3)
                            .queryForFirst();
                    subscriber.onNext(fundAccount);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getFundAccountByParentId failed -\u003e", e);
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Hides a loan account and, when delRelevantRecord is true, flags the loans, reminders and
     * charges the caller passes; emits the rows changed, one per record plus the account update.
     */
    @Override
    public Observable<Integer> deleteLoanOwedAccount(Context context, final User user, final FundAccount fundAccount, final List<LoanOwed>
            loanOwes, final List<Remind> reminds, final List<UserCharge> charges, final boolean delRelevantRecord) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, fundAccount.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long aLong) {
                        // The same class lock as deleteFundAccount and mergeFundAccount.
                        synchronized (FundAccount.class) {
                            final DBHelper dbHelper = DBHelper.getInstance(appContext);
                            final long version = aLong;
                            try {
                                return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                    @Override
                                    public Integer call() throws Exception {
                                        Date now = new Date();
                                        long addVersion = version + 1;
                                        int result = 0;
                                        Dao<FundAccount, String> fundAccountDao = dbHelper.getFundAccountDao();
                                        Dao<LoanOwed, String> loanDao = dbHelper.getLoanOwedDao();
                                        Dao<UserCharge, String> chargeDao = dbHelper.getUserChargeDao();
                                        Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                                        if (delRelevantRecord) {
                                            // With delRelevantRecord true, loanOwes and reminds
                                            // must not be null, since size() is called on them;
                                            // charges may be null.
                                            if (loanOwes.size() > 0) {
                                                for (LoanOwed loan : loanOwes) {
                                                    loan.setOperationType(2);
                                                    loan.setVersion(addVersion);
                                                    loan.setWriteDate(now);
                                                    loanDao.update(loan);
                                                    result++;
                                                }
                                            }
                                            if (reminds.size() > 0) {
                                                for (Remind remind : reminds) {
                                                    remind.setOperationType(2);
                                                    remind.setVersion(addVersion);
                                                    remind.setUpdateTime(now);
                                                    remindDao.update(remind);
                                                    result++;
                                                }
                                            }
                                            if (null != charges && charges.size() > 0) {
                                                for (UserCharge charge : charges) {
                                                    charge.setUpdateTime(now);
                                                    charge.setOperationType(2);
                                                    charge.setVersion(addVersion);
                                                    chargeDao.update(charge);
                                                    result++;
                                                }
                                            }
                                        }
                                        // The account itself is not flagged 2: it is hidden and
                                        // marked modified, so sync still carries it as a live row.
                                        fundAccount.setIsDisplay(FundAccount.DISPLAY_NO);
                                        fundAccount.setOperationType(1);
                                        fundAccount.setVersion(addVersion);
                                        fundAccount.setUpdateTime(now);
                                        result += fundAccountDao.update(fundAccount);
                                        return result;

                                    }
                                });
                            } catch (SQLException e) {
                                logger.error("deleteLoanOwedAccount failed", e);
                                // Rethrown so that subscribers get onError; the transaction has
                                // rolled back.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
    }

    /**
     * Does what deleteLoanOwedAccount does, but finds the related loans, reminders and charges
     * itself; it runs without the class lock and takes the version for the given user.
     */
    @Override
    public Observable<Integer> queryAndDeleteLoanOwedAccount(Context context, final User user, final FundAccount fundAccount, final boolean
            delRelevantRecord) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, user.getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                // This outer result is never raised; the callable declares its own. A failed
                // transaction is logged and emits 0 instead of an error.
                int result = 0;
                try {
                    final DBHelper dbHelper = DBHelper.getInstance(appContext);
                    final long version = aLong;
                    return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date now = new Date();
                            long addVersion = version + 1;
                            int result = 0;
                            Dao<FundAccount, String> dbAccountDao = dbHelper.getFundAccountDao();
                            Dao<LoanOwed, String> dbLoanDao = dbHelper.getLoanOwedDao();
                            Dao<UserCharge, String> dbChargeDao = dbHelper.getUserChargeDao();
                            Dao<Remind, String> dbRemindDao = dbHelper.getRemindDao();
                            if (delRelevantRecord) {
                                // Loans whose cthefundid is this account, for this user, not yet
                                // flagged.
                                List<LoanOwed> listLoans = dbLoanDao.queryBuilder().where()
                                        .eq("cthefundid", fundAccount.getFundId()).eq("cuserid", user.getUserId())
                                        .ne("operatortype", 2).and(3)
                                        .query();
                                List<Remind> listReminds = new ArrayList<>();
                                Remind remind;
                                for (LoanOwed loan : listLoans) {
                                    // Reminders come from each loan's own remind reference; loans
                                    // without one add nothing.
                                    remind = loan.getRemind();
                                    if (remind != null) {
                                        listReminds.add(remind);
                                    }
                                }
                                List<UserCharge> listCharges = new ArrayList<>();
                                for (LoanOwed loan : listLoans) {
                                    // Charges of type 2 whose cid is the loan id, one query per
                                    // loan, gathered before anything is flagged.
                                    List<UserCharge> recordCharges = dbChargeDao.queryBuilder().where()
                                            .eq("cuserid", user.getUserId()).eq("ichargetype", 2)
                                            .eq("cid", loan.getLoanId()).ne("operatortype", 2)
                                            .and(4)
                                            .query();
                                    if (recordCharges.size() > 0) {
                                        listCharges.addAll(recordCharges);
                                    }
                                }

                                if (listLoans.size() > 0) {
                                    for (LoanOwed loan : listLoans) {
                                        loan.setOperationType(2);
                                        loan.setVersion(addVersion);
                                        loan.setWriteDate(now);
                                        dbLoanDao.update(loan);
                                        result++;
                                    }
                                }
                                if (listReminds.size() > 0) {
                                    for (Remind item : listReminds) {
                                        item.setOperationType(2);
                                        item.setVersion(addVersion);
                                        item.setUpdateTime(now);
                                        dbRemindDao.update(item);
                                        result++;
                                    }
                                }
                                if (listCharges.size() > 0) {
                                    for (UserCharge charge : listCharges) {
                                        charge.setUpdateTime(now);
                                        charge.setOperationType(2);
                                        charge.setVersion(addVersion);
                                        dbChargeDao.update(charge);
                                        result++;
                                    }
                                }
                            }
                            // As in deleteLoanOwedAccount, the account is hidden and marked
                            // modified, not flagged 2.
                            fundAccount.setIsDisplay(FundAccount.DISPLAY_NO);
                            fundAccount.setOperationType(1);
                            fundAccount.setVersion(addVersion);
                            fundAccount.setUpdateTime(now);
                            result += dbAccountDao.update(fundAccount);
                            return result;
                        }
                    });
                } catch (SQLException e) {
                    // Logged only; the Observable emits 0.
                    logger.error("deleteLoanOwedAccount failed->", e);
                }
                return result;
            }
        });
    }


    /**
     * Marks the passed account as modified with version + 1 and the current time, and writes it by
     * id; emits the rows updated.
     */
    @Override
    public Observable<Integer> updateFundAccount(Context context, final FundAccount fundAccount) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, fundAccount.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    // The caller's own object is changed here, so it keeps the new version, flag
                    // and time afterwards.
                    fundAccount.setVersion(aLong + 1);
                    fundAccount.setOperationType(1);
                    fundAccount.setUpdateTime(new Date());
                    // Runs outside a transaction and without the class lock; it is a single
                    // update.
                    return dbHelper.getFundAccountDao().update(fundAccount);
                } catch (SQLException e) {
                    logger.error("update budget failed ->", e);
                    // The wrapped exception reaches subscribers through onError.
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
