/*
 * Keeps loans and debts, and the bookkeeping charges paired with them, in the local ORMLite
 * database, and exposes each operation as an RxJava Observable. Each write first asks the version
 * service for the user's last sync version. It then stamps, in one transaction, the loan, its
 * reminder and every charge it touches with that version plus one and an operation type, so a
 * later sync can select the changes by version. Charges are created in pairs on the loan's own
 * fund and a counter fund, and the pair shares one timestamp that later edits and deletes use to
 * find a charge's partners. Deleting a loan or a change only marks rows with operation type 2, and
 * the read methods skip such rows, apart from the lookup by id and the sync query.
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
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.LoanOwedRepository;
import com.lormevio.accounting.service.SyncVersionService;
import com.lormevio.accounting.util.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

// operation types: 0 = added, 1 = edited, 2 = deleted
public class LoanOwedManager implements LoanOwedRepository {

    /**
     * Source of the user's last sync version. Each write method maps this Observable's emission
     * into a database transaction, so nothing is written until it emits.
     */
    private SyncVersionService versionSource;
    /**
     * Failures are logged here. Some methods then return 0 instead of failing, while others
     * rethrow so the subscriber gets onError.
     */
    private Logger logger = new Logger();

    public LoanOwedManager(SyncVersionService versionSource) {
        this.versionSource = versionSource;
    }

    /**
     * Creates the loan plus two opening charges of the same amount, all stamped with lastVersion +
     * 1: a last version of 41 gives every new row version 42. Both charges point back at the loan
     * through charge type 2 and the loan id, one on the target fund and one on this fund. Returns
     * the summed row counts of the creates, or 0 when the transaction fails with an SQLException,
     * which is logged rather than passed to the subscriber.
     */
    @Override
    public Observable<Integer> addLoanOwed(Context context, final LoanOwed loanOwed) {
        // Only the application context is captured by the deferred work below.
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, loanOwed.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                // The class-wide lock serializes this write, within this process, with
                // mergeLoanOweds and the change-charge methods that take the same lock.
                synchronized (LoanOwed.class) {
                    final long lastVersion = aLong;
                    try {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        // callInTransaction commits only if the callable returns normally; any
                        // exception rolls back every create made inside it.
                        return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                Date now = new Date();
                                // The same version goes on the loan and on both charges, so a sync
                                // query by version returns them together.
                                long version = lastVersion + 1;
                                loanOwed.setWriteDate(now);
                                loanOwed.setVersion(version);
                                Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                                Dao<Remind, String> remindDao = dbHelper.getRemindDao();
                                Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                // Charges get a timestamp one second after the loan's write date,
                                // and both charges share this exact value. The sibling lookups in
                                // the change methods compare cwritedate against a charge's update
                                // time to find the charges created together.
                                Date cdate = new Date(now.getTime() + 1000);
                                UserCharge charge1 = new UserCharge(UUID.randomUUID().toString());
                                UserCharge charge2 = new UserCharge(UUID.randomUUID().toString());
                                // Type 0 puts bill 4 on the target fund and bill 3 on this fund;
                                // any other type swaps the two bill ids but keeps the funds, so
                                // charge1 always sits on the target fund.
                                if (loanOwed.getType() == 0) {
                                    charge1.setBillType(new BillType("4"));
                                    charge1.setFundAccount(loanOwed.getTargetFund());
                                    charge2.setBillType(new BillType("3"));
                                    charge2.setFundAccount(loanOwed.getThisFund());
                                } else {
                                    charge1.setBillType(new BillType("3"));
                                    charge1.setFundAccount(loanOwed.getTargetFund());
                                    charge2.setBillType(new BillType("4"));
                                    charge2.setFundAccount(loanOwed.getThisFund());
                                }
                                // Apart from bill type and fund, the two charges carry identical
                                // fields: the loan's own date as bill date, the full loan amount,
                                // its memo and operation type 0.
                                charge1.setDate(loanOwed.getLoanOwedDate());
                                charge1.setUpdateTime(cdate);
                                charge1.setClientAddDate(cdate);
                                charge1.setMoney(loanOwed.getLoanOwedMoney());
                                charge1.setMemo(loanOwed.getMemo());
                                charge1.setOperationType(0);
                                charge1.setUser(loanOwed.getUser());
                                charge1.setVersion(version);
                                // Charge type 2 with the loan id as type id is how every query in
                                // this class ties a charge to its loan (ichargetype = 2 and cid =
                                // loan id).
                                charge1.setType(2);
                                charge1.setTypeId(loanOwed.getLoanId());
                                charge2.setDate(loanOwed.getLoanOwedDate());
                                charge2.setUpdateTime(cdate);
                                charge2.setClientAddDate(cdate);
                                charge2.setMoney(loanOwed.getLoanOwedMoney());
                                charge2.setMemo(loanOwed.getMemo());
                                charge2.setOperationType(0);
                                charge2.setUser(loanOwed.getUser());
                                charge2.setVersion(version);
                                charge2.setType(2);
                                charge2.setTypeId(loanOwed.getLoanId());
                                // A reminder row is created only when one is attached, so the sum
                                // has four create counts instead of three.
                                if (loanOwed.getRemind() != null) {
                                    return loanOwedDao.create(loanOwed) + userChargeDao.create(charge1) + userChargeDao.create(charge2) +
                                            remindDao.create(loanOwed.getRemind());
                                } else {
                                    return loanOwedDao.create(loanOwed) + userChargeDao.create(charge1) + userChargeDao.create(charge2);
                                }
                            }
                        });
                    } catch (SQLException e) {
                        // The error is swallowed and the Observable emits 0 instead of failing, so
                        // callers must treat 0 as a failed save.
                        logger.error("addLoanOwed failed", e);
                    }
                    // Reached only after an SQLException, because the try block returns the
                    // transaction's result.
                    return 0;
                }
            }
        });
    }

    /**
     * Lists one user's live loans on the given own fund. isEnd 0 or 1 filters on iend and sorts by
     * newest borrow date, then by larger amount. Any other value, such as -1, returns rows of
     * every iend, with lower iend first. The query runs on each subscription and emits one list,
     * or onError on an SQLException.
     */
    @Override
    public Observable<List<LoanOwed>> getLoanOweds(Context context, User user, String iFundId, int isEnd) {
        final Context appContext = context.getApplicationContext();
        final String fundId = iFundId;
        final int type = isEnd;
        // Observable.create defers the query until subscription, and a second subscriber runs it
        // again.
        return Observable.create(new Observable.OnSubscribe<List<LoanOwed>>() {
            @Override
            public void call(Subscriber subscriber) {
                // The raw Subscriber is cast so that runQuery can call the typed onNext.
                runQuery((Subscriber<? super List<LoanOwed>>) subscriber);
            }

            public void runQuery(Subscriber<? super List<LoanOwed>> subscriber) {
                try {
                    DBHelper h = DBHelper.getInstance(appContext);
                    Dao<LoanOwed, String> loanOwedDao = h.getLoanOwedDao();
                    QueryBuilder<LoanOwed, String> qb = loanOwedDao.queryBuilder();
                    // Only 0 and 1 are treated as an explicit iend filter.
                    if (type == 1 || type == 0) {
                        // and(4) joins the four clauses added before it with AND. The number must
                        // match the clauses added above, or the where builder combines them
                        // wrongly or throws.
                        qb.where().eq("cuserid", user.getUserId())
                                .eq("cthefundid", fundId)
                                .eq("iend", type).ne("operatortype", 2).and(4);
                        qb.orderBy("cborrowdate", false)
                                .orderBy("jmoney", false);
                    } else {
                        // Same filter without the iend clause, so the count drops to 3.
                        qb.where().eq("cuserid", user.getUserId())
                                .eq("cthefundid", fundId)
                                .ne("operatortype", 2).and(3);
                        // iend ascending comes first so that rows with iend 0 precede those with
                        // 1, and within each group the borrow date and amount order from the other
                        // branch applies.
                        qb.orderBy("iend", true).orderBy("cborrowdate", false)
                                .orderBy("jmoney", false);
                    }
                    // query() yields an empty list when nothing matches, and that list is emitted
                    // as is.
                    subscriber.onNext(qb.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getLoanOwed failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits the loan with the given id, or null when none matches. Unlike the other reads, this
     * one does not filter out rows with operation type 2.
     */
    @Override
    public Observable<LoanOwed> getLoanOwedById(Context context, String loanId) {
        final Context appContext = context.getApplicationContext();
        final String loanOwedId = loanId;
        return Observable.create(new Observable.OnSubscribe<LoanOwed>() {
            @Override
            public void call(Subscriber subscriber) {
                runQuery((Subscriber<? super LoanOwed>) subscriber);
            }

            public void runQuery(Subscriber<? super LoanOwed> subscriber) {
                try {
                    DBHelper h = DBHelper.getInstance(appContext);
                    Dao<LoanOwed, String> loanOwedDao = h.getLoanOwedDao();
                    QueryBuilder<LoanOwed, String> qb = loanOwedDao.queryBuilder();
                    qb.where().eq("loanid", loanOwedId);
                    // queryForFirst returns null for no match, and that null is passed to onNext.
                    subscriber.onNext(qb.queryForFirst());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getBudgetById failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Saves an edited loan, keeps its charges in step, then applies remindOperation to the
     * reminder. A nonzero diff adds a new pair of charges for the absolute value of diff. A zero
     * diff instead rewrites the fund, date and memo of the existing bill 3 and 4 charges. The
     * result counts charge writes plus loan and reminder rows. An SQLException is rethrown as a
     * RuntimeException, so the Observable ends with onError rather than emitting 0.
     */
    @Override
    public Observable<Integer> updateLoanOwedAddRemind(Context context, User user, LoanOwed loanOwed, final int remindOperation, final Remind remind, final double diff) {
        final Context appContext = context.getApplicationContext();
        final User u = user;
        final LoanOwed loanOwed1 = loanOwed;
        // This method does not take the LoanOwed class lock that addLoanOwed and mergeLoanOweds
        // hold.
        return versionSource.getLastVersion(appContext, u.getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                try {
                    final long lastVersion = aLong;
                    final DBHelper h = DBHelper.getInstance(appContext);
                    return TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date now = new Date();
                            long version = lastVersion + 1;
                            // Before any row is written, the loan and any reminder get the same
                            // new version and operation type 1.
                            loanOwed1.setVersion(version);
                            loanOwed1.setOperationType(1);
                            loanOwed1.setWriteDate(now);
                            if (remind != null) {
                                remind.setUpdateTime(now);
                                remind.setOperationType(1);
                                remind.setVersion(version);
                            }
                            Dao<LoanOwed, String> loanOwedDao = h.getLoanOwedDao();
                            Dao<UserCharge, String> userChargeDao = h.getUserChargeDao();
                            Dao<Remind, String> remindDao = h.getRemindDao();
                            int count = 0;
                            // diff is a double, so any nonzero value, positive or negative, takes
                            // this branch and adds charges instead of editing the opening ones.
                            if (diff != 0) {
                                UserCharge charge1 = new UserCharge(UUID.randomUUID().toString());
                                UserCharge charge2 = new UserCharge(UUID.randomUUID().toString());
                                Date cdate = new Date(now.getTime() + 1000);
                                // Bill ids follow the sign of diff and the loan type. For type 0,
                                // diff 50 gives charge1 bill 10 on the target fund and charge2
                                // bill 9 on this fund, each for 50. diff -50 swaps the two bills
                                // and still records 50 through Math.abs. Any other loan type
                                // mirrors this.
                                if (loanOwed1.getType() == 0) {
                                    if (diff > 0) {
                                        charge1.setBillType(new BillType("10"));
                                        charge2.setBillType(new BillType("9"));
                                    } else {
                                        charge1.setBillType(new BillType("9"));
                                        charge2.setBillType(new BillType("10"));
                                    }
                                } else {
                                    if (diff > 0) {
                                        charge1.setBillType(new BillType("9"));
                                        charge2.setBillType(new BillType("10"));
                                    } else {
                                        charge1.setBillType(new BillType("10"));
                                        charge2.setBillType(new BillType("9"));
                                    }
                                }
                                charge1.setDate(loanOwed1.getLoanOwedDate());
                                charge1.setUpdateTime(cdate);
                                charge1.setClientAddDate(cdate);
                                charge1.setFundAccount(loanOwed1.getTargetFund());
                                // The charge carries only the amount; the direction of the change
                                // is encoded in the bill id chosen above.
                                charge1.setMoney(Math.abs(diff));
                                charge1.setMemo(loanOwed1.getMemo());
                                charge1.setOperationType(0);
                                charge1.setUser(u);
                                charge1.setVersion(version);
                                charge1.setType(2);
                                charge1.setTypeId(loanOwed1.getLoanId());
                                userChargeDao.create(charge1);
                                charge2.setDate(loanOwed1.getLoanOwedDate());
                                charge2.setUpdateTime(cdate);
                                charge2.setClientAddDate(cdate);
                                charge2.setFundAccount(loanOwed1.getThisFund());
                                charge2.setMoney(Math.abs(diff));
                                charge2.setMemo(loanOwed1.getMemo());
                                charge2.setOperationType(0);
                                charge2.setUser(u);
                                charge2.setVersion(version);
                                charge2.setType(2);
                                charge2.setTypeId(loanOwed1.getLoanId());
                                userChargeDao.create(charge2);
                                // count is set to 2 directly rather than summed from the create
                                // results.
                                count = 2;
                            } else {
                                // With no amount change, the existing opening charges are found by
                                // bill id 3 or 4 and re-pointed at the loan's current funds, date
                                // and memo. Their money stays unchanged.
                                UserCharge charge1 = null, charge2 = null;
                                Date cdate = new Date(now.getTime() + 1000);
                                QueryBuilder<UserCharge, String> ucBuilder = userChargeDao.queryBuilder();
                                // Five clauses: this user, charge type 2, this loan, bill 3 or 4,
                                // and not deleted.
                                List<UserCharge> list = ucBuilder.where().eq("cuserid", user.getUserId())
                                        .eq("ichargetype", 2)
                                        .eq("cid", loanOwed1.getLoanId())
                                        .in("ibillid", "3", "4")
                                        .ne("operatortype", 2).and(5).query();
                                // The mapping mirrors addLoanOwed: for type 0 the bill 4 charge is
                                // charge1 on the target fund, and for other types the bill 3
                                // charge is. If several rows share a bill id, the last one in the
                                // list wins.
                                for (UserCharge userCharge : list) {
                                    String billId = userCharge.getBillType().getId();
                                    if (loanOwed1.getType() == 0) {
                                        if (billId.equals("4")) {
                                            charge1 = userCharge;
                                        } else {
                                            charge2 = userCharge;
                                        }
                                    } else {
                                        if (billId.equals("3")) {
                                            charge1 = userCharge;
                                        } else {
                                            charge2 = userCharge;
                                        }
                                    }
                                }
                                // A charge that was not found is skipped, so count is 0, 1 or 2 at
                                // this point.
                                if (charge1 != null) {
                                    charge1.setFundAccount(loanOwed1.getTargetFund());
                                    charge1.setDate(loanOwed1.getLoanOwedDate());
                                    charge1.setUpdateTime(cdate);
                                    charge1.setMemo(loanOwed1.getMemo());
                                    charge1.setOperationType(1);
                                    charge1.setVersion(version);
                                    userChargeDao.update(charge1);
                                    count++;
                                }
                                if (charge2 != null) {
                                    charge2.setFundAccount(loanOwed1.getThisFund());
                                    charge2.setDate(loanOwed1.getLoanOwedDate());
                                    charge2.setUpdateTime(cdate);
                                    charge2.setMemo(loanOwed1.getMemo());
                                    charge2.setOperationType(1);
                                    charge2.setVersion(version);
                                    userChargeDao.update(charge2);
                                    count++;
                                }
                            }
                            // remindOperation 1 needs a non-null remind to create, 2 and 3 both
                            // update the existing reminder row, and any other value sets count to
                            // 0 and writes no loan row.
                            if (remindOperation == 0) {// 只更新借贷
                                count = count + loanOwedDao.update(loanOwed1);
                            } else if (remindOperation == 1) {// 更新借贷+提醒
                                count = count + (loanOwedDao.update(loanOwed1) + remindDao.create(remind));
                            } else if (remindOperation == 2) {// 更新借贷+提醒
                                count = count + (loanOwedDao.update(loanOwed1) + remindDao.update(remind));
                            } else if (remindOperation == 3) {// 更新借贷+提醒
                                count = count + (loanOwedDao.update(loanOwed1) + remindDao.update(remind));
                            } else {
                                count = 0;
                            }
                            return count;
                        }
                    });
                } catch (SQLException e) {
                    logger.error("updateLoanOwedAddRemind failed ->" + u, e);
                    // The RuntimeException lets RxJava's map turn the failure into onError;
                    // callInTransaction has already rolled back.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Closes a loan. It marks the loan edited with the new version, sets its reminder to state 0,
     * and records settling charges for btnMoney dated at the loan's end date, plus a fee charge
     * when migrateFee is nonzero. For the same loan type, the bill ids are the reverse of those
     * addLoanOwed uses. The end date and other end fields must already be set on loanOwed by the
     * caller, since this method only stamps version, operation type and write date. An
     * SQLException becomes onError.
     */
    @Override
    public Observable<Integer> endLoanOwed(Context context, User user, LoanOwed loanOwed, final double btnMoney, final double migrateFee) {
        final Context appContext = context.getApplicationContext();
        final User u = user;
        final LoanOwed loanOwed1 = loanOwed;
        return versionSource.getLastVersion(appContext, u.getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                try {
                    final long lastVersion = aLong;
                    final DBHelper h = DBHelper.getInstance(appContext);
                    return TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date now = new Date();
                            // Every row written below carries this one version, e.g. 42 after a
                            // last version of 41.
                            long version = lastVersion + 1;
                            loanOwed1.setVersion(version);
                            loanOwed1.setOperationType(1);
                            loanOwed1.setWriteDate(now);
                            Dao<LoanOwed, String> loanOwedDao = h.getLoanOwedDao();
                            Dao<UserCharge, String> userChargeDao = h.getUserChargeDao();
                            Dao<Remind, String> remindDao = h.getRemindDao();
                            int count = 0;
                            // The reminder is updated rather than deleted: state 0 with operation
                            // type 1, counted in the result.
                            Remind remind = loanOwed1.getRemind();
                            if (remind != null) {
                                remind.setState(0);
                                remind.setVersion(version);
                                remind.setOperationType(1);
                                remind.setUpdateTime(now);
                                count = count + remindDao.update(remind);
                            }
                            UserCharge charge1 = new UserCharge(UUID.randomUUID().toString());
                            UserCharge charge2 = new UserCharge(UUID.randomUUID().toString());
                            // Type 0 gives bill 3 on the end target fund and bill 4 on this fund,
                            // and other types swap the bill ids. The counter side uses
                            // geteTargetFund, not the getTargetFund used at creation.
                            if (loanOwed1.getType() == 0) {
                                charge1.setBillType(new BillType("3"));
                                charge1.setFundAccount(loanOwed1.geteTargetFund());
                                charge2.setBillType(new BillType("4"));
                                charge2.setFundAccount(loanOwed1.getThisFund());
                            } else {
                                charge1.setBillType(new BillType("4"));
                                charge1.setFundAccount(loanOwed1.geteTargetFund());
                                charge2.setBillType(new BillType("3"));
                                charge2.setFundAccount(loanOwed1.getThisFund());
                            }
                            // The settling charges and any fee share cdate, so they can later be
                            // matched by cwritedate.
                            Date cdate = new Date(now.getTime() + 1000);
                            charge1.setDate(loanOwed1.getEndDate());
                            charge1.setUpdateTime(cdate);
                            charge1.setClientAddDate(cdate);
                            charge1.setMoney(btnMoney);
                            charge1.setMemo(loanOwed1.getMemo());
                            charge1.setOperationType(0);
                            charge1.setUser(u);
                            charge1.setVersion(version);
                            charge1.setType(2);
                            charge1.setTypeId(loanOwed1.getLoanId());
                            charge2.setDate(loanOwed1.getEndDate());
                            charge2.setUpdateTime(cdate);
                            charge2.setClientAddDate(cdate);
                            charge2.setMoney(btnMoney);
                            charge2.setMemo(loanOwed1.getMemo());
                            charge2.setOperationType(0);
                            charge2.setUser(u);
                            charge2.setVersion(version);
                            charge2.setType(2);
                            charge2.setTypeId(loanOwed1.getLoanId());
                            // The fee charge goes only on the end target fund, with bill 5 for
                            // type 0 and 6 otherwise. For example, migrateFee 2.5 adds a third
                            // charge of 2.5 and adds one to the count.
                            if (migrateFee != 0) {
                                UserCharge charge3 = new UserCharge(UUID.randomUUID().toString());
                                if (loanOwed1.getType() == 0) {
                                    charge3.setBillType(new BillType("5"));
                                } else {
                                    charge3.setBillType(new BillType("6"));
                                }
                                charge3.setFundAccount(loanOwed1.geteTargetFund());
                                charge3.setDate(loanOwed1.getEndDate());
                                charge3.setUpdateTime(cdate);
                                charge3.setClientAddDate(cdate);
                                charge3.setMoney(migrateFee);
                                charge3.setMemo(loanOwed1.getMemo());
                                charge3.setOperationType(0);
                                charge3.setUser(u);
                                charge3.setVersion(version);
                                charge3.setType(2);
                                charge3.setTypeId(loanOwed1.getLoanId());
                                userChargeDao.create(charge3);
                                count = count + 1;
                            }
                            // The total is reminder row + fee charge + loan update + two creates,
                            // e.g. 5 when both a reminder and a fee are present.
                            return count + (loanOwedDao.update(loanOwed1) + userChargeDao.create(charge1) + userChargeDao.create(charge2));
                        }
                    });
                } catch (SQLException e) {
                    logger.error("endLoanOwed failed ->" + u, e);
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Marks a loan, its reminder and every live charge tied to it (charge type 2, cid = loan id,
     * any bill id) with operation type 2 and the new version, so sync can send the deletes. No row
     * is removed. Returns the number of rows updated. An SQLException becomes a RuntimeException
     * and reaches the subscriber as onError.
     */
    @Override
    public Observable<Integer> deleteLoanOwed(Context context, final LoanOwed loanOwed) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, loanOwed.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                try {
                    final long lastVersion = aLong;
                    final DBHelper h = DBHelper.getInstance(appContext);
                    return TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date now = new Date();
                            // The loan, reminder and all its charges share this version, so they
                            // sync as one set.
                            long version = lastVersion + 1;
                            Dao<LoanOwed, String> loanOwedDao = h.getLoanOwedDao();
                            Dao<Remind, String> remindDao = h.getRemindDao();
                            Dao<UserCharge, String> userChargeDao = h.getUserChargeDao();
                            loanOwed.setOperationType(2);
                            loanOwed.setVersion(version);
                            loanOwed.setWriteDate(now);
                            Remind remind = loanOwed.getRemind();
                            int count = 0;
                            if (remind != null) {
                                remind.setOperationType(2);
                                remind.setVersion(version);
                                remind.setUpdateTime(now);
                                count = count + remindDao.update(remind);
                            }
                            QueryBuilder<UserCharge, String> ucBuilder = userChargeDao.queryBuilder();
                            // There is no user filter here; the loan id alone selects the charges,
                            // including change and fee charges added after creation.
                            List<UserCharge> list = ucBuilder.where().eq("ichargetype", 2).eq("cid", loanOwed.getLoanId()).
                                    ne("operatortype", 2).and(3).query();
                            // Each charge is updated on its own and counted as one, whatever the
                            // update call returns.
                            for (UserCharge userCharge : list) {
                                userCharge.setUpdateTime(now);
                                userCharge.setOperationType(2);
                                userCharge.setVersion(version);
                                userChargeDao.update(userCharge);
                                count = count + 1;
                            }
                            // The loan row is saved last with operation type 2 and added to the
                            // count.
                            return count + loanOwedDao.update(loanOwed);
                        }
                    });
                } catch (SQLException e) {
                    logger.error("deleteLoanOwed failed ->", e);
                    throw new RuntimeException(e);
                }
            }
        });
    }


    /**
     * Emits all live loans of the user whose own fund (cthefundid) is the given account. No
     * ordering is applied.
     */
    @Override
    public Observable<List<LoanOwed>> getLoanOwedsInAccount(Context context, User user, FundAccount fundAccount) {
        final Context appContext = context.getApplicationContext();
        final User u = user;
        final FundAccount fa = fundAccount;
        return Observable.create(new Observable.OnSubscribe<List<LoanOwed>>() {
            @Override
            public void call(Subscriber subscriber) {
                runQuery((Subscriber<? super List<LoanOwed>>) subscriber);
            }

            public void runQuery(Subscriber<? super List<LoanOwed>> subscriber) {
                DBHelper h = DBHelper.getInstance(appContext);
                try {
                    Dao<LoanOwed, String> loanOwedDao = h.getLoanOwedDao();
                    QueryBuilder<LoanOwed, String> qb = loanOwedDao.queryBuilder();
                    qb.where().eq("cthefundid", fa.getFundId())
                            .eq("cuserid", u.getUserId())
                            .ne("operatortype", 2)
                            .and(3);
                    subscriber.onNext(qb.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getLoanOwedInAccount failed", e);
                    subscriber.onError(e);
                }
            }

        });
    }

    /**
     * Finds the user's live loan linked to a reminder id, or emits null when none matches. If
     * several loans share the reminder, only the first match is emitted.
     */
    @Override
    public Observable<LoanOwed> getLoanOwedByRemindId(Context context, User user, String remindId) {
        final Context appContext = context.getApplicationContext();
        final User u = user;
        final String reId = remindId;
        return Observable.create(new Observable.OnSubscribe<LoanOwed>() {
            @Override
            public void call(Subscriber subscriber) {
                runQuery((Subscriber<? super LoanOwed>) subscriber);
            }

            public void runQuery(Subscriber<? super LoanOwed> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                    QueryBuilder<LoanOwed, String> qb = loanOwedDao.queryBuilder();
                    qb.where().eq("cremindid", reId)
                            .eq("cuserid", u.getUserId())
                            .ne("operatortype", 2)
                            .and(3);
                    subscriber.onNext(qb.queryForFirst());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    // This read prints the stack trace instead of using the logger, then still
                    // passes the error to onError.
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }

        });
    }

    /**
     * Emits every row for the user with iversion strictly greater than lastVersion, including rows
     * with operation type 2, so deletions are uploaded too. For example, lastVersion 41 returns
     * rows at 42 and above.
     */
    @Override
    public Observable<List<LoanOwed>> getSyncLoanOweds(Context context, User user, long lastVersion) {
        final Context appContext = context.getApplicationContext();
        final User u = user;
        final long version = lastVersion;
        return Observable.create(new Observable.OnSubscribe<List<LoanOwed>>() {

            @Override
            public void call(Subscriber subscriber) {
                runQuery((Subscriber<? super List<LoanOwed>>) subscriber);
            }

            public void runQuery(Subscriber<? super List<LoanOwed>> subscriber) {
                DBHelper h = DBHelper.getInstance(appContext);
                try {
                    Dao<LoanOwed, String> loanOwedDao = h.getLoanOwedDao();
                    QueryBuilder<LoanOwed, String> qb = loanOwedDao.queryBuilder();
                    // and() between two clauses joins them with AND, the same as and(2).
                    qb.where().eq("cuserid", u).and().gt("iversion", version);
                    subscriber.onNext(qb.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncLoanOweds failed -> ", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Merges loans received from sync into the local table in one transaction, under the class
     * lock. Null or empty input returns true without touching the database. An SQLException is
     * logged, the transaction rolls back and the method returns false.
     */
    @Override
    public boolean mergeLoanOweds(Context context, final List<LoanOwed> loanOweds, final long updateVer, final long lastVer) {
        if (loanOweds == null || loanOweds.size() == 0) {
            return true;
        }
        // Stays false unless the transaction returns normally.
        boolean success = false;
        final Context appContext = context.getApplicationContext();
        synchronized (LoanOwed.class) {
            final DBHelper dbHelper = DBHelper.getInstance(appContext);
            try {
                success = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                        UpdateBuilder<LoanOwed, String> ub = loanOwedDao.updateBuilder();
                        // First every local row with iversion above updateVer is set to lastVer +
                        // 1. With updateVer 40 and lastVer 45, rows at 41 or higher all become 46,
                        // so they stay above lastVer for the next sync query.
                        ub.updateColumnValue("iversion", lastVer + 1);
                        ub.where().gt("iversion", updateVer);
                        ub.update();
                        for (LoanOwed loanOwed : loanOweds) {
                            loanOwed.restoreForeignId();
                            LoanOwed dbLoanOwed = loanOwedDao.queryForId(loanOwed.getLoanId());
                            // A loan id not yet known locally is inserted as received, whatever
                            // its operation type.
                            if (dbLoanOwed == null) {
                                loanOwedDao.create(loanOwed);
                            } else {
                                // A locally deleted row is never revived or overwritten by the
                                // incoming copy.
                                if (dbLoanOwed.getOperationType() == 2) {
                                    continue;
                                }
                                // An incoming delete always replaces a live local row.
                                if (loanOwed.getOperationType() == 2) {
                                    loanOwedDao.update(loanOwed);
                                } else {
                                    // Otherwise the newer write date wins, and on a tie the local
                                    // row is kept. With a local time of 1000 ms, an incoming 2000
                                    // ms updates the row and an incoming 500 ms is ignored.
                                    if (dbLoanOwed.getWriteDate().getTime() < loanOwed.getWriteDate().getTime()) {
                                        loanOwedDao.update(loanOwed);
                                    }
                                }
                            }
                        }
                        logger.d("mergeLoanOweds check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                logger.error("mergeLoanOweds failed", e);
            }
        }
        return success;
    }

    /**
     * Removes every loan row of the user from the table, regardless of operation type, and returns
     * the deleted count, or -1 when an SQLException occurs. It runs synchronously on the caller's
     * thread, uses the context as passed, and leaves charges and reminders in place.
     */
    @Override
    public int deleteUserLoanOweds(Context context, User user) {
        int count = -1;
        try {
            DBHelper dbHelper = DBHelper.getInstance(context);
            Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
            DeleteBuilder<LoanOwed, String> deleteBuilder = loanOwedDao.deleteBuilder();
            deleteBuilder.where().eq("cuserid", user.getUserId());
            count = deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Lists the live charges of a loan, newest bill date first, then newest write date. It keeps
     * only charges on the loan's own fund, plus fee charges with bill 5 or 6 on any fund. The
     * other half of each pair is left out.
     */
    @Override
    public Observable<List<UserCharge>> getChangeUserCharges(Context context, User user, final LoanOwed loanOwed) {
        final Context appContext = context.getApplicationContext();
        final User u = user;
        return Observable.create(new Observable.OnSubscribe<List<UserCharge>>() {

            @Override
            public void call(Subscriber subscriber) {
                runQuery((Subscriber<? super List<UserCharge>>) subscriber);
            }

            public void runQuery(Subscriber<? super List<UserCharge>> subscriber) {
                DBHelper h = DBHelper.getInstance(appContext);
                try {
                    Dao<UserCharge, String> userChargeDao = h.getUserChargeDao();
                    QueryBuilder<UserCharge, String> qb = userChargeDao.queryBuilder();
                    qb.where().eq("cuserid", u.getUserId()).eq("ichargetype", 2)
                            .eq("cid", loanOwed.getLoanId())
                            .ne("operatortype", 2).and(4);
                    // Sorting happens in the query, so the filtering loop keeps that order.
                    qb.orderBy("cbilldate", false).orderBy("cwritedate", false);
                    List<UserCharge> uclist = qb.query();
                    List<UserCharge> rlist = new ArrayList<UserCharge>();
                    for (UserCharge uc : uclist) {
                        String billId = uc.getBillType().getId();
                        // Each charge's fund and the loan's own fund must be non-null for this
                        // comparison.
                        if (uc.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                            rlist.add(uc);
                        } else if (billId.equals("5") || billId.equals("6")) {
                            rlist.add(uc);
                        }
                    }
                    subscriber.onNext(rlist);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getChangeUcList failed->", e);
                    subscriber.onError(e);
                }
            }
        });

    }

    /**
     * Records a partial change of the loan amount. The loan money drops by con, and a pair of
     * charges for con is written on fundAccount and on the loan's own fund. When fee is nonzero, a
     * fee charge for fee goes on the target fund. For example, money 1000 and con 300 leaves 700.
     * Returns the row count, or 0 on a logged SQLException.
     */
    @Override
    public Observable<Integer> generateChangeCharge(Context context, final LoanOwed loanOwed, final FundAccount fundAccount, final Date date0, final double con, final double fee, final String memo) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, loanOwed.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                synchronized (LoanOwed.class) {
                    final long lastVersion = aLong;
                    try {
                        final DBHelper h = DBHelper.getInstance(appContext);
                        int count = TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                int count = 0;
                                Date now = new Date();
                                long version = lastVersion + 1;
                                Dao<LoanOwed, String> loanOwedDao = h.getLoanOwedDao();
                                Dao<UserCharge, String> userChargeDao = h.getUserChargeDao();
                                // The loan money is changed in memory first and saved by the
                                // update in the return statement.
                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - con);
                                loanOwed.setOperationType(1);
                                loanOwed.setWriteDate(now);
                                loanOwed.setVersion(version);
                                UserCharge uc1 = new UserCharge(UUID.randomUUID().toString());
                                UserCharge uc2 = new UserCharge(UUID.randomUUID().toString());
                                // Type 0 puts bill 7 on fundAccount and bill 8 on this fund, and
                                // other types swap them. generateAdditionalLoanOwed uses the
                                // opposite assignment.
                                if (loanOwed.getType() == 0) {
                                    uc1.setBillType(new BillType("7"));
                                    uc1.setFundAccount(fundAccount);
                                    uc2.setBillType(new BillType("8"));
                                    uc2.setFundAccount(loanOwed.getThisFund());
                                } else {
                                    uc1.setBillType(new BillType("8"));
                                    uc1.setFundAccount(fundAccount);
                                    uc2.setBillType(new BillType("7"));
                                    uc2.setFundAccount(loanOwed.getThisFund());
                                }
                                // uc1, uc2 and uc3 share one cdate. updateChangeLoanOwed and
                                // deleteChangeLoanOwed find the partners of one of them by this
                                // cwritedate.
                                Date cdate = new Date(now.getTime() + 1000);
                                uc1.setDate(date0);
                                uc1.setUpdateTime(cdate);
                                uc1.setClientAddDate(cdate);
                                uc1.setMoney(con);
                                uc1.setMemo(memo);
                                uc1.setOperationType(0);
                                uc1.setUser(loanOwed.getUser());
                                uc1.setVersion(version);
                                uc1.setType(2);
                                uc1.setTypeId(loanOwed.getLoanId());
                                uc2.setDate(date0);
                                uc2.setUpdateTime(cdate);
                                uc2.setClientAddDate(cdate);
                                uc2.setMoney(con);
                                uc2.setMemo(memo);
                                uc2.setOperationType(0);
                                uc2.setUser(loanOwed.getUser());
                                uc2.setVersion(version);
                                uc2.setType(2);
                                uc2.setTypeId(loanOwed.getLoanId());
                                // The fee charge has bill 5 for type 0 and 6 otherwise, sits on
                                // the target fund, and is not subtracted from the loan money.
                                if (fee != 0) {
                                    UserCharge uc3 = new UserCharge(UUID.randomUUID().toString());
                                    if (loanOwed.getType() == 0) {
                                        uc3.setBillType(new BillType("5"));
                                    } else {
                                        uc3.setBillType(new BillType("6"));
                                    }
                                    uc3.setFundAccount(loanOwed.getTargetFund());
                                    uc3.setDate(date0);
                                    uc3.setUpdateTime(cdate);
                                    uc3.setClientAddDate(cdate);
                                    uc3.setMoney(fee);
                                    uc3.setMemo(memo);
                                    uc3.setOperationType(0);
                                    uc3.setUser(loanOwed.getUser());
                                    uc3.setVersion(version);
                                    uc3.setType(2);
                                    uc3.setTypeId(loanOwed.getLoanId());
                                    userChargeDao.create(uc3);
                                    count = count + 1;
                                }
                                return count + (loanOwedDao.update(loanOwed) + userChargeDao.create(uc1) + userChargeDao.create(uc2));
                            }
                        });
                        return count;
                    } catch (SQLException e) {
                        logger.error("generateChangeCharge failed", e);
                    }
                    return 0;
                }

            }
        });
    }

    /**
     * Edits one charge of a change pair. It backs the charge's old amount out of the loan and
     * applies con instead, then rewrites the charge, its partner and any fee charge with the new
     * amount, date, memo and version. Partners are the live charges of the same loan whose
     * cwritedate equals this charge's update time, other than the charge itself. One partner means
     * no fee, and two mean the other half plus a fee. Returns the row count, or 0 on a logged
     * SQLException.
     */
    @Override
    public Observable<Integer> updateChangeLoanOwed(Context context, final UserCharge userCharge, final FundAccount newFund, final Date date0, final double con, final double fee, final String memo) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, userCharge.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                synchronized (LoanOwed.class) {
                    final long lastVersion = aLong;
                    try {
                        final DBHelper h = DBHelper.getInstance(appContext);
                        int count = TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                Date now = new Date();
                                long version = lastVersion + 1;
                                Dao<LoanOwed, String> loanOwedDao = h.getLoanOwedDao();
                                Dao<UserCharge, String> userChargeDao = h.getUserChargeDao();
                                // The loan is reloaded by the charge's type id, so the amount is
                                // recomputed from the stored row, not from any copy the caller
                                // holds.
                                LoanOwed loanOwed = loanOwedDao.queryForId(userCharge.getTypeId());
                                String billId = userCharge.getBillType().getId();
                                // The sign depends on which side was edited and on its bill id.
                                // For type 0, a charge on this fund with bill 7, loan money 1000,
                                // old amount 200 and con 300 gives 1000 - 200 + 300 = 1100. The
                                // same charge on the other fund would give 1000 + 200 - 300 = 900.
                                // Type 1 uses bill 8 in the same place.
                                if (userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                                    if (loanOwed.getType() == 0) {
                                        if (billId.equals("7")) {
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - userCharge.getMoney() + con);
                                        } else {
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + userCharge.getMoney() - con);
                                        }
                                    } else {
                                        if (billId.equals("8")) {
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - userCharge.getMoney() + con);
                                        } else {
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + userCharge.getMoney() - con);
                                        }
                                    }
                                } else {
                                    if (loanOwed.getType() == 0) {
                                        if (billId.equals("7")) {
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + userCharge.getMoney() - con);
                                        } else {
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - userCharge.getMoney() + con);
                                        }
                                    } else {
                                        if (billId.equals("8")) {
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + userCharge.getMoney() - con);
                                        } else {
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - userCharge.getMoney() + con);
                                        }
                                    }
                                }
                                loanOwed.setOperationType(1);
                                loanOwed.setWriteDate(now);
                                loanOwed.setVersion(version);
                                QueryBuilder<UserCharge, String> ucBuilder = userChargeDao.queryBuilder();
                                // This must run before userCharge's update time is replaced below,
                                // because the match uses the current value. The code expects one
                                // or two partners.
                                List<UserCharge> list = ucBuilder.where().eq("ichargetype", 2).eq("cid", loanOwed.getLoanId())
                                        .eq("cwritedate", userCharge.getUpdateTime())
                                        .ne("ichargeid", userCharge.getChargeId())
                                        .ne("operatortype", 2).and(5).query();
                                UserCharge uc1 = null, uc2 = null;
                                // A single partner leaves uc2 null, so the fee branches below are
                                // skipped.
                                if (list.size() == 1) {
                                    uc1 = list.get(0);
                                } else {
                                    String firstBillId = list.get(0).getBillType().getId();
                                    // the fee charge (bill 5 or 6) goes to uc2
                                    if (firstBillId.equals("5") || firstBillId.equals("6")) {
                                        uc2 = list.get(0);
                                        uc1 = list.get(1);
                                    } else {
                                        uc1 = list.get(0);
                                        uc2 = list.get(1);
                                    }
                                }
                                Date cdate = new Date(now.getTime() + 1000);
                                // The charge, partner and fee all get cdate as update time, so
                                // after this edit they still share one cwritedate and can be found
                                // together again.
                                userCharge.setMoney(con);
                                userCharge.setMemo(memo);
                                userCharge.setDate(date0);
                                userCharge.setOperationType(1);
                                userCharge.setUpdateTime(cdate);
                                userCharge.setVersion(version);
                                uc1.setMoney(con);
                                uc1.setMemo(memo);
                                uc1.setDate(date0);
                                uc1.setOperationType(1);
                                uc1.setUpdateTime(cdate);
                                uc1.setVersion(version);
                                // This count is separate from the outer one and only records the
                                // fee charge update.
                                int count = 0;
                                if (uc2 != null) {
                                    // A fee of 0 marks the existing fee charge deleted. Otherwise
                                    // the fee charge takes the new fee, date, memo and newFund.
                                    if (fee == 0) {
                                        uc2.setOperationType(2);
                                        uc2.setUpdateTime(cdate);
                                        uc2.setVersion(version);
                                    } else {
                                        uc2.setMoney(fee);
                                        uc2.setMemo(memo);
                                        uc2.setDate(date0);
                                        uc2.setFundAccount(newFund);
                                        uc2.setOperationType(1);
                                        uc2.setUpdateTime(cdate);
                                        uc2.setVersion(version);
                                    }
                                    userChargeDao.update(uc2);
                                    count = count + 1;
                                }
                                // If the edited charge sat on the loan's own fund, its partner
                                // moves to newFund. Otherwise the edited charge moves to newFund
                                // and the partner is put back on the loan's own fund.
                                if (userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                                    uc1.setFundAccount(newFund);
                                    if (uc2 != null) {
                                        uc2.setFundAccount(newFund);
                                    }
                                } else {
                                    userCharge.setFundAccount(newFund);
                                    if (uc2 != null) {
                                        uc2.setFundAccount(newFund);
                                    }
                                    uc1.setFundAccount(loanOwed.getThisFund());
                                }
                                // userCharge and uc1 are saved here, after their funds are set;
                                // the fee charge was saved earlier.
                                return loanOwedDao.update(loanOwed) + userChargeDao.update(userCharge) + userChargeDao.update(uc1) + count;
                            }
                        });
                        return count;
                    } catch (SQLException e) {
                        logger.error("updateChangeLoanOwed failed", e);
                    }
                    return 0;
                }
            }
        });
    }

    /**
     * Undoes one change entry. It removes the charge's effect on the loan money and marks the
     * charge and every partner sharing its update time as deleted. For type 0, a charge on this
     * fund with bill 7 for 200 and loan money 1000 drops the loan to 800, and any other bill on
     * that side raises it to 1200. Returns loan update + charge update + partners, or 0 on a
     * logged SQLException.
     */
    @Override
    public Observable<Integer> deleteChangeLoanOwed(Context context, final UserCharge userCharge) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, userCharge.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                synchronized (LoanOwed.class) {
                    final long lastVersion = aLong;
                    try {
                        final DBHelper h = DBHelper.getInstance(appContext);
                        return TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                Date now = new Date();
                                long version = lastVersion + 1;
                                Dao<LoanOwed, String> loanOwedDao = h.getLoanOwedDao();
                                Dao<UserCharge, String> userChargeDao = h.getUserChargeDao();
                                LoanOwed loanOwed = loanOwedDao.queryForId(userCharge.getTypeId());
                                // Type 1 mirrors type 0 with bills 7 and 8 swapped on each side.
                                if (loanOwed.getType() == 0) {
                                    if (userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                                        if (userCharge.getBillType().getId().equals("7")) {
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - userCharge.getMoney());
                                        } else {
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + userCharge.getMoney());
                                        }
                                    } else {
                                        if (userCharge.getBillType().getId().equals("8")) {
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - userCharge.getMoney());
                                        } else {
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + userCharge.getMoney());
                                        }
                                    }
                                } else {
                                    if (userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                                        if (userCharge.getBillType().getId().equals("8")) {
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - userCharge.getMoney());
                                        } else {
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + userCharge.getMoney());
                                        }
                                    } else {
                                        if (userCharge.getBillType().getId().equals("7")) {
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() - userCharge.getMoney());
                                        } else {
                                            loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + userCharge.getMoney());
                                        }
                                    }
                                }
                                // Reversing the amount still counts as an edit of the loan, so it
                                // gets operation type 1, not 2.
                                loanOwed.setOperationType(1);
                                loanOwed.setWriteDate(now);
                                loanOwed.setVersion(version);
                                QueryBuilder<UserCharge, String> ucBuilder = userChargeDao.queryBuilder();
                                // This lookup uses userCharge's current update time, so it has to
                                // run before that time is overwritten with cdate.
                                List<UserCharge> list = ucBuilder.where().eq("ichargetype", 2).eq("cid", loanOwed.getLoanId())
                                        .eq("cwritedate", userCharge.getUpdateTime())
                                        .ne("ichargeid", userCharge.getChargeId())
                                        .ne("operatortype", 2).and(5).query();
                                int count = 0;
                                Date cdate = new Date(now.getTime() + 1000);
                                userCharge.setOperationType(2);
                                userCharge.setUpdateTime(cdate);
                                userCharge.setVersion(version);
                                // Every partner, including a fee charge, is marked deleted with
                                // the same cdate and version.
                                for (UserCharge charge : list) {
                                    charge.setOperationType(2);
                                    charge.setUpdateTime(cdate);
                                    charge.setVersion(version);
                                    userChargeDao.update(charge);
                                    count = count + 1;
                                }
                                // The charge itself is saved after its partners.
                                int chargeUpdated = userChargeDao.update(userCharge);
                                return loanOwedDao.update(loanOwed) + chargeUpdated + count;
                            }
                        });
                    } catch (SQLException e) {
                        logger.error("deleteChangeLoanOwed failed", e);
                    }
                    return 0;
                }
            }
        });
    }

    /**
     * Adds money to an existing loan: the amount grows by afterMoney, e.g. 1000 + 250 = 1250. A
     * pair of charges for afterMoney is created on fundAccount and the loan's own fund, with the
     * opposite bill assignment to generateChangeCharge. No fee charge is written. Returns loan
     * update plus two creates, or 0 on a logged SQLException.
     */
    @Override
    public Observable<Integer> generateAdditionalLoanOwed(Context context, final LoanOwed loanOwed, final FundAccount fundAccount, final Date date0, final double afterMoney, final String memo) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, loanOwed.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                synchronized (LoanOwed.class) {
                    final long lastVersion = aLong;
                    try {
                        final DBHelper h = DBHelper.getInstance(appContext);
                        return TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                Date now = new Date();
                                long version = lastVersion + 1;
                                // The loan money changes in memory before the charges are built,
                                // and it is saved by the update in the return statement.
                                loanOwed.setLoanOwedMoney(loanOwed.getLoanOwedMoney() + afterMoney);
                                loanOwed.setOperationType(1);
                                loanOwed.setWriteDate(now);
                                loanOwed.setVersion(version);
                                UserCharge uc1 = new UserCharge(UUID.randomUUID().toString());
                                UserCharge uc2 = new UserCharge(UUID.randomUUID().toString());
                                if (loanOwed.getType() == 0) {
                                    uc1.setBillType(new BillType("8"));
                                    uc1.setFundAccount(fundAccount);
                                    uc2.setBillType(new BillType("7"));
                                    uc2.setFundAccount(loanOwed.getThisFund());
                                } else {
                                    uc1.setBillType(new BillType("7"));
                                    uc1.setFundAccount(fundAccount);
                                    uc2.setBillType(new BillType("8"));
                                    uc2.setFundAccount(loanOwed.getThisFund());
                                }
                                Date cdate = new Date(now.getTime() + 1000);
                                uc1.setDate(date0);
                                uc1.setUpdateTime(cdate);
                                uc1.setClientAddDate(cdate);
                                uc1.setMoney(afterMoney);
                                uc1.setMemo(memo);
                                uc1.setOperationType(0);
                                uc1.setUser(loanOwed.getUser());
                                uc1.setVersion(version);
                                uc1.setType(2);
                                uc1.setTypeId(loanOwed.getLoanId());
                                uc2.setDate(date0);
                                uc2.setUpdateTime(cdate);
                                uc2.setClientAddDate(cdate);
                                uc2.setMoney(afterMoney);
                                uc2.setMemo(memo);
                                uc2.setOperationType(0);
                                uc2.setUser(loanOwed.getUser());
                                uc2.setVersion(version);
                                uc2.setType(2);
                                uc2.setTypeId(loanOwed.getLoanId());
                                Dao<LoanOwed, String> loanOwedDao = h.getLoanOwedDao();
                                Dao<UserCharge, String> userChargeDao = h.getUserChargeDao();
                                return loanOwedDao.update(loanOwed) + userChargeDao.create(uc1) + userChargeDao.create(uc2);
                            }
                        });
                    } catch (SQLException e) {
                        logger.error("generateAdditionalLoanOwed failed", e);
                    }
                    return 0;
                }
            }
        });
    }

    /**
     * Deletes a charge and one partner, matched by user, loan and identical cwritedate, by marking
     * both with operation type 2. It then rebuilds the loan money from the deleted charge's bill
     * id and side. The partner is read with queryForFirst, so any further charge sharing the
     * timestamp stays untouched. The result adds a fixed 2 for the two charges instead of their
     * update counts. Returns 0 on a logged SQLException.
     */
    @Override
    public Observable<Integer> deleteChangeCharge(Context context, final UserCharge userCharge, final LoanOwed loanOwed) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, loanOwed.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                synchronized (LoanOwed.class) {
                    final long lastVersion = aLong;
                    try {
                        final DBHelper h = DBHelper.getInstance(appContext);
                        return TransactionManager.callInTransaction(h.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                Date now = new Date();
                                long version = lastVersion + 1;
                                Dao<LoanOwed, String> loanOwedDao = h.getLoanOwedDao();
                                Dao<UserCharge, String> userChargeDao = h.getUserChargeDao();
                                // Six clauses: user, timestamp, charge type 2, loan, not this
                                // charge, and not deleted. The query runs before userCharge's
                                // update time is replaced below, because the match uses that
                                // value.
                                UserCharge another = userChargeDao.queryBuilder().where().eq("cuserid", userCharge.getUser().getUserId())
                                        .eq("cwritedate", userCharge.getUpdateTime())
                                        .eq("ichargetype", 2)
                                        .eq("cid", loanOwed.getLoanId())
                                        .ne("ichargeid", userCharge.getChargeId())
                                        .ne("operatortype", 2).and(6).queryForFirst();
                                userCharge.setOperationType(2);
                                userCharge.setUpdateTime(now);
                                userCharge.setVersion(version);
                                userChargeDao.update(userCharge);

                                another.setOperationType(2);
                                another.setUpdateTime(now);
                                another.setVersion(version);
                                userChargeDao.update(another);

                                // The new amount is computed from the loanOwed passed in, not from
                                // a reloaded row.
                                double newLoanChange = 0;
                                String billId = userCharge.getBillType().getId();
                                // Bill 9 decides the sign. For type 0, a bill 9 charge of 100 on
                                // this fund with money 1000 gives 900, and any other bill gives
                                // 1100. On the other fund the signs flip, and type 1 flips them
                                // again.
                                if (loanOwed.getType() == 0) {
                                    if (userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                                        if (billId.equals("9")) {
                                            newLoanChange = loanOwed.getLoanOwedMoney() - userCharge.getMoney();
                                        } else {
                                            newLoanChange = loanOwed.getLoanOwedMoney() + userCharge.getMoney();
                                        }
                                    } else {
                                        if (billId.equals("9")) {
                                            newLoanChange = loanOwed.getLoanOwedMoney() + userCharge.getMoney();
                                        } else {
                                            newLoanChange = loanOwed.getLoanOwedMoney() - userCharge.getMoney();
                                        }
                                    }
                                } else {
                                    if (userCharge.getFundAccount().getFundId().equals(loanOwed.getThisFund().getFundId())) {
                                        if (billId.equals("9")) {
                                            newLoanChange = loanOwed.getLoanOwedMoney() + userCharge.getMoney();
                                        } else {
                                            newLoanChange = loanOwed.getLoanOwedMoney() - userCharge.getMoney();
                                        }
                                    } else {
                                        if (billId.equals("9")) {
                                            newLoanChange = loanOwed.getLoanOwedMoney() - userCharge.getMoney();
                                        } else {
                                            newLoanChange = loanOwed.getLoanOwedMoney() + userCharge.getMoney();
                                        }
                                    }
                                }
                                Date cdate = new Date(now.getTime() + 1000);
                                loanOwed.setLoanOwedMoney(newLoanChange);
                                loanOwed.setOperationType(1);
                                // The loan's write date is cdate, one second after the now stamped
                                // on the two deleted charges.
                                loanOwed.setWriteDate(cdate);
                                loanOwed.setVersion(version);
                                // The update count is added to a constant 2 standing for the two
                                // charge updates made above.
                                return loanOwedDao.update(loanOwed) + 2;
                            }
                        });
                    } catch (SQLException e) {
                        logger.error("deleteChangeCharge failed", e);
                    }
                    return 0;
                }
            }
        });
    }

    /**
     * Emits the newest live change charge of the loan on its own fund, restricted to bill 7 or 8
     * and ordered by bill date then write date, or null when none exists.
     */
    @Override
    public Observable<UserCharge> getLatestLoanOweCharge(Context context, User user, LoanOwed loanOwed) {
        final Context appContext = context.getApplicationContext();
        final User u = user;
        final LoanOwed lo = loanOwed;
        return Observable.create(new Observable.OnSubscribe<UserCharge>() {

            @Override
            public void call(Subscriber subscriber) {
                runQuery((Subscriber<? super UserCharge>) subscriber);
            }

            public void runQuery(Subscriber<? super UserCharge> subscriber) {
                DBHelper h = DBHelper.getInstance(appContext);
                try {
                    Dao<UserCharge, String> userChargeDao = h.getUserChargeDao();
                    QueryBuilder<UserCharge, String> qb = userChargeDao.queryBuilder();
                    qb.where().eq("cuserid", u.getUserId())
                            .eq("ichargetype", 2)
                            .eq("cid", lo.getLoanId())
                            .eq("ifunsid", lo.getThisFund().getFundId())
                            .in("ibillid", "7", "8")
                            .ne("operatortype", 2).and(6);
                    // Descending order on both columns makes the first element the latest; a tie
                    // on bill date is broken by write date.
                    qb.orderBy("cbilldate", false).orderBy("cwritedate", false);

                    List<UserCharge> ucList = qb.query();
                    // An empty result emits null through onNext rather than completing empty, so
                    // subscribers must handle a null item.
                    if (ucList.size() > 0) {
                        subscriber.onNext(ucList.get(0));
                    } else {
                        subscriber.onNext(null);
                    }
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getLatestLOCharge failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }
}
