/*
 * Stores, soft-deletes and queries bookkeeping charge records and their per-member split rows in
 * the local ORMLite database. Most operations are lazy RxJava 1 Observables that do their work
 * only when subscribed. Each write first asks the SyncVersionService for the user's latest
 * version, then stamps the touched rows with that value plus one and the current time. It also
 * sets an operation type (0 for a new row, 1 for an existing row, 2 for deleted), and later reads
 * filter out type 2. Most writers hold the UserCharge class lock so read-modify-write steps in
 * this process do not interleave. Multi-row changes run in ORMLite transactions, and
 * mergeUserCharges folds charges received from sync into local rows.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormevio.accounting.data.ChargeLoanPair;
import com.lormevio.accounting.data.ChargeRepaymentPair;
import com.lormevio.accounting.data.SortableRecord;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.UserChargeService;
import com.lormevio.accounting.service.SyncVersionService;
import com.lormevio.accounting.service.UserRepository;
import com.lormevio.accounting.util.ImageFileUtils;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;

public class UserChargeRepository implements UserChargeService {
    /**
     * One logger instance per repository, used to record failed queries and writes before they are
     * reported or swallowed.
     */
    private Logger logger = new Logger();

    private UserRepository userRepository;
    /**
     * Source of the per-user last sync version; every write path here stores that value plus one
     * on the rows it changes, so later version-based reads such as loadChargesByTime pick them up.
     */
    private SyncVersionService userVersionSource;

    /**
     * Both collaborators are kept as given; nothing here creates or replaces them after
     * construction.
     */
    public UserChargeRepository(SyncVersionService versionSource,
                                UserRepository userRepository) {
        this.userVersionSource = versionSource;
        this.userRepository = userRepository;
    }


    /**
     * Soft-deletes a charge: the row stays in the table with operation type 2, a bumped version
     * and a new update time, and saveMemberCharges then marks its member rows the same way. The
     * setters mutate the caller's UserCharge, so the caller sees the deleted state afterwards. The
     * emitted count is charge rows plus member rows, e.g. 1 charge and 2 member rows give 3. An
     * SQLException is rethrown unchecked, which map turns into onError.
     */
    @Override
    public Observable<Integer> deleteCharge(Context context, @NonNull final UserCharge uc) {
        final Context appContext = context.getApplicationContext();
        return userVersionSource.getLastVersion(appContext, uc.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        // The lock keeps the version read and the version write of concurrent
                        // charge writers in this process from interleaving.
                        synchronized (UserCharge.class) {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            try {
                                version += 1;
                                Date date = new Date();
                                int updated = dbHelper.getUserChargeDao()
                                        .update(uc.setOperationType(2)
                                                .setVersion(version)
                                                .setUpdateTime(date));

                                // Runs after the charge update so that saveMemberCharges sees
                                // operation type 2 and takes its mark-as-deleted branch rather
                                // than the replace branch.
                                int memberChargeUpdated = saveMemberCharges(appContext, version, date, uc);

                                return updated + memberChargeUpdated;
                            } catch (SQLException e) {
                                logger.error("deleteChargeRecord failed->" + uc, e);
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
    }

    /**
     * Emits the charge with its member rows attached, or signals onError with a
     * NullPointerException when no row has that id, so downstream operators never receive null
     * from here.
     */
    @Override
    public Observable<UserCharge> loadCharge(Context context, @NonNull final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<UserCharge>() {
            @Override
            public void call(Subscriber<? super UserCharge> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    UserCharge charge = dbHelper.getUserChargeDao().queryForId(chargeId);
                    if (charge == null) {
                        subscriber.onError(new NullPointerException("user charge not found！ chargeId="+chargeId));
                        return;
                    }

                    // Member rows are loaded with a separate query on ichargeid and set on the
                    // charge, so callers get them without a second lookup.
                    QueryBuilder<MemberCharge, String> query = dbHelper.getMemberChargeDao().queryBuilder();
                    query.where().eq("ichargeid", chargeId);
                    charge.setMemberCharges(query.query());

                    subscriber.onNext(charge);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Looks the charge up by id, then soft-deletes it like deleteCharge. Because oUserCharge is
     * cold, zipWith subscribes to it twice: once for the charge handed to the combiner and once
     * inside flatMap to find the owner's version. A missing id reaches the subscriber as the
     * NullPointerException from loadCharge.
     */
    @Override
    public Observable<Integer> deleteChargeById(Context context, @NonNull final String chargeId) {
        final Context appContext = context.getApplicationContext();
        Observable<UserCharge> oUserCharge = loadCharge(appContext, chargeId);
        return oUserCharge.zipWith(oUserCharge.flatMap(new Func1<UserCharge, Observable<Long>>() {
            @Override
            public Observable<Long> call(UserCharge userCharge) {
                return userVersionSource.getLastVersion(appContext, userCharge.getUser().getUserId());
            }
        }), new Func2<UserCharge, Long, Integer>() {
            @Override
            public Integer call(UserCharge uc, Long version) {
                synchronized (UserCharge.class) {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    try {
                        Dao<UserCharge, String> uDao = dbHelper.getUserChargeDao();
                        int updated = 0;
                        // A charge that already has operation type 2 is left untouched and 0 is
                        // emitted, so repeating a delete does not bump versions again.
                        if (uc != null && uc.getOperationType() != 2) {
                            version += 1;
                            Date date = new Date();

                            updated = uDao.update(uc.setOperationType(2)
                                    .setVersion(version)
                                    .setUpdateTime(date));
                            updated += saveMemberCharges(appContext, version, date, uc);
                        }

                        return updated;
                    } catch (SQLException e) {
                        logger.error("deleteChargeRecord failed->" + chargeId, e);
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    /**
     * Re-stamps a charge with a new version and update time without changing its operation type,
     * then rewrites its member rows through saveMemberCharges. Unless the charge is already type
     * 2, that replace path needs getMemberCharges() to be non-null. The emitted value is the
     * charge update count plus the member row count.
     */
    @Override
    public Observable<Integer> touchCharge(Context context, @NonNull final UserCharge uc) {
        final Context appContext = context.getApplicationContext();
        return userVersionSource.getLastVersion(appContext, uc.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        synchronized (UserCharge.class) {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            try {
                                version += 1;
                                Date date = new Date();
                                int updated = dbHelper.getUserChargeDao()
                                        .update(uc.setVersion(version)
                                                .setUpdateTime(date));

                                int memberChargeUpdated = saveMemberCharges(appContext, version, date, uc);

                                return updated + memberChargeUpdated;
                            } catch (SQLException e) {
                                logger.error("deleteChargeRecord failed->" + uc, e);
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
    }

    /**
     * 保存改变后的流水成员信息
     *
     * @param version 改变后的版本号
     * @param date    改变的时间
     * @param uc      改变后的流水
     * @return 保存到数据库的条目总数
     * @throws SQLException
     */
    private int saveMemberCharges(Context appContext, long version, Date date, UserCharge uc) throws SQLException {
        // Writes the member split rows for a charge that has just been changed. Nothing is done
        // when uc is null or its bill type has state 2; a null bill type still goes ahead.
        // Operation type 2 marks all existing member rows as deleted in one UPDATE. Any other type
        // deletes all member rows for the charge and inserts the charge's current list with
        // operation type 1, inside one transaction. The return value in that case is deleted plus
        // inserted rows, e.g. 2 old and 3 new rows give 5.
        int updateCount = 0;
        if (null != uc && (null == uc.getBillType() || uc.getBillType().getState() != 2)) {
            Dao<MemberCharge, String> memberChargeDao = DBHelper.getInstance(appContext).getMemberChargeDao();
            if (uc.getOperationType() == 2) {
                //流水被删除
                UpdateBuilder<MemberCharge, String> updateBuilder = memberChargeDao.updateBuilder();
                // Soft delete of member rows: the version and write date match the parent
                // charge's, so a later sync reads charge and members as one change.
                updateBuilder.updateColumnValue("operatortype", 2)
                        .updateColumnValue("iversion", version)
                        .updateColumnValue("cwritedate", date)
                        .where().eq("ichargeid", uc.getChargeId());
                updateCount += updateBuilder.update();
            } else {
                //流水被添加或更新
                if (uc.getMemberCharges() == null)
                    throw new RuntimeException("流水没有成员信息！！！");

                // Delete-then-insert runs in one transaction so a failure part way leaves the old
                // member rows in place instead of a charge with no members.
                updateCount = TransactionManager.callInTransaction(DBHelper.getInstance(appContext).getConnectionSource(), new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        //删除所有流水成员信息
                        DeleteBuilder<MemberCharge, String> deleteBuilder = memberChargeDao.deleteBuilder();
                        deleteBuilder.where().eq("ichargeid", uc.getChargeId());
                        int updateCount = deleteBuilder.delete();

                        //添加条目
                        MemberCharge mc;
                        // Each incoming member row is created as a new row (operation type 1)
                        // carrying the parent's version and time; the list objects themselves are
                        // mutated by the setters.
                        for (MemberCharge mcg : uc.getMemberCharges()) {
                            mc = mcg;
                            memberChargeDao.create(mc.setVersion(version)
                                    .setUpdateTime(date)
                                    .setOperationType(1));
                        }
                        return updateCount + uc.getMemberCharges().size();
                    }
                });
            }
        }

        return updateCount;
    }

    /**
     * 计算资金账户余额
     *
     * @param fundAccount 资金账户
     * @return 资金账户余额
     */
    @Override
    public Observable<Double> sumFundBalance(Context context, final FundAccount fundAccount) {
        // Computes the balance of one fund account from its charges instead of reading a stored
        // total.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Double>() {

            @Override
            public void call(Subscriber<? super Double> subscriber) {

                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    // Bill types with itype 0 add imoney and every other itype subtracts it; a
                    // charge whose bill type row is missing has a NULL itype and so is subtracted
                    // too. Only non-deleted charges of this fund and user dated today or earlier
                    // (local time) count, e.g. 100 with itype 0 and 30 with itype 1 give 70.
                    Double money = (Double) helper.getUserChargeDao()
                            .queryRaw("select sum(case bt.itype when 0 then uc.imoney else -uc.imoney end) money " +
                                            "from BK_USER_CHARGE uc " +
                                            "left join BK_BILL_TYPE bt on bt.id = uc.ibillid " +
                                            "where uc.ifunsid=? and uc.cuserid=? and uc.operatortype != 2 and date(uc.cbilldate) <= date('now', 'localtime')",
                                    new DataType[]{DataType.DOUBLE},
                                    fundAccount.getFundId(),
                                    fundAccount.getUser().getUserId()).getFirstResult()[0];
                    // SUM over no rows yields NULL, so an account with no qualifying charges
                    // reports 0 rather than null.
                    subscriber.onNext(null == money ? 0 : money);
                    subscriber.onCompleted();

                } catch (SQLException e) {
                    logger.error("getFundAccountLeftMoney failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Integer> saveFundAccountMoney(Context context, final FundAccount fundAccount, final double money, final boolean isModify) {
        final Context appContext = context.getApplicationContext();
        Observable<Long> oVersion = userVersionSource.
                getLastVersion(appContext, fundAccount.getUser().getUserId());

        return sumFundBalance(appContext, fundAccount)
                .zipWith(oVersion, new Func2<Double, Long, Integer>() {
                    @Override
                    public Integer call(Double leftMoney, Long version) {
                        int updateCount = 0;
                        // The FundAccount lock is taken before the UserCharge lock; any code that
                        // needs both should take them in this order to avoid a deadlock between
                        // threads.
                        synchronized (FundAccount.class) {
                            synchronized (UserCharge.class) {
                                final DBHelper helper = DBHelper.getInstance(appContext);
                                try {
                                    updateCount = TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            int updateCount = 0;
                                            Date date = new Date();
                                            FundAccount oldFundAccount;
                                            Dao<FundAccount, String> fundAccountDao = helper.getFundAccountDao();
                                            oldFundAccount = fundAccountDao.queryForId(fundAccount.getFundId());
                                            // An existing account keeps its stored order; a new
                                            // one is placed after the user's highest iorder, e.g.
                                            // max 4 gives 5.
                                            if (null != oldFundAccount) {
                                                fundAccount.setOrder(oldFundAccount.getOrder());
                                            } else {
                                                long maxOrder = fundAccountDao.queryRawValue("select max(iorder) from bk_fund_info fi where fi.cuserid = ?", fundAccount.getUser().getUserId());
                                                fundAccount.setOrder((int) (maxOrder + 1));
                                            }

                                            //如果账户余额与新的余额不同，则插入一条流水记录
                                            if (leftMoney != money) {
                                                double moneyChanged = money - leftMoney;
                                                BillType billType = new BillType(moneyChanged > 0 ? "1" : "2");
                                                UserCharge uc = new UserCharge()
                                                        .setChargeId(UUID.randomUUID().toString())
                                                        .setBillType(billType)
                                                        .setOperationType(1)
                                                        .setVersion(version + 1)
                                                        .setUser(fundAccount.getUser())
                                                        .setDate(date)
                                                        .setFundAccount(fundAccount)
                                                        .setMoney(Math.abs(moneyChanged))
                                                        .setUpdateTime(date);
                                                updateCount += helper.getUserChargeDao().create(uc);
                                            }

                                            fundAccount.setVersion(version + 1)
                                                    .setUpdateTime(date);
                                            // isModify decides the account's operation type: 0
                                            // with a fresh add date for a new account, 1 for an
                                            // edit of an existing one.
                                            if (!isModify) {
                                                fundAccount.setAddDate(date)
                                                        .setOperationType(0);
                                            } else {
                                                fundAccount.setOperationType(1);
                                            }

                                            // createOrUpdate inserts or updates by id, so the same
                                            // call serves both cases; its changed-line count is
                                            // added to the charge insert count.
                                            updateCount += fundAccountDao.createOrUpdate(fundAccount).getNumLinesChanged();
                                            return updateCount;
                                        }
                                    });
                                } catch (SQLException e) {
                                    logger.error("saveFundAccountMoney failed", e);
                                }
                            }
                        }
                        return updateCount;
                    }
                });
    }

    @Override
    public Observable<List<SortableRecord>> loadSummaries(Context context, User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<SortableRecord>>() {
            @Override
            public void call(Subscriber<? super List<SortableRecord>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    String uid = user.getUserId();
                    // The inner query sums signed amounts per fund with the same rules as
                    // sumFundBalance. The outer left join keeps accounts with no charges, and
                    // ifnull turns their balance into 0. The inner join on fp keeps only accounts
                    // whose parent is itself a top-level account (cparent NULL). Accounts without
                    // a parent drop out, because fi.cparent = fp.cfundid is never true for NULL.
                    List<Object[]> results = helper.getUserChargeDao().queryRaw(
                            "select ifnull(s.leftmoney, 0) leftmoney, " +
                                    "fi.cfundid, fi.cacctname , fi.cmemo, fi.cicoin, fi.ccolor, fi.iorder, fp.cfundid parentId," +
                                    "fi.cstartcolor,fi.cendcolor " +                                    "from BK_FUND_INFO fi " +
                                    "left join (" +
                                    " select sum(case bt.itype when 0 then uc.imoney else -uc.imoney end) leftmoney, fi.cfundid " +
                                    "from BK_USER_CHARGE uc " +
                                    "left join BK_BILL_TYPE bt on bt.id = uc.ibillid " +
                                    "left join BK_FUND_INFO fi on fi.cfundid = uc.ifunsid " +
                                    "where uc.cuserid=? and fi.operatortype !='2' and uc.operatortype != 2 and date(uc.cbilldate) <= date('now', 'localtime') " +
                                    "group by fi.cfundid" +
                                    " ) s on fi.cfundid = s.cfundid " +
                                    "INNER JOIN BK_FUND_INFO fp on fp.cparent IS NULL and fi.cparent = fp.cfundid " +
                                    "where fi.cuserid=? and fi.operatortype !='2' " +
                                    "order by fi.cparent asc, fi.cwritedate desc", new DataType[]{
                                    DataType.DOUBLE,
                                    DataType.STRING,
                                    DataType.STRING,
                                    DataType.STRING,
                                    DataType.STRING,
                                    DataType.STRING,
                                    DataType.STRING
                            }, uid, uid).getResults();

                    // Row positions follow the select list: 0 balance, 1 fund id, 2 name, 3 memo,
                    // 4 icon, 5 color, 6 order, 7 parent id, 8 and 9 the two gradient colors.
                    List<SortableRecord> sortableRecordList = new ArrayList<>(results.size());
                    for (Object[] objects : results) {
                        SortableRecord summary = new SortableRecord(
                                (String) objects[1],
                                (String) objects[2],
                                (String) objects[3],
                                (String) objects[4],
                                (String) objects[5],
                                (Double) objects[0],
                                Integer.valueOf(TextUtils.isEmpty((String) objects[6]) ? "0" : (String) objects[6]),
                                (String) objects[7],
                                (String) objects[8],
                                (String) objects[9]);
                        sortableRecordList.add(summary);
                        // After the last row is added the list is in SortableRecord's own
                        // ordering, which replaces the SQL ORDER BY.
                        Collections.sort(sortableRecordList);
                    }

                    subscriber.onNext(sortableRecordList);
                    subscriber.onCompleted();

                } catch (SQLException e) {
                    logger.error("getUserFundAccountMoneys failed!", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Integer> addOrModifyChargeRecord(Context context, @NonNull final UserCharge userCharge, final boolean addAutoConfig) {
        final Context appContext = context.getApplicationContext();
        return userVersionSource.getLastVersion(appContext, userCharge.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {

                        synchronized (UserCharge.class) {
                            Date date;
                            int updated = 0;
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            try {
                                date = new Date();

                                int operationType;
                                userCharge.setUpdateTime(date)
                                        .setVersion(version + 1);

                                // Existence is checked before the write so that operation type
                                // records whether this is an insert (0) or an update (1); the old
                                // row is also kept for the image comparison below.
                                UserCharge oldUserCharge = dbHelper.getUserChargeDao().queryForId(userCharge.getChargeId());

                                if (null != oldUserCharge) {
                                    operationType = 1;
                                } else {
                                    operationType = 0;
                                }
                                userCharge.setOperationType(operationType);

                                updated = dbHelper.getUserChargeDao()
                                        .createOrUpdate(userCharge).getNumLinesChanged();

                                // With operation type 0 or 1 this always takes the replace branch
                                // of saveMemberCharges, unless the bill type has state 2.
                                updated += saveMemberCharges(appContext, version + 1, date, userCharge);

                                //如果存在自动记账配置，且流水类型为自动记账，则更新自动记账表
                                AutoConfig config = null;
                                // A config is looked up only for charges with type 1 and a
                                // non-empty type id, which is used as the config id.
                                if (userCharge.getType() == 1 && !TextUtils.isEmpty(userCharge.getTypeId())) {
                                    config = dbHelper.getAutoConfigDao().queryForId(userCharge.getTypeId());
                                }

                                // Without addAutoConfig the looked-up config is ignored; with it,
                                // the config is linked to this charge and created or updated with
                                // the same version and time as the charge.
                                if (addAutoConfig && null != config) {
                                    config.setUserCharge(userCharge);
                                    AutoConfig oldConfig = dbHelper.getAutoConfigDao().queryForId(config.getConfigId());
                                    if (null != oldConfig) {
                                        updated += dbHelper.getAutoConfigDao().update(config
                                                .setOperationType(1)
                                                .setUpdateTime(date)
                                                .setVersion(version + 1));
                                    } else {
                                        updated += dbHelper.getAutoConfigDao().create(config
                                                .setOperationType(0)
                                                .setUpdateTime(date)
                                                .setVersion(version + 1));
                                    }

                                    // Called after the config write so that saveConfigImage sees
                                    // the operation type just set; from here that type is 0 or 1,
                                    // never 2.
                                    saveConfigImage(dbHelper, oldConfig, config);
                                }

                                saveChargeImage(dbHelper, oldUserCharge, userCharge);

                            } catch (SQLException e) {
                                logger.error("addOrModifyChargeRecord failed", e);
                                updated = 0;
                            }
                            return updated;
                        }
                    }
                });

    }

    /**
     * Keeps the image row keyed by the charge id in line with the charge. A charge of operation
     * type 2 loses its image row. An empty URL removes the row only if the old charge had an
     * image. Any other URL creates or updates a row with status 0 and image type 0. Errors from
     * the final createOrUpdate are swallowed, so a failed image write never fails the charge
     * write.
     */
    private void saveChargeImage(DBHelper dbHelper, @Nullable UserCharge oldImage, UserCharge newImage) throws SQLException {
        if (newImage.getOperationType() == 2) {
            //iamge 已经删除
            dbHelper.getChargeImageDao().deleteById(newImage.getChargeId());
            return;
        }

        if (TextUtils.isEmpty(newImage.getImgUrl())) {
            if (oldImage != null && !TextUtils.isEmpty(oldImage.getImgUrl())) {
                //原来有图片，现在没有了，那么就删除该图片
                dbHelper.getChargeImageDao().deleteById(newImage.getChargeId());
                return;
            } else {
                //原来也没有图片，那就什么都不需要做
                return;
            }
        }

        try {
            ChargeImage imageBean = new ChargeImage();
            imageBean.setImageId(newImage.getChargeId());
            imageBean.setStatus(0);
            imageBean.setImageName(newImage.getImgUrl());
            imageBean.setImageType(0);
            imageBean.setThumbImageName(newImage.getImgThumbUrl());
            imageBean.setUpdateTime(new Date());
            dbHelper.getChargeImageDao().createOrUpdate(imageBean);
        } catch (SQLException ignore) {
        }
    }

    /**
     * Same image rules as saveChargeImage, but the row is keyed by the config id and uses image
     * type 1. The thumbnail name is derived from the image name by ImageFileUtils rather than
     * taken from a stored thumbnail URL.
     */
    private void saveConfigImage(DBHelper dbHelper, @Nullable AutoConfig oldConfig, AutoConfig config) throws SQLException {
        if (config.getOperationType() == 2) {
            //iamge 已经删除
            dbHelper.getChargeImageDao().deleteById(config.getConfigId());
            return;
        }

        if (TextUtils.isEmpty(config.getImageUrl())) {
            if (oldConfig != null && !TextUtils.isEmpty(oldConfig.getImageUrl())) {
                //原来有图片，现在没有了，那么就删除该图片
                dbHelper.getChargeImageDao().deleteById(config.getConfigId());
                return;
            } else {
                //原来也没有图片，那就什么都不需要做
                return;
            }
        }

        try {
            ChargeImage imageBean = new ChargeImage();
            imageBean.setImageId(config.getConfigId());
            imageBean.setStatus(0);
            imageBean.setImageName(config.getImageUrl());
            imageBean.setImageType(1);
            imageBean.setThumbImageName(ImageFileUtils.getThumbName(imageBean.getImageName()));
            imageBean.setUpdateTime(new Date());
            dbHelper.getChargeImageDao().createOrUpdate(imageBean);
        } catch (SQLException ignore) {
        }
    }

    @Override
    public Observable<Integer> addTransferCharge(Context context, final User user, final FundAccount fundAccountOut, final FundAccount fundAccountIn, final String memo, final double money) {
        final Context appContext = context.getApplicationContext();
        return userVersionSource.getLastVersion(appContext, user.getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        synchronized (UserCharge.class) {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            try {
                                return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                    @Override
                                    public Integer call() throws Exception {
                                        Date date = new Date();
                                        long newVersion = version + 1;
                                        final UserCharge userChargeOut = new UserCharge()
                                                .setChargeId(UUID.randomUUID().toString())
                                                .setDate(date)
                                                .setUpdateTime(date)
                                                .setMoney(money)
                                                .setBillType(new BillType("4"))
                                                .setFundAccount(fundAccountOut)
                                                .setMemo(memo)
                                                .setOperationType(0)
                                                .setUser(user)
                                                .setVersion(newVersion);

                                        final UserCharge userChargeIn = new UserCharge()
                                                .setChargeId(UUID.randomUUID().toString())
                                                .setDate(date)
                                                .setUpdateTime(date)
                                                .setMoney(money)
                                                .setBillType(new BillType("3"))
                                                .setFundAccount(fundAccountIn)
                                                .setMemo(memo)
                                                .setOperationType(0)
                                                .setUser(user)
                                                .setVersion(newVersion);
                                        Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                        // The incoming charge is inserted first; inside the
                                        // transaction the order has no visible effect on readers.
                                        int insertedInCount = userChargeDao.create(userChargeIn);
                                        int insertedOutCount = userChargeDao.create(userChargeOut);
                                        return insertedInCount + insertedOutCount;
                                    }
                                });

                            } catch (SQLException e) {
                                return 0;
                            }
                        }
                    }
                });
    }

    @Override
    public Observable<List<UserCharge>> loadChargesByTime(Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserCharge>>() {

            @Override
            public void call(Subscriber<? super List<UserCharge>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<UserCharge, String> queryBuilder = helper.getUserChargeDao().queryBuilder();
                    queryBuilder.where().eq("cuserid", user).and().gt("iversion", version);
                    List<UserCharge> userCharges = queryBuilder.query();

                    subscriber.onNext(userCharges);
                    subscriber.onCompleted();

                } catch (SQLException e) {
                    logger.error("getSyncUserCharge failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public boolean mergeUserCharges(Context context, final List<UserCharge> userCharges, final long newUserVersion, final long oldUserVersion) {
        if (null == userCharges || userCharges.size() == 0) {
            return true;
        }
        final Context appContext = context.getApplicationContext();
        synchronized (UserCharge.class) {
            final DBHelper helper = DBHelper.getInstance(appContext);
            try {
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<UserCharge, String> dao = helper.getUserChargeDao();
                        //先更新旧user_charge版本
                        long newVersion = oldUserVersion + 1;
                        UpdateBuilder<UserCharge, String> updateBuilder = dao.updateBuilder();
                        updateBuilder.updateColumnValue("iversion", newVersion);
                        updateBuilder.where().gt("iversion", newUserVersion);
                        updateBuilder.update();

                        for (UserCharge uc : userCharges) {
                            // restoreForeignId runs before any DAO call, because the incoming
                            // objects are written directly.
                            uc.restoreForeignId();
                            // Only charges with type 5 or lower are merged; others in the list are
                            // skipped.
                            if (uc.getType() <= 5) {
                                UserCharge oldUC = dao.queryForId(uc.getChargeId());
                                if (null == oldUC) {
                                    dao.create(uc);
                                } else if (oldUC.getOperationType() != 2) {
                                    // An incoming delete always wins over a live local row and
                                    // also removes the image row through saveChargeImage.
                                    if (uc.getOperationType() == 2) {
                                        dao.update(uc);
                                        saveChargeImage(helper, oldUC, uc);
                                    } else {
                                        // Otherwise the incoming row replaces the local one only
                                        // if its update time is strictly later; equal times keep
                                        // the local row.
                                        if (oldUC.getUpdateTime().getTime() < uc.getUpdateTime().getTime()) {
                                            dao.update(uc);
                                        }
                                    }
                                }
                            }
                        }
                        logger.info("mergeUserCharge check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                logger.error("mergeUserCharge failed", e);
            }
        }
        return false;
    }

    /**
     * 删除该用户的所有流水，返回删除的条目数
     */
    @Override
    public int deleteUserCharges(Context context, User user) throws SQLException {
        Dao<UserCharge, String> chargeDao = DBHelper.getInstance(context).getUserChargeDao();
        DeleteBuilder<UserCharge, String> deleteBuilder = chargeDao.deleteBuilder();
        deleteBuilder.where().eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    /**
     * Creates a single member row that gives the whole charge amount to the member id built as the
     * user id plus "-0", the same form addDefaultChargeMembers uses.
     */
    private void saveMemberCharge(DBHelper dbHelper, UserCharge charge, long newUserVersion, Date date) throws SQLException {
        Member member = new Member(charge.getUser().getUserId() + "-0");
        MemberCharge mCharge = new MemberCharge(charge, member, charge.getMoney(), date, newUserVersion, 0);
        dbHelper.getMemberChargeDao().create(mCharge);
    }

    @Override
    public Observable<String> getLastAutoChargeDate(Context context, String configId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    String[] res = dbHelper.getUserChargeDao()
                            .queryRaw("select max(cbilldate) from bk_user_charge where ichargetype = 1 and cid = ?", configId).getFirstResult();
                    subscriber.onNext(res[0]);
                } catch (SQLException e) {
                    subscriber.onNext(null);
                }
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Date> getEarliestBillDate(Context context, String userId, @Nullable String bookId) {
        return getEarliestBillDate(context, userId, bookId, null);
    }

    @Override
    public Observable<Date> getEarliestBillDate(Context context, String userId, String bookId, @Nullable String billTypeId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Date>() {
            @Override
            public void call(Subscriber<? super Date> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    String sql = "select min(uc.cbilldate) from bk_user_charge uc, bk_bill_type bt " +
                            "where uc.cuserid=? and uc.ibillid = bt.id and bt.istate != 2 and uc.operatortype != 2";
                    List<String> param = new LinkedList<>();
                    param.add(userId);
                    // Optional filters extend the SQL and the parameter list together, so
                    // placeholders and values stay in the same order: user id, then book id, then
                    // bill type id.
                    if (!TextUtils.isEmpty(bookId)) {
                        sql += " and cbooksid=? ";
                        param.add(bookId);
                    }
                    if (!TextUtils.isEmpty(billTypeId)) {
                        sql += " and uc.ibillid = ? ";
                        param.add(billTypeId);
                    }

                    String[] argument = new String[param.size()];
                    String[] res = dbHelper.getUserChargeDao()
                            .queryRaw(sql, param.toArray(argument)).getFirstResult();
                    if (TextUtils.isEmpty(res[0])) {
                        subscriber.onNext(null);
                    } else {
                        // Only the leading yyyy-MM-dd part is parsed; DateFormat.parse(String)
                        // ignores any trailing text such as a time. A parse failure falls into the
                        // catch and is reported through onError.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                        Date date = format.parse(res[0]);
                        subscriber.onNext(date);
                    }

                } catch (Exception e) {
                    subscriber.onError(e);
                    // The return skips onCompleted, so an error is never followed by a completion.
                    return;
                }
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public Observable<Integer> addCharge(Context context, final User user, final FundAccount fundAccountOut, final Date date, final String memo, final double money, final String typeCode) {
        final Context appContext = context.getApplicationContext();
        return userVersionSource.getLastVersion(appContext, user.getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        synchronized (UserCharge.class) {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            try {
                                return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                    @Override
                                    public Integer call() throws Exception {
                                        long newVersion = version + 1;
                                        final UserCharge userChargeOut = new UserCharge()
                                                .setChargeId(UUID.randomUUID().toString())
                                                .setDate(date)
                                                .setUpdateTime(date)
                                                .setMoney(money);
                                        if (typeCode.equals("3")) {
                                            userChargeOut.setBillType(new BillType("3"));

                                        } else {
                                            userChargeOut
                                                    .setBillType(new BillType("4"));
                                        }
                                        userChargeOut.setFundAccount(fundAccountOut)
                                                .setMemo(memo)
                                                .setOperationType(0)
                                                .setUser(user)
                                                .setVersion(newVersion);
                                        Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                                        return userChargeDao.create(userChargeOut);
                                    }
                                });

                            } catch (SQLException e) {
                                return 0;
                            }
                        }
                    }
                });
    }

    @Override
    public Observable<Integer> addDefaultChargeMembers(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return userVersionSource.getLastVersion(appContext, user.getUserId())
                .flatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Long version) {
                        int count = 0;
                        version += 1;
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        Date date = new Date();
                        // The write date is passed as text in this pattern because the raw SQL
                        // binds string arguments.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
                        try {
                            count = dbHelper.getUserChargeDao()
                                    .executeRaw("insert into bk_member_charge(id, cmemberid, ichargeid, cwritedate, operatortype, imoney, iversion) " +
                                                    "select uc.cuserid || '-' || uc.ichargeid, uc.cuserid || '-0', uc.ichargeid, ?, '0', uc.imoney, ? " +
                                                    "from bk_user_charge uc left join bk_member_charge mc on uc.ichargeid = mc.ichargeid " +
                                                    "where mc.ichargeid is null and uc.operatortype != 2  and uc.cuserid = ? ",
                                            format.format(date), version + "", user.getUserId());
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }

                        return Observable.just(count);
                    }
                });
    }

    @Override
    public Observable<UserCharge> getLoanOwedTransferOrInterest(Context context, final User user, final UserCharge uc, final boolean isAll) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<UserCharge>() {

            @Override
            public void call(Subscriber<? super UserCharge> subscriber) {
                try {
                    QueryBuilder<UserCharge, String> query = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                    UserCharge b = null;
                    UserCharge m;
                    String id = uc.getBillType().getId();
                    if (id.equals("7") || id.equals("8")) {
                        m = query.where().eq("cuserid", user.getUserId())
                                .eq("cwritedate", uc.getUpdateTime())
                                .in("ibillid", "5", "6")
                                .ne("operatortype", 2).and(4).queryForFirst();
                        subscriber.onNext(m);
                    } else if (id.equals("5") || id.equals("6")) {
                        List<UserCharge> userCharges = query.where().eq("cuserid", user.getUserId())
                                .eq("cwritedate", uc.getUpdateTime())
                                .in("ibillid", "7", "8", "3", "4")
                                .ne("operatortype", 2).and(4).query();


                        m = null;
                        // Rows on a different fund account than uc go to b and rows on the same
                        // account go to m; if several match, the last one wins each slot.
                        for (UserCharge u : userCharges) {
                            if (!u.getFundAccount().getFundId().equals(uc.getFundAccount().getFundId())) {
                                b = u;
                            } else {
                                m = u;
                            }
                        }
                        // isAll selects the row on the other account, otherwise the row on the
                        // same account; either may be null when no such row was found.
                        m = isAll ? b : m;
                        subscriber.onNext(m);
                    }
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);

                    logger.error("getLOTransferOrInterest failed->", e);
                }
            }
        });
    }

    @Override
    public Observable<UserCharge> loadChargeById(Context context, final String id) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<UserCharge>() {
            @Override
            public void call(Subscriber<? super UserCharge> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    UserCharge userCharge = dbHelper.getUserChargeDao().queryForId(id);
                    if (null == userCharge) {
                        throw new RuntimeException("找不到该流水！");
                    }
                    QueryBuilder<UserCharge, String> query = dbHelper.getUserChargeDao().queryBuilder();
                    UserCharge m;
                    boolean b = userCharge.getBillType().getState() == 2;
                    if (b) {
                        m = query.where().ne("ichargeid", id)
                                .eq("cuserid", userCharge.getUser().getUserId())
                                .eq("imoney", userCharge.getMoney())
                                .eq("cbilldate", userCharge.getDate())
                                .eq("cwritedate", userCharge.getUpdateTime())
                                .ne("operatortype", 2).and(6).queryForFirst();
                    } else {
                        throw new RuntimeException("非转账流水！");
                    }
                    subscriber.onNext(m);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                    logger.error("getTransferCharge failed->", e);
                }
            }
        });
    }

    @Override
    public Observable<List<UserCharge>> getChargesInLoanOwed(Context context, final User user, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserCharge>>() {
            @Override
            public void call(Subscriber<? super List<UserCharge>> subscriber) {
                try {
                    QueryBuilder<UserCharge, String> query = DBHelper.getInstance(appContext).getUserChargeDao().queryBuilder();
                    List<UserCharge> userCharges = query.where().eq("cuserid", user.getUserId())
                            .eq("ichargetype", 2)
                            .eq("cid", chargeId).ne("operatortype", 2).and(4).query();
                    subscriber.onNext(userCharges);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                    logger.error("getChargeInLoanOwed failed->", e);
                }
            }
        });
    }

    @Override
    public Observable<ChargeLoanPair> loadAccountInfo(Context context, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<ChargeLoanPair>() {
            @Override
            public void call(Subscriber<? super ChargeLoanPair> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                    Dao<LoanOwed, String> loanOwedDao = dbHelper.getLoanOwedDao();
                    UserCharge uc = userChargeDao.queryForId(chargeId);
                    LoanOwed loanOwed = loanOwedDao.queryForId(uc.getTypeId());
                    subscriber.onNext(new ChargeLoanPair(uc, loanOwed));
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getChargeInLoanOwed failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<ChargeRepaymentPair> loadFundInfo(Context context, final String chargeId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<ChargeRepaymentPair>() {
            @Override
            public void call(Subscriber<? super ChargeRepaymentPair> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<UserCharge, String> userChargeDao = dbHelper.getUserChargeDao();
                    Dao<CreditRepayment, String> creditRepaymentDao = dbHelper.getCreditRepaymentDao();
                    UserCharge uc = userChargeDao.queryForId(chargeId);
                    CreditRepayment creditRepayment = creditRepaymentDao.queryForId(uc.getTypeId());
                    String creditName = uc.getFundAccount().getParent().getFundId().equals("3") ? "" : dbHelper.getFundAccountDao().queryForId(creditRepayment.getCreditExtra().getCreditId()).getAccountName();
                    ChargeRepaymentPair pair = new ChargeRepaymentPair(uc, creditRepayment, creditName);
                    subscriber.onNext(pair);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getUcCrDataByChargeId failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }
}
