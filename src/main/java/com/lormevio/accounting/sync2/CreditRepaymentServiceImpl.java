/*
 * Keeps credit-card instalment repayments and the user charges that belong to them, which are tied
 * to a repayment by charge type 3 and a cid equal to the repayment id. The four Observable write
 * methods run their DAO work inside the map over versionSource.getLastVersion. A write therefore
 * happens only when that Observable emits, and a throw rolls back every row of the batch. Read
 * methods wrap one query in Observable.create and pass SQL failures to onError. For sync,
 * getSyncCreditRepayments selects rows above a version for upload and mergeCreditRepayments
 * applies rows that come back.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import com.lormevio.accounting.service.CreditRepaymentService;
import com.lormevio.accounting.service.SyncVersionService;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Stores credit-card repayments and the type-3 user charges linked to them. Every query here skips
 * rows whose operator type is 2. Write methods take the next version from
 * versionSource.getLastVersion and run their writes in one transaction.
 */
public class CreditRepaymentServiceImpl implements CreditRepaymentService {

    /**
     * Used by every method for error logs; mergeCreditRepayments also logs its success through it.
     */
    private Logger logger = new Logger();

    /**
     * Gives the last version for a user id as an Observable. Each write method maps over it, so
     * the database work runs on whatever thread that Observable emits on.
     */
    private SyncVersionService versionSource;

    /**
     * Only stores the version source; no database access happens until a method is called.
     */
    public CreditRepaymentServiceImpl(SyncVersionService versionSource) {
        this.versionSource = versionSource;
    }

