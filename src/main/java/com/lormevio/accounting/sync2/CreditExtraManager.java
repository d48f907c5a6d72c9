/*
 * Stores, syncs and edits credit-card extension records in the local ORMLite database, together
 * with the fund account, repayment reminder and charges tied to each card. Single-record reads and
 * queries are RxJava Observables that run only when subscribed, while the merge and the delete-all
 * call run at once on the caller's thread. Local edits and deletes stamp each row they write with
 * the user's last sync version plus one, one shared timestamp and an operation type; 2 is the type
 * the merge treats as locally deleted. The merge and edit paths take class-level locks and run
 * inside a single database transaction, so related rows change together or not at all.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;

import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.Observable;
import rx.Subscriber;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.lormevio.accounting.service.UserChargeService;
import com.lormevio.accounting.service.CreditExtraRepository;
import com.lormevio.accounting.service.CreditRepaymentService;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.SyncVersionService;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.Logger;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class CreditExtraManager implements CreditExtraRepository {

    /**
     * Supplies the user's last sync version; the edit and delete paths store that value plus one
     * on every row they write.
     */
    private SyncVersionService versionSource;
    private UserChargeService userChargeService;

    private Logger logger = new Logger();

    public CreditExtraManager(SyncVersionService versionSource, UserChargeService userChargeService) {
        this.versionSource = versionSource;
        this.userChargeService = userChargeService;
    }

    @Override
    public Observable<List<CreditExtra>> queryCreditExtras(Context context, final User user, final long version) {
        // Only the application context is captured by the deferred work below.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<CreditExtra>>() {
            @Override
            public void call(Subscriber<? super List<CreditExtra>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<CreditExtra, String> creditStatement = helper.getCreditDao().queryBuilder();
                    // and(2) joins the two preceding clauses, so a row must both have iversion
                    // above the given version and belong to the user.
                    creditStatement.where().gt("iversion", version).eq("cuserid", user.getUserId()).and(2);
                    // The whole result is emitted as one list, empty when nothing matches; a SQL
                    // failure goes to onError instead of being thrown.
                    subscriber.onNext(creditStatement.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public boolean mergeCreditExtras(Context context, final List<CreditExtra> creditExtras, final long currentVersion, final long desVersion) {
        // Null or empty input counts as a successful merge and does no database work.
        if (creditExtras == null || creditExtras.size() == 0) return true;
        Context appContext = context.getApplicationContext();
        // The CreditExtra class lock is also held by updateCreditExtra, so a local edit cannot
        // interleave with a merge.
        synchronized (CreditExtra.class){
            final DBHelper helper = DBHelper.getInstance(appContext);
            try {
                // Every step runs in one transaction; if a step throws, the writes roll back and a
                // SQLException reaches the catch below.
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                    public Boolean runMerge() throws Exception {
                        Dao<CreditExtra, String> creditDao = helper.getCreditDao();
                        UpdateBuilder<CreditExtra, String> updateBuilder = creditDao.updateBuilder();
                        // Local rows with iversion above currentVersion are restamped to
                        // desVersion + 1; with currentVersion 10 and desVersion 15, a row at
                        // version 12 becomes 16, above the incoming version.
                        updateBuilder.updateColumnValue("iversion", desVersion + 1);
                        updateBuilder.where().gt("iversion", currentVersion);
                        updateBuilder.update();
                        for(CreditExtra creditExtra:creditExtras){
                            creditExtra.restoreForeignId();
                            // The fund id is the credit record's key, so each fund account has at
                            // most one card extension.
                            CreditExtra old = creditDao.queryForId(creditExtra.getFundAccount().getFundId());
                            // Missing locally: insert. Present: a locally deleted row is kept
                            // untouched, an incoming delete always overwrites, otherwise the
                            // incoming row wins only with a strictly later update time, so ties
                            // keep the local row.
                            if(old == null)creditDao.create(creditExtra);
                            else{
                                if(old.getOperationType() == 2)continue;//本地已删除的数据不更新
                                else if(creditExtra.getOperationType() == 2)creditDao.update(creditExtra);
                                else if(old.getUpdateTime().getTime() < creditExtra.getUpdateTime().getTime())
                                    creditDao.update(creditExtra);
                            }
                        }
                        logger.info("mergeCreditExtra check OperationType of add success");
                        return true;
                    }

                    @Override
                    public Boolean call() throws Exception {
                        return runMerge();
                    }
                });
            } catch (SQLException e) {
                // A failed merge is logged and reported as false; the caller must check the
                // result.
                logger.error("mergeCreditExtra failed", e);
                return false;
            }
        }
    }

    /**
     * 根据资金id获取信用卡扩展信息
     *
     * @param fundId  资金id,非null
     * @return Observable<CreditExtra> for null if not exist.
     */
    @Override
    public Observable<CreditExtra> getCreditExtraByFundId(Context context, final String fundId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<CreditExtra>() {
            @Override
            public void call(Subscriber<? super CreditExtra> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<CreditExtra, String> creditStatement = helper.getCreditDao().queryBuilder();
                    // Rows with operation type 2 are skipped; and(2) requires both the live check
                    // and the fund id match.
                    creditStatement.where().ne("operatortype", 2).eq("cfundid", fundId).and(2);
                    List<CreditExtra> creditExtras = creditStatement.query();
                    // More than one live row for a fund is only logged; the first row returned is
                    // still the one emitted.
                    if (creditExtras != null && creditExtras.size() > 1)
                        logger.error("getCreditMsgByFundId fund more than one CreditExtra msg !!!");
                    // Emits a null item when no live row exists, so subscribers must handle null.
                    subscriber.onNext(creditExtras == null || creditExtras.size() <= 0 ? null : creditExtras.get(0));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // throwOrReport rethrows fatal errors and sends any other exception to
                    // onError.
                    Exceptions.throwOrReport(e, subscriber);
                }
            }
        });
    }

    /**
     * 更新信用卡信息
     *
     * @param oldMoney 原始金额
     */
    @Override
    public Observable<Integer> updateCreditExtra(Context context, final CreditExtra creditExtra, final double oldMoney) {
        final Context appContext = context.getApplicationContext();
        // The repayment service comes from the global DataManager rather than through the
        // constructor.
        CreditRepaymentService creditRepaymentService = DataManager.getInstance().getCreditRepaymentService();
        // Zips the last version with the fund's summed balance plus its due repayment sum; for a
        // balance of -300 and a due sum of 50, newMoney is -250, and the function below runs once
        // all sources have emitted.
        return versionSource.getLastVersion(appContext, creditExtra.getUser().getUserId())
                .zipWith(userChargeService.sumFundBalance(appContext, creditExtra.getFundAccount()).zipWith(
                        creditRepaymentService.getCreditRepayDueChargeSum(appContext, JZApp.getCurrentUser(), creditExtra.getFundAccount().getFundId())
                        , new Func2<Double, Double, Double>() {
                            @Override
                            public Double call(Double aDouble, Double aDouble2) {
                                return aDouble + aDouble2;
                            }
                        }),
                        new Func2<Long, Double, Integer>() {
                            @Override
                            public Integer call(Long aLong, Double newMoney) {
                                // Locks are nested in the order UserCharge, Remind, CreditExtra,
                                // FundAccount, matching the tables written; other code holding
                                // several of these locks must keep this order to avoid deadlock.
                                synchronized (UserCharge.class) {
                                    synchronized (Remind.class) {
                                        synchronized (CreditExtra.class) {
//                                            创建扩展信息的时候需要创建信用卡对应的资金账户  因此需要把资金账户也锁住
                                            synchronized (FundAccount.class) {
                                                try {
                                                    return applyCreditExtraChange(appContext, creditExtra, aLong, newMoney, oldMoney);
                                                } catch (SQLException e) {
                                                    // The checked exception is wrapped so it can leave
                                                    // the zip function; RxJava then delivers it to
                                                    // onError.
                                                    throw new RuntimeException(e);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
    }

    /**
     * Applies a card edit in one transaction and returns the summed changed-row counts of its
     * writes, or -1 when a name clash is found before anything is written. Every row written gets
     * version + 1 and the same timestamp.
     */
    private int applyCreditExtraChange(Context context, final CreditExtra creditExtra, final long version,
                                       final double newMoney, final double oldMoney) throws SQLException {
        final DBHelper helper = DBHelper.getInstance(context);
        return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {

            public Integer runChange() throws Exception {
                FundAccount fundAccount = creditExtra.getFundAccount();
                Remind newRemind = creditExtra.getRemind();

                //1判断用户是否已存的同名的信用卡  如果已存信用卡 不允许创建新信用卡及创建资金账户
                QueryBuilder<FundAccount, String> fundChecker = helper.getFundAccountDao().queryBuilder();
                // and(4) joins all four clauses: same name, same user, a different fund id, not
                // deleted; the card's own account is excluded, so saving under its current name
                // passes.
                fundChecker.where().eq("cacctname", fundAccount.getAccountName())
                        .eq("cuserid", creditExtra.getUser()).ne("cfundid", fundAccount.getFundId())
                        .ne("operatortype", 2).and(4);
                if (fundChecker.query().size() > 0) return -1;//已存在创建资金账户时不允许创建重复的信用卡

                int totalChange = 0;
                // Loaded before any write so its reminder link can still be compared with the new
                // one.
                CreditExtra oldCredit = helper.getCreditDao().queryForId(creditExtra.getFundAccount().getFundId());

                Date now = new Date();

                //1,删除冲突的还款提醒文件
                if (oldCredit != null) {
                    Remind oldRemind = oldCredit.getRemind();
                    // The old reminder is soft-deleted only while still live and when the card now
                    // has no reminder or one with a different id; an unchanged id is handled by
                    // the update step instead.
                    if (oldRemind != null && oldRemind.getOperationType() != 2
                            && (newRemind == null || !oldRemind.getRemindId().equals(newRemind.getRemindId()))) {
                        oldRemind.setOperationType(2);
                        oldRemind.setVersion(version + 1);
                        oldRemind.setUpdateTime(now);
                        totalChange += helper.getRemindDao().update(oldRemind);
                    }
                }
                //2,修改还款提醒文件
                if (newRemind != null) {
                    // The new reminder is marked type 1 with its last remind date cleared, then
                    // inserted or updated by id.
                    newRemind.setUpdateTime(now);
                    newRemind.setVersion(version + 1);
                    newRemind.setOperationType(1);
                    newRemind.setLastRemindDate(null);
                    totalChange += helper.getRemindDao().createOrUpdate(newRemind).getNumLinesChanged();
                }

                //更新信用卡信息
                creditExtra.setUpdateTime(now);
                creditExtra.setVersion(version + 1);
                creditExtra.setOperationType(1);
                // createOrUpdate inserts or updates by id, and its changed-line count is added to
                // the total.
                totalChange += helper.getCreditDao().createOrUpdate(creditExtra).getNumLinesChanged();

                //更新资金账户信息  如果已存在资金账户则保持原来的位置  如果不存在 则为新添加的账户分配顺序
                FundAccount oldFund = helper.getFundAccountDao().queryForId(fundAccount.getFundId());
                // An existing account keeps its order; a new one goes after the user's highest
                // iorder, so a current maximum of 4 gives order 5.
                if (oldFund != null) fundAccount.setOrder(oldFund.getOrder());
                else fundAccount.setOrder((int) (helper.getFundAccountDao().queryRawValue(
                        "select max(iorder) from bk_fund_info fi where fi.cuserid = ?", creditExtra.getUser().getUserId()) + 1));
                fundAccount.setOperationType(1);
                fundAccount.setVersion(version + 1);
                fundAccount.setUpdateTime(now);
                totalChange += helper.getFundAccountDao().createOrUpdate(fundAccount).getNumLinesChanged();

                //金额有差额时 将差额记为该账户的一笔收入或支出
                if (oldMoney != newMoney) {
                    // With oldMoney 1000 and newMoney 800, differMoney is 200, giving bill type
                    // "1" and a charge of 200; with newMoney 1200 it is -200, giving type "2" and,
                    // through Math.abs, again 200.
                    double differMoney = oldMoney - newMoney;
                    UserCharge userCharge = new UserCharge();
                    userCharge.setBillType(new BillType(differMoney > 0 ? "1" : "2"));
                    // A random UUID key means each call with a difference inserts a separate
                    // charge row.
                    userCharge.setChargeId(UUID.randomUUID().toString());
                    userCharge.setOperationType(1);
                    userCharge.setVersion(version + 1);
                    userCharge.setUser(fundAccount.getUser());
                    userCharge.setDate(now);
                    userCharge.setFundAccount(fundAccount);
                    userCharge.setMoney(Math.abs(differMoney));
                    userCharge.setUpdateTime(now);
                    totalChange += helper.getUserChargeDao().create(userCharge);
                }

                return totalChange;
            }

            @Override
            public Integer call() throws Exception {
                return runChange();
            }
        });
    }

    @Override
    public Observable<Integer> deleteCreditExtra(Context context, final CreditExtra creditExtra, final boolean deleteCredit) {
        // A null card emits 0 without fetching a version or touching the database.
        if (creditExtra == null) return Observable.just(0);
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, creditExtra.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        final DBHelper helper = DBHelper.getInstance(appContext);
                        final Date now = new Date();
                        // The reminder is only marked deleted in memory here; it is written inside
                        // the transaction below.
                        final Remind remind = creditExtra.getRemind();
                        if (remind != null) {
                            remind.setOperationType(2);
                            remind.setUpdateTime(now);
                            remind.setVersion(version + 1);
                        }
                        try {
                            // The fund account is reloaded from the database, and that reloaded
                            // row is the one marked deleted.
                            final FundAccount account = helper.getFundAccountDao().queryForId(creditExtra.getFundAccount().getFundId());
                            account.setOperationType(2);
                            account.setUpdateTime(now);
                            account.setVersion(version + 1);

                            creditExtra.setOperationType(2);
                            creditExtra.setUpdateTime(now);
                            creditExtra.setVersion(version + 1);

                            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                                public Integer runDelete() throws Exception {
                                    int totalDelete = 0;
                                    if (remind != null) {
                                        totalDelete += helper.getRemindDao().update(remind);
                                    }
                                    totalDelete += helper.getFundAccountDao().update(account);
                                    // With deleteCredit false, the reminder and fund account are
                                    // still marked deleted while the credit row keeps its state.
                                    if (deleteCredit) totalDelete += helper.getCreditDao().update(creditExtra);

                                    // Auto configs tied to this fund that are live and have a
                                    // nonzero istate get istate 0, type 1 and the new version;
                                    // and(3) joins the three conditions.
                                    UpdateBuilder<AutoConfig, String> updateBuilder = helper.getAutoConfigDao().updateBuilder();
                                    updateBuilder.updateColumnValue("operatortype", 1);
                                    updateBuilder.updateColumnValue("iversion", version + 1);
                                    updateBuilder.updateColumnValue("cwritedate", now);
                                    updateBuilder.updateColumnValue("istate", 0);
                                    updateBuilder.where().eq("ifunsid", account.getFundId()).ne("operatortype", 2)
                                            .ne("istate", 0).and(3);
                                    totalDelete += updateBuilder.update();

                                    if (deleteCredit) {
                                        // The helper receives version + 1 and its count is added;
                                        // the update after it then marks this user's still-live
                                        // charges on the fund as deleted.
                                        totalDelete += FundAccountRepository.deleteFundAccountCharges(helper, version + 1, account);
                                        UpdateBuilder<UserCharge, String> chargeUpdate = helper.getUserChargeDao().updateBuilder();
                                        chargeUpdate.updateColumnValue("operatortype", 2);
                                        chargeUpdate.updateColumnValue("iversion", version + 1);
                                        chargeUpdate.updateColumnValue("cwritedate", now);
                                        chargeUpdate.where().eq("ifunsid", account.getFundId()).ne("operatortype", 2)
                                                .eq("cuserid", account.getUser()).and(3);
                                        totalDelete += chargeUpdate.update();
                                    }

                                    return totalDelete;
                                }

                                @Override
                                public Integer call() throws Exception {
                                    return runDelete();
                                }
                            });
                        } catch (Exception e) {
                            // Any failure, including one raised inside the transaction, is
                            // rethrown unchecked so it reaches the subscriber's onError.
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    @Override
    public Observable<CreditExtra> getCreditExtraByRemind(Context context, final Remind remind) {
        // A null reminder emits one null item rather than an error.
        if(remind == null)return Observable.just((CreditExtra)null);
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<CreditExtra>() {
            @Override
            public void call(Subscriber<? super CreditExtra> subscriber) {
                try {
                    QueryBuilder<CreditExtra,String> cexBuilder = DBHelper.getInstance(appContext).getCreditDao().queryBuilder();
                    cexBuilder.where().eq("cremindid", remind.getRemindId()).ne("operatortype", 2).and(2);
                    // Descending cwritedate makes queryForFirst return the most recently written
                    // live card for this reminder, or null when none matches.
                    cexBuilder.orderBy("cwritedate", false);
                    subscriber.onNext(cexBuilder.queryForFirst());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    // 删除该用户的全部信用卡扩展信息, 返回删除的条数, 失败返回-1
    @Override
    public int deleteUserCreditExtras(Context context, User user) {
        try {
            DBHelper helper = DBHelper.getInstance(context);
            DeleteBuilder<CreditExtra, String> creditStatement = helper.getCreditDao().deleteBuilder();
            // Rows are physically removed with no operation-type filter, so rows already marked
            // deleted go too.
            creditStatement.where().eq("cuserid", user.getUserId());
            return creditStatement.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Reached only after a SQLException, so -1 can be told apart from a successful delete of 0
        // rows.
        return -1;
    }
}