    /**
     * Splits a repayment into instalmentCount principal charges, plus one fee charge per
     * instalment when poundageRate is nonzero, then inserts the repayment itself and emits the
     * number of rows created. With 3 instalments and a nonzero rate the count is 3 + 3 + 1 = 7.
     */
    @Override
    public Observable<Integer> addCreditRepayment(final Context context, final CreditRepayment repayment) {
        // Taking the application context keeps the deferred work from holding the caller's
        // context, which may be an Activity that has ended by the time the Observable emits.
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, repayment.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(final Long lastVersion) {
                try {
                    // mergeCreditRepayments locks the same class object, so within this process a
                    // merge and this insert never write repayments at the same time.
                    synchronized (CreditRepayment.class) {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        int result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                // The repayment and the first instalment share lastVersion + 1,
                                // and version is bumped after each instalment. With lastVersion 10
                                // and 3 instalments the charges get 11, 12 and 13, while the
                                // repayment keeps 11.
                                long version = lastVersion + 1;
                                Dao<CreditRepayment, String> creditRepaymentDao = dbHelper.getCreditRepaymentDao();

                                repayment.setWriteDate(new Date());
                                repayment.setVersion(version);

                                Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                int execCount = 0;

                                int instalmentCount = repayment.getInstalmentCount();//分期数
                                DecimalFormat df=new DecimalFormat("0.00");
                                // Each instalment is the total divided by the count, rounded to
                                // two decimals by DecimalFormat, which rounds half-even by
                                // default. 1000 over 3 gives 333.33, so three instalments add up
                                // to 999.99.
                                double money = Double.valueOf(df.format(repayment.getRepaymentMoney() / instalmentCount));
                                // billDate starts at the apply date, so the first instalment is
                                // dated in the apply month and each later one a month after it.
                                // Calendar.add clamps the day: an apply date on the 31st gives the
                                // 28th or 29th in February, and that clamped day carries on into
                                // later months.
                                Calendar billDate = Calendar.getInstance();
                                billDate.setTime(repayment.getApplyDate());
                                // calendar starts at the current time and also moves one month per
                                // instalment, so the update and client-add times of later
                                // instalments lie in the future.
                                Calendar calendar = Calendar.getInstance();
                                for (int i = 0; i < instalmentCount; ++i) {
                                    UserCharge userCharge = new UserCharge(UUID.randomUUID().toString());
                                    userCharge.setUser(repayment.getUser());
                                    userCharge.setFundAccount(repayment.getCreditExtra().getFundAccount());//未出账单信息里面的还款账户
                                    userCharge.setBillType(new BillType("11"));//本金的账单类型。
                                    userCharge.setMoney(money);
                                    userCharge.setDate(billDate.getTime());//账单日期：下个月的账单日期
                                    userCharge.setUpdateTime(calendar.getTime());
                                    userCharge.setClientAddDate(calendar.getTime());//数据写入时间
                                    userCharge.setOperationType(0);
                                    userCharge.setVersion(version);
                                    userCharge.setType(3);
                                    userCharge.setTypeId(repayment.getRepaymentId());
                                    userChargeDao.create(userCharge);
                                    execCount++;
                                    // The fee is the whole repayment amount times the rate, not
                                    // the instalment share, so every instalment carries the same
                                    // fee. 1000 at rate 0.006 gives 6.00 each month.
                                    if (repayment.getPoundageRate() != 0) {
                                        UserCharge poundage = new UserCharge(UUID.randomUUID().toString());
                                        poundage.setUser(repayment.getUser());
                                        poundage.setFundAccount(repayment.getCreditExtra().getFundAccount());
                                        poundage.setBillType(new BillType("12"));//分期手续费的账单类型。
                                        poundage.setMoney(Double.valueOf(df.format(repayment.getRepaymentMoney() * repayment.getPoundageRate())));
                                        poundage.setDate(billDate.getTime());
                                        poundage.setUpdateTime(calendar.getTime());
                                        poundage.setClientAddDate(calendar.getTime());
                                        poundage.setOperationType(0);
                                        poundage.setVersion(version);
                                        poundage.setType(3);
                                        poundage.setTypeId(repayment.getRepaymentId());
                                        userChargeDao.create(poundage);
                                        execCount++;
                                    }
                                    // Both calendars advance together, so the bill date and write
                                    // time of instalment i are i months after their starting
                                    // values.
                                    billDate.add(Calendar.MONTH, 1);
                                    calendar.add(Calendar.MONTH, 1);
                                    version++;
                                }
                                // The repayment row is inserted after all its charges. create
                                // returns 1 for each inserted row, so this adds one to the count.
                                execCount += creditRepaymentDao.create(repayment);
                                return execCount;
                            }
                        });
                        return result;
                    }
                } catch (SQLException e) {
                    logger.error("addOrModifyCreditRepayment failed->", e);
                    // Throwing from inside map makes RxJava deliver the error to the subscriber's
                    // onError, so callers see the failure instead of a count.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Resolves a repayment from one of its charges. It loads the charge by id and uses that
     * charge's typeId, the cid shared by type-3 charges, as the repayment's primary key.
     */
    @Override
    public Observable<CreditRepayment> getCreditRepaymentByChargeId(Context context, String userChargeId) {
        final Context appContext = context.getApplicationContext();
        final String chargeId = userChargeId;
        return Observable.create(new Observable.OnSubscribe<CreditRepayment>() {
            @Override
            public void call(Subscriber<? super CreditRepayment> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    UserCharge userCharge = dbHelper.getUserChargeDao().queryForId(chargeId);
                    // queryForId returns null when no repayment has that id, and the null is
                    // passed to onNext as is.
                    CreditRepayment creditRepayment = dbHelper.getCreditRepaymentDao().queryForId(userCharge.getTypeId());
                    subscriber.onNext(creditRepayment);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getCreditRepaymentByChargeId failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Records a repayment paid by transfer. It writes two charges with the same money, memo and
     * date: bill type 4 on fundAccount and bill type 3 on transFA. Both are type 3 with cid set to
     * the repayment id, and then the repayment row is inserted. All three rows share lastVersion +
     * 1 and one timestamp.
     */
    @Override
    public Observable<Integer> generateCreditRepayCharge(final Context context, final CreditRepayment creditRepayment, final FundAccount fundAccount, final FundAccount transFA, final double money, final String memo, final Date billDate) {
        final Context appContext = context.getApplicationContext();
        final User user = creditRepayment.getUser();
        return versionSource.getLastVersion(appContext, user.getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long lastVersion) {
                // Stays 0 when the transaction throws a SQLException. The error is only logged, so
                // subscribers receive 0 rather than onError.
                int execCount = 0;
                try {
                    execCount = TransactionManager.callInTransaction(DBHelper.getInstance(appContext).getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            UserCharge uc = new UserCharge(UUID.randomUUID().toString());
                            // Both ids are random UUIDs, so one half of the pair can later be
                            // found from the other only through the shared cid, with the starting
                            // charge excluded.
                            UserCharge th = new UserCharge(UUID.randomUUID().toString());
                            long version = lastVersion + 1;
                            Date createdTime = new Date();

                            //转入的账
                            uc.setUser(user);
                            uc.setFundAccount(fundAccount);
                            uc.setBillType(new BillType("4"));
                            uc.setMoney(money);
                            uc.setMemo(memo);
                            uc.setDate(billDate);
                            uc.setUpdateTime(createdTime);
                            uc.setClientAddDate(createdTime);
                            uc.setOperationType(0);
                            uc.setVersion(version);
                            uc.setType(3);
                            uc.setTypeId(creditRepayment.getRepaymentId());

                            //转出的账目信息
                            th.setUser(user);
                            th.setFundAccount(transFA);
                            th.setBillType(new BillType("3"));
                            th.setMoney(money);
                            th.setMemo(memo);
                            th.setDate(billDate);
                            th.setUpdateTime(createdTime);
                            th.setClientAddDate(createdTime);
                            th.setOperationType(0);
                            th.setVersion(version);
                            th.setType(3);
                            th.setTypeId(creditRepayment.getRepaymentId());

                            Dao<UserCharge, String> userChargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                            Dao<CreditRepayment, String> repaymentDao = DBHelper.getInstance(appContext).getCreditRepaymentDao();
                            creditRepayment.setWriteDate(createdTime);
                            creditRepayment.setVersion(version);
                            // Java evaluates the sum left to right, so both charges are inserted
                            // before the repayment. A throw from any create aborts the
                            // transaction, and none of the three rows remain. The normal result is
                            // 3.
                            return userChargeDao.create(uc) + userChargeDao.create(th) + repaymentDao.create(creditRepayment);
                        }
                    });
                } catch (SQLException e) {
                    logger.error("generateCreditRepayCharge failed", e);
                }
                return execCount;
            }
        });
    }

    /**
     * Updates a repayment and two of its charges in one transaction. All three get operation type
     * 1 when isAddInstalment is true and 2 otherwise, plus lastVersion + 1 and one shared
     * timestamp. Other charges with the same cid are not touched. Emits the summed update counts,
     * or 0 when a SQLException rolls the transaction back and is only logged.
     */
    @Override
    public Observable<Integer> modifyCreditRepayCharge(final Context context, final CreditRepayment creditRepayment, final UserCharge creditCharge, final UserCharge userCharge, final boolean isAddInstalment) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, creditRepayment.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                int execCount = 0;
                try {
                    execCount = TransactionManager.callInTransaction(DBHelper.getInstance(appContext).getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Dao<UserCharge, String> userChargeDao = DBHelper.getInstance(appContext).getUserChargeDao();
                            Dao<CreditRepayment, String> repaymentDao = DBHelper.getInstance(appContext).getCreditRepaymentDao();
                            long version = aLong + 1;
                            Date createdTime = new Date();
                            // Type 2 is the value the account queries in this class exclude with
                            // ne("operatortype", 2). Passing false therefore hides the repayment
                            // and both charges from those reads while keeping them in the tables.
                            if (isAddInstalment) {
                                creditRepayment.setOperatorType(1);
                                creditCharge.setOperationType(1);
                                userCharge.setOperationType(1);
                            } else {
                                creditRepayment.setOperatorType(2);
                                creditCharge.setOperationType(2);
                                userCharge.setOperationType(2);
                            }
                            creditCharge.setUpdateTime(createdTime);
                            creditCharge.setVersion(version);
                            userCharge.setUpdateTime(createdTime);
                            userCharge.setVersion(version);

                            creditRepayment.setWriteDate(createdTime);
                            creditRepayment.setVersion(version);
                            return userChargeDao.update(creditCharge) + userChargeDao.update(userCharge) + repaymentDao.update(creditRepayment);
                        }
                    });
                } catch (SQLException e) {
                    logger.error("modifyCreditRepayCharge failed", e);
                }
                return execCount;
            }
        });
    }

    /**
     * Rebuilds the charges of an existing repayment. Every type-3 charge whose cid is this
     * repayment's id is marked operation type 2. Only when isAddInstalment is true is a new set of
     * principal and fee charges then generated from the repayment's current count, amount, rate
     * and apply date. The result counts the marked charges, the created charges and the repayment
     * update.
     */
    @Override
    public Observable<Integer> modifyCreditRepayment(final Context context, final CreditRepayment creditRepayment, final boolean isAddInstalment) {
        final Context appContext = context.getApplicationContext();
        final User user = creditRepayment.getUser();
        return versionSource.getLastVersion(appContext, user.getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long lastVersion) {
                try {
                    final DBHelper dbHelper = DBHelper.getInstance(appContext);
                    int result = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                            // No operatortype filter is applied, so charges already marked 2 are
                            // stamped again with the new version and counted in execCount.
                            List<UserCharge> uclist = userChargeDao.queryBuilder().where().eq("ichargetype", 3)
                                    .and().eq("cid", creditRepayment.getRepaymentId())
                                    .query();
                            // Here version is final and never bumped, so every marked charge,
                            // every new charge and the repayment share lastVersion + 1.
                            // addCreditRepayment instead raises the version per instalment.
                            final long version = lastVersion + 1;
                            int execCount = 0;
                            for (UserCharge uc : uclist) {
                                uc.setOperationType(2);
                                uc.setVersion(version);
                                userChargeDao.update(uc);
                                execCount += 1;
                            }
                            Dao<CreditRepayment, String> creditRepaymentDao = dbHelper.getCreditRepaymentDao();
                            creditRepayment.setWriteDate(new Date());
                            creditRepayment.setVersion(version);
                            // When isAddInstalment is false, no charges are created below, so the
                            // repayment and all of its charges end up marked 2.
                            creditRepayment.setOperatorType(isAddInstalment ? 1 : 2);
                            if (isAddInstalment) {
                                int instalmentCount = creditRepayment.getInstalmentCount();//分期数
                                Calendar billDate = Calendar.getInstance();
                                billDate.setTime(creditRepayment.getApplyDate());
                                DecimalFormat df=new DecimalFormat("0.00");
                                // Rounded to two decimals as in addCreditRepayment: 1200 over 12
                                // gives 100.00 per instalment.
                                double money = Double.valueOf(df.format(creditRepayment.getRepaymentMoney() / instalmentCount));
                                Calendar calendar = Calendar.getInstance();
                                for (int i = 0; i < instalmentCount; ++i) {
                                    UserCharge userCharge = new UserCharge(UUID.randomUUID().toString());
                                    userCharge.setUser(creditRepayment.getUser());
                                    userCharge.setFundAccount(creditRepayment.getCreditExtra().getFundAccount());//未出账单信息里面的还款账户
                                    userCharge.setBillType(new BillType("11"));//本金账单类型
                                    userCharge.setMoney(money);
                                    userCharge.setDate(billDate.getTime());//账单日期：下个月的账单日期
                                    userCharge.setUpdateTime(calendar.getTime());
                                    userCharge.setClientAddDate(calendar.getTime());//数据写入时间
                                    userCharge.setOperationType(0);
                                    userCharge.setVersion(version);
                                    userCharge.setType(3);
                                    userCharge.setTypeId(creditRepayment.getRepaymentId());
                                    userChargeDao.create(userCharge);
                                    execCount++;
                                    if (creditRepayment.getPoundageRate() != 0) {
                                        UserCharge poundage = new UserCharge(UUID.randomUUID().toString());
                                        poundage.setUser(creditRepayment.getUser());
                                        poundage.setFundAccount(creditRepayment.getCreditExtra().getFundAccount());
                                        poundage.setBillType(new BillType("12"));//分期手续费的账单类型。
                                        // As in addCreditRepayment, the fee uses the full
                                        // repayment amount, so it is the same for every
                                        // instalment.
                                        poundage.setMoney(Double.valueOf(df.format(creditRepayment.getRepaymentMoney() * creditRepayment.getPoundageRate())));
                                        poundage.setDate(billDate.getTime());
                                        poundage.setUpdateTime(calendar.getTime());
                                        poundage.setClientAddDate(calendar.getTime());
                                        poundage.setOperationType(0);
                                        poundage.setVersion(version);
                                        poundage.setType(3);
                                        poundage.setTypeId(creditRepayment.getRepaymentId());
                                        userChargeDao.create(poundage);
                                        execCount++;
                                    }
                                    billDate.add(Calendar.MONTH, 1);
                                    calendar.add(Calendar.MONTH, 1);
                                }
                            }
                            // update returns the number of rows changed, which is 1 when the
                            // repayment id exists.
                            execCount += creditRepaymentDao.update(creditRepayment);
                            return execCount;
                        }
                    });
                    return result;
                } catch (SQLException e) {
                    logger.error("modifyCreditRepayment failed->", e);
                    // Rethrown so that map reports the failure through onError. The transaction
                    // has already been rolled back at this point.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Lists a user's instalment repayments on one card: those with instalmentCount above zero and
     * an operator type other than 2.
     */
    @Override
    public Observable<List<CreditRepayment>> getCreditRepaymentsInAccount(Context context, User user, String creditCardId) {
        final Context appContext = context.getApplicationContext();
        final User finalUser = user;
        final String cardId = creditCardId;
        return Observable.create(new Observable.OnSubscribe<List<CreditRepayment>>() {
            @Override
            public void call(Subscriber<? super List<CreditRepayment>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<CreditRepayment, String> builder = dbHelper.getCreditRepaymentDao().queryBuilder();
                    // and(4) joins the four preceding clauses with AND; adding or removing a
                    // clause requires changing that count.
                    builder.where().eq("cuserid", finalUser.getUserId())
                            .eq("ccardid", cardId)
                            .gt("iinstalmentcount", 0)
                            .ne("operatortype", 2)
                            .and(4);

                    // false gives descending order, so the latest repayment month comes first.
                    builder.orderBy("crepaymentmonth", false);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getCreditRepaymentDataInAccount failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Sums imoney over a user's principal charges (charge type 3, bill id 11) in one fund account,
     * leaving out operator type 2. There is no date limit, so instalments dated in future months
     * are included. getCreditRepayDueChargeSum adds a bill-date cutoff to the same query.
     */
    @Override
    public Observable<Double> getCreditRepayChargeSum(Context context, User user, String fundAccountId) {
        final Context appContext = context.getApplicationContext();
        final User finalUser = user;
        final String fid = fundAccountId;
        return Observable.create(new Observable.OnSubscribe<Double>() {
            @Override
            public void call(Subscriber<? super Double> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> ucDao = dbHelper.getUserChargeDao();
                    String sql = "select sum(uc.imoney) from bk_user_charge uc where cuserid = ? " +
                            "and uc.ifunsid = ? and uc.ichargetype = 3 and uc.ibillid = 11 and uc.operatortype != 2";

                    // DataType.DOUBLE maps the single column to a Double, which the cast unboxes.
                    // An aggregate without GROUP BY always yields exactly one row.
                    GenericRawResults<Object[]> result = ucDao.queryRaw(sql, new DataType[]{DataType.DOUBLE}, finalUser.getUserId(), fid);
                    double releaseCount = (double) result.getResults().get(0)[0];
                    subscriber.onNext(releaseCount);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getCreditRepayChargeInAccount failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Given one type-3 charge id and its cid, emits the first other charge with that cid that is
     * not marked 2, such as the partner of a pair from generateCreditRepayCharge. queryForFirst
     * gives null when nothing matches, and that null reaches onNext. No order is set, so if
     * several match, which one comes first is not fixed.
     */
    @Override
    public Observable<UserCharge> getCreditRefundChargeByChargeId(Context context, final String chargeId, final String cid) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<UserCharge>() {
            @Override
            public void call(Subscriber<? super UserCharge> subscriber) {
                UserCharge charge = null;
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> uc = dbHelper.getUserChargeDao();
                    charge = uc.queryBuilder().where().eq("ichargetype", 3).eq("cid", cid)
                            .ne("ichargeid", chargeId).ne("operatortype", 2)
                            .and(4).queryForFirst();
                    subscriber.onNext(charge);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getCreditRefundChargeByChargeId failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits true when the card has at least one repayment not marked 2 with instalmentCount above
     * zero. Otherwise it emits false, including when the card has no rows at all. The query
     * filters by card only, not by user.
     */
    @Override
    public Observable<Boolean> checkWhetherAddCreditRepayment(Context context, final String cardId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<CreditRepayment, String> dao = dbHelper.getCreditRepaymentDao();
                    List<CreditRepayment> list = dao.queryBuilder().where().eq("ccardid", cardId)
                            .and().ne("operatortype", 2).query();
                    boolean result = false;
                    // The instalment test runs in Java on the fetched rows, and the loop stops at
                    // the first match.
                    if (list.size() > 0) {
                        for (CreditRepayment repayment : list) {
                            if (repayment.getInstalmentCount() > 0) {
                                result = true;
                                break;
                            }
                        }
                    }
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("checkWhetherAddCreditRepayment failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Finds the first instalment repayment of a user and card, not marked 2, whose repayment month
     * equals the month of repayMonth, and emits it or null.
     */
    @Override
    public Observable<CreditRepayment> getCreditRepayByRepayMonth(Context context, final User user, final String cardId, final Date repayMonth) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<CreditRepayment>() {
            @Override
            public void call(Subscriber<? super CreditRepayment> subscriber) {
                try {
                    // Formatting to yyyy-MM and parsing back drops the day and time, which gives
                    // midnight on day 1 of that month in the default time zone. The eq therefore
                    // matches only rows whose month is stored in that normalized form. Catching
                    // Exception also covers the ParseException that parse declares.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM", Locale.CHINA);
                    String currentDate = df.format(repayMonth);
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<CreditRepayment, String> dao = dbHelper.getCreditRepaymentDao();
                    // and(5) joins the five preceding clauses with AND.
                    CreditRepayment creditRepayment = dao.queryBuilder().where().eq("cuserid", user.getUserId())
                            .eq("ccardid", cardId)
                            .gt("iinstalmentcount", 0)
                            .eq("crepaymentmonth", df.parse(currentDate))
                            .ne("operatortype", 2)
                            .and(5).queryForFirst();
                    subscriber.onNext(creditRepayment);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    logger.error("getCreditRepayByRepayMonth failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Selects the user's repayments whose iversion is above the given version, for upload. There
     * is no operator type filter, so rows marked 2 are included and their deletion is sent as
     * well.
     */
    @Override
    public Observable<List<CreditRepayment>> getSyncCreditRepayments(Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<CreditRepayment>>() {
            @Override
            public void call(Subscriber<? super List<CreditRepayment>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<CreditRepayment, String> creditRepaymentDao = dbHelper.getCreditRepaymentDao();
                    QueryBuilder<CreditRepayment, String> builder = creditRepaymentDao.queryBuilder();
                    builder.where().eq("cuserid", user)
                            .and().gt("iversion", version);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncCreditRepayments failed -> ", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Applies repayments received from sync. Returns true on success or for null or empty input,
     * and false when a SQLException aborts the transaction, in which case none of its updates
     * remain.
     */
    @Override
    public boolean mergeCreditRepayments(Context context, List<CreditRepayment> data, final long lastVersion, final long version) {
        if (data == null || data.size() == 0) {
            return true;
        }
        final Context appContext = context.getApplicationContext();
        final List<CreditRepayment> finalData = data;
        // Shares the lock with addCreditRepayment, so a merge never overlaps a local insert in
        // this process.
        synchronized (CreditRepayment.class) {
            try {
                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<CreditRepayment, String> creditRepaymentDao = dbHelper.getCreditRepaymentDao();
                        UpdateBuilder<CreditRepayment, String> updater = creditRepaymentDao.updateBuilder();
                        // Every local row changed since the last sync, meaning iversion above
                        // lastVersion, is moved to version + 1 first, so a later
                        // getSyncCreditRepayments bounded by version still selects it. With
                        // lastVersion 40 and version 50, a row at 43 becomes 51. The where has no
                        // user clause, so rows of every user are moved.
                        updater.updateColumnValue("iversion", version + 1);
                        updater.where().gt("iversion", lastVersion);
                        updater.update();

                        for (CreditRepayment newVal : finalData) {
                            newVal.restoreForeignId();
                            // Conflict rules, in order: an id not present locally is inserted; a
                            // local row already marked 2 is kept whatever arrives; an incoming row
                            // marked 2 overwrites; otherwise the later writeDate wins, and a tie
                            // keeps the local row. For example, a local write at 10:00 against an
                            // incoming one at 09:00 leaves the local row.
                            CreditRepayment oldVal = creditRepaymentDao.queryForId(newVal.getRepaymentId());
                            if (oldVal == null) {
                                creditRepaymentDao.create(newVal);
                                continue;
                            }
                            if (oldVal.getOperatorType() == 2) {
                                continue;
                            }
                            if (newVal.getOperatorType() == 2) {
                                creditRepaymentDao.update(newVal);
                                continue;
                            }
                            if (oldVal.getWriteDate().getTime() < newVal.getWriteDate().getTime()) {
                                creditRepaymentDao.update(newVal);
                            }

                        }
                        // Runs inside this transaction but catches its own SQLException, so a
                        // failure there is only printed and the merge still commits and returns
                        // true.
                        markDuplicateRepayments(appContext, version);
                        logger.info("mergeCreditRepayment check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                logger.error("mergeCreditRepayment failed", e);
            }
        }
        return false;
    }

    /**
     * Loads all repayments, of every user and operator type, in ascending repayment month. It
     * collects a row when its id differs from the row it is compared with, the two repayment
     * months are equal, and its writeDate is earlier. Each collected row is then marked operator
     * type 2 with the current time and version + 1.
     */
    private void markDuplicateRepayments(Context context, final long version) {
        try {
            Dao<CreditRepayment, String> dao = DBHelper.getInstance(context).getCreditRepaymentDao();
            List<CreditRepayment> repayments = dao.queryBuilder().orderBy("crepaymentmonth", true).query();
            List<CreditRepayment> needCorrect = new ArrayList<>();
            for (int i = 0; i < repayments.size(); i++) {
                CreditRepayment repayment = repayments.get(i);
                for (int j = 1; j < repayments.size(); j++) {
                    CreditRepayment other = repayments.get(i);

                    if (!repayment.getRepaymentId().equals(other.getRepaymentId())
                            && repayment.getRepaymentMonth().equals(other.getRepaymentMonth())
                            && repayment.getWriteDate().before(other.getWriteDate())) {

                        needCorrect.add(repayment);
                    }
                }
            }

            if (needCorrect.size() > 0) {
                for (CreditRepayment repayment : needCorrect) {
                    // Marking a row 2 instead of deleting it lets the change travel through sync,
                    // and the merge rules then keep it deleted on both sides.
                    repayment.setOperatorType(2);
                    repayment.setWriteDate(new Date());
                    repayment.setVersion(version + 1);
                    dao.update(repayment);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hard-deletes every repayment row of the user and returns the number deleted, or -1 when a
     * SQLException occurs. No version is written and the charges with these cids stay in place, so
     * getSyncCreditRepayments cannot report these rows afterwards.
     */
    @Override
    public int deleteUserCreditRepayments(Context context, User user) {
        int count = -1;
        try {
            Dao<CreditRepayment, String> dao = DBHelper.getInstance(context).getCreditRepaymentDao();
            //删除该用户的所有还款记录，返回删除的条数
            DeleteBuilder<CreditRepayment, String> dBuilder = dao.deleteBuilder();
            dBuilder.where().eq("cuserid", user.getUserId());
            count = dBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Loads creditRepaymentId as a user charge id, then looks for another charge of the user, not
     * marked 2, of type 3 with the same cid. Emits a two-element list with the loaded charge first
     * and its partner second, or null when either is missing, and completes in both cases.
     */
    @Override
    public Observable<List<UserCharge>> getCreditRepayTransferCharge(Context context, final User user, final String creditRepaymentId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserCharge>>() {
            @Override
            public void call(Subscriber<? super List<UserCharge>> subscriber) {
                try {
                    Dao<UserCharge, String> ucDao = DBHelper.getInstance(appContext).getUserChargeDao();
                    //该记录为信用卡还款
                    UserCharge crCharge = ucDao.queryForId(creditRepaymentId);
                    //还款方式
                    UserCharge creditRepayCharge = null;
                    // A missing charge skips the second query, and the null check below then emits
                    // null.
                    if (crCharge != null) {
                        //获取信用卡还款的方式
                        creditRepayCharge = ucDao.queryBuilder().where().eq("cuserid", user.getUserId())
                                .eq("ichargetype", 3)
                                .eq("cid", crCharge.getTypeId())
                                .ne("ichargeid", crCharge.getChargeId())
                                .ne("operatortype", 2)
                                .and(5).queryForFirst();
                    }

                    List<UserCharge> result = new ArrayList<>(2);
                    if (crCharge == null || creditRepayCharge == null) {
                        subscriber.onNext(null);
                    } else {
                        result.add(crCharge);
                        result.add(creditRepayCharge);
                        subscriber.onNext(result);
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    logger.error("getCreditRepayTransferCharge failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Same sum as getCreditRepayChargeSum, restricted to charges whose cbilldate is not after
     * SQLite's current local date from date('now','localtime'). It therefore counts the principal
     * already due, and instalments dated in later months are left out. SQLite compares the stored
     * column value against that date text.
     */
    @Override
    public Observable<Double> getCreditRepayDueChargeSum(Context context, User user, String fundAccountId) {
        final Context appContext = context.getApplicationContext();
        final User finalUser = user;
        final String fid = fundAccountId;
        return Observable.create(new Observable.OnSubscribe<Double>() {
            @Override
            public void call(Subscriber<? super Double> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> ucDao = dbHelper.getUserChargeDao();
                    String sql = "select sum(uc.imoney) from bk_user_charge uc where cuserid = ? " +
                            "and uc.ifunsid = ? and uc.ichargetype = 3 and uc.ibillid = 11 and uc.cbilldate" +
                            " <= date('now','localtime') and uc.operatortype != 2";

                    GenericRawResults<Object[]> result = ucDao.queryRaw(sql, new DataType[]{DataType.DOUBLE}, finalUser.getUserId(), fid);
                    double releaseCount = (double) result.getResults().get(0)[0];
                    subscriber.onNext(releaseCount);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getCreditRepayChargeInAccount failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }
}
