/*
 * Stores configurations in the local ORMLite database, where user charges point to a configuration
 * through their cid column, and returns most results as RxJava Observables. Every write first gets
 * the user's last sync version from SyncVersionService. It then stamps the config with that
 * version plus one, an operation type and the current time before writing it. Deletion is soft:
 * the row gets operation type 2, and the list queries filter it out. saveChargeImage keeps a
 * ChargeImage row, keyed by the config id, in step with the config's image URL. mergeAutoConfigs
 * folds incoming configs into the table inside one transaction, and getAutoConfigListSince returns
 * rows changed after a given version.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormevio.accounting.service.AutoConfigRepository;
import com.lormevio.accounting.service.SyncVersionService;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.ImageFileUtils;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class AutoConfigRepositoryImpl implements AutoConfigRepository {

    /**
     * Source of each user's latest sync version; every write in this class stores that value plus
     * one.
     */
    private SyncVersionService versionService;

    private Logger logger = new Logger();

    public AutoConfigRepositoryImpl(SyncVersionService versionService){
        this.versionService = versionService;
    }

    @Override
    public Observable<Integer> addAutoConfig(final Context context, final AutoConfig autoConfig) {
        // The write runs only when the version Observable emits, so nothing is stored until
        // someone subscribes.
        return versionService.getLastVersion(context,
                autoConfig.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long aLong) {
                        // Holds the Budget class monitor across the lookup and the write, so two
                        // calls of this method cannot both see no row and then both try to create
                        // it.
                        synchronized (Budget.class) {
                            int resultInt = 0;
                            try {
                                DBHelper dbHelper = DBHelper.getInstance(context);
                                // One Date object is used for both updateTime and addDate, so a
                                // new row starts with equal values. Example: if the last version
                                // is 41, the row is stored with version 42 and operation type 1.
                                Date updateTime = new Date();
                                autoConfig.setUpdateTime(updateTime);
                                autoConfig.setAddDate(updateTime);
                                autoConfig.setVersion(aLong + 1);
                                autoConfig.setOperationType(1);

                                Dao<AutoConfig, String> autoConfigDao = dbHelper.getAutoConfigDao();

                                // The stored row is read before anything is written, so
                                // saveChargeImage can still see the image URL it had before this
                                // call.
                                AutoConfig dbAutoConfig = autoConfigDao.queryForId(
                                        autoConfig.getConfigId());

                                saveChargeImage(dbHelper, dbAutoConfig, autoConfig);

                                // Works as an upsert: create for a new id, update for an existing
                                // one, and either way the operation type is 1.
                                if (dbAutoConfig == null) {
                                    resultInt = autoConfigDao.create(autoConfig);
                                } else {
                                    resultInt = autoConfigDao.update(autoConfig);
                                }
                            } catch (SQLException se) {
                                // A SQLException is only logged, and the method emits 0 instead of
                                // an error, so callers must check the count to detect failure.
                                logger.error("addOrModifyChargeRecord failed", se);
                            }
                            return resultInt;
                        }
                    }
                });
    }

    @Override
    public Observable<List<AutoConfig>> getAutoConfigList(final Context context, final User user) {
        // The application context is used rather than the caller's, so the deferred query holds no
        // reference to an Activity.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<AutoConfig>>() {
            @Override
            public void call(Subscriber<? super List<AutoConfig>> subscriber) {
                try {

                    Dao<AutoConfig, String> autoConfigDao =
                            DBHelper.getInstance(appContext).getAutoConfigDao();
                    QueryBuilder<AutoConfig, String> autoConfigKQuery = autoConfigDao.queryBuilder();
                    // Keeps the user's rows in the current books type and drops soft-deleted rows;
                    // cuserid is compared against the User object itself.
                    autoConfigKQuery.where().eq("cuserid", user)
                            .and().eq("cbooksid", user.getBooksType().getBooksId())
                            .and().ne("operatortype", 2);
                    // Sorts by itype ascending, then by imoney descending within each type.
                    autoConfigKQuery.orderBy("itype", true).orderBy("imoney", false);
                    List<AutoConfig> autoConfigs = autoConfigKQuery.query();
                    subscriber.onNext(autoConfigs);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getAutoConfigList failed!", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Integer> deleteAutoConfig(final Context context, final AutoConfig autoConfig) {
        final Context appContext = context.getApplicationContext();
        // The version is looked up for the config's own user, so getUser() must not be null.
        return versionService.getLastVersion(appContext, autoConfig.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long aLong) {
                        // Soft delete: the row stays in the table with operation type 2 and a
                        // higher version, so the change can still be found by version.
                        autoConfig.setVersion(aLong + 1);
                        autoConfig.setOperationType(2);
                        autoConfig.setUpdateTime(new Date());
                        try {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            // Null is passed as the stored row because the operation-type-2 branch
                            // of saveChargeImage never reads it; that branch deletes the image
                            // row.
                            saveChargeImage(dbHelper, null, autoConfig);
                            return dbHelper.getAutoConfigDao().update(autoConfig);
                        } catch (SQLException e) {
                            logger.error("deleteAutoConfig failed!", e);
                            // Rethrowing inside map turns the failure into onError for the
                            // subscriber, unlike addAutoConfig, which emits 0.
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    @Override
    public Observable<Integer> updateAutoConfig(final Context context,  final AutoConfig autoConfig) {
        final Context appContext = context.getApplicationContext();
        return versionService.getLastVersion(appContext, autoConfig.getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long aLong) {
                        autoConfig.setVersion(aLong + 1);
                        autoConfig.setOperationType(1);
                        autoConfig.setUpdateTime(new Date());

                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        try {
                            // The stored row is read first so that clearing the image URL on an
                            // edit also removes the old ChargeImage row.
                            AutoConfig dbAutoConfig = dbHelper.getAutoConfigDao()
                                    .queryForId(autoConfig.getConfigId());
                            saveChargeImage(dbHelper, dbAutoConfig, autoConfig);
                            // This is update only, so a config whose id is not stored changes 0
                            // rows and emits 0.
                            return dbHelper.getAutoConfigDao().update(autoConfig);
                        } catch (SQLException e) {
                            logger.error("updateAutoConfig failed!", e);
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Chooses one of three cases. Operation type 2 deletes the image row. An empty URL deletes it
     * only if the stored row had a URL. Any other URL creates or updates an image row whose id
     * equals the config id, with status 0, type 1 and a thumbnail name taken from the image name.
     */
    private void saveChargeImage(DBHelper dbHelper,
                                 @Nullable AutoConfig dbAutoConfig,
                                 AutoConfig autoConfig) throws SQLException {
        if (autoConfig.getOperationType() == 2) {
            // A failing delete throws to the caller, while a failing createOrUpdate below is
            // swallowed and leaves the config write to go on.
            dbHelper.getChargeImageDao().deleteById(autoConfig.getConfigId());
        } else if (TextUtils.isEmpty(autoConfig.getImageUrl())) {
            if (dbAutoConfig != null && !TextUtils.isEmpty(dbAutoConfig.getImageUrl())) {
                // Without a stored URL there is no image row to remove, so nothing is deleted for
                // configs that never had an image.
                dbHelper.getChargeImageDao().deleteById(autoConfig.getConfigId());
            }
        } else {
            try {
                ChargeImage chargeImage = new ChargeImage();
                chargeImage.setImageId(autoConfig.getConfigId());
                chargeImage.setStatus(0);
                chargeImage.setImageName(autoConfig.getImageUrl());
                chargeImage.setImageType(1);
                // The thumbnail name is built from the name set just above, so setImageName must
                // run first.
                chargeImage.setThumbImageName(ImageFileUtils.getThumbName(chargeImage.getImageName()));
                chargeImage.setUpdateTime(new Date());
                dbHelper.getChargeImageDao().createOrUpdate(chargeImage);
            } catch (SQLException ignored) {
            }
        }
    }

    @Override
    public Observable<List<AutoConfig>> getAutoConfigListSince(Context context, final User user, final long sinceVersion) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<AutoConfig>>() {
            @Override
            public void call(Subscriber<? super List<AutoConfig>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<AutoConfig, String> autoConfigDao = dbHelper.getAutoConfigDao();
                    QueryBuilder<AutoConfig, String> autoConfigKQuery = autoConfigDao.queryBuilder();
                    // Returns every row of the user with a version above sinceVersion.
                    // Soft-deleted rows are included, so deletions are reported along with edits.
                    autoConfigKQuery.where().eq("cuserid", user)
                            .and().gt("iversion", sinceVersion);
                    List<AutoConfig> autoConfigs = autoConfigKQuery.query();
                    subscriber.onNext(autoConfigs);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public boolean mergeAutoConfigs(Context context, final List<AutoConfig> configs, final long sinceVersion, final long version) {
        // An empty or null batch counts as merged and never touches the database.
        if (configs == null || configs.size() == 0) {
            return true;
        }
        Context applicationContext = context.getApplicationContext();
        // Locks on the AutoConfig class, so two merges in this process cannot interleave their
        // version bump and row writes.
        synchronized (AutoConfig.class) {
            final DBHelper helper = DBHelper.getInstance(applicationContext);
            boolean resultBool = false;
            try {
                // A SQLException thrown inside the callable rolls back the bump and every row
                // written so far, and the method then returns false.
                resultBool = TransactionManager.callInTransaction(helper.getConnectionSource(),
                        new Callable<Boolean>() {
                            @Override
                            public Boolean call() throws Exception {
                                Dao<AutoConfig, String> autoConfigDao =
                                        helper.getAutoConfigDao();

                                //本地未同步的配置改为新版本号
                                UpdateBuilder<AutoConfig, String> updateBuilder =
                                        autoConfigDao.updateBuilder();
                                // Example: with sinceVersion 10 and version 15, local rows at
                                // versions 11 to 14 move to 16. This runs before the loop, so
                                // incoming rows written below keep their own versions.
                                updateBuilder.updateColumnValue("iversion", version + 1);
                                updateBuilder.where().gt("iversion", sinceVersion);
                                updateBuilder.update();

                                for (AutoConfig autoConfig : configs) {
                                    autoConfig.restoreForeignId();
                                    AutoConfig dbAutoConfig = autoConfigDao.queryForId(autoConfig.getConfigId());
                                    // A config not stored locally is created as it arrives, even
                                    // when its operation type is already 2.
                                    if (dbAutoConfig == null) {
                                        autoConfigDao.create(autoConfig);
                                    } else {
                                        // A locally deleted row is final: nothing incoming
                                        // overwrites it.
                                        if (dbAutoConfig.getOperationType() != 2) {

                                            // An incoming delete always wins over a live local row
                                            // and also removes the image row.
                                            if (autoConfig.getOperationType() == 2) {
                                                autoConfigDao.update(autoConfig);
                                                saveChargeImage(helper, dbAutoConfig, autoConfig);
                                            } else {
                                                // Otherwise the later updateTime wins; when the
                                                // times are equal, the local row is kept. Non-delete
                                                // merges leave ChargeImage rows untouched.
                                                if (dbAutoConfig.getUpdateTime().getTime() <
                                                        autoConfig.getUpdateTime().getTime()) {
                                                    autoConfigDao.update(autoConfig);
                                                }
                                            }
                                        }
                                    }
                                }
                                logger.info("mergeAutoConfig check OperationType of add success");
                                return true;
                            }
                        });


            } catch (SQLException e) {
                logger.error("mergeAutoConfig failed", e);
            }
            return resultBool;
        }
    }

    @Override
    public int deleteUserAutoConfigs(Context context, User user) throws SQLException {
        // Hard delete by user id string, with no version stamp, so the removal is not recorded
        // anywhere; SQLException goes straight to the caller.
        DBHelper dbHelper = DBHelper.getInstance(context);
        DeleteBuilder<AutoConfig, String> deleteBuilder = dbHelper.getAutoConfigDao().deleteBuilder();
        deleteBuilder.where().eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    @Override
    public Observable<List<AutoConfig>> getAutoConfigsByBillDate(Context context,
                                                          final User user,
                                                          final Date billDate) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<AutoConfig>>() {
            @Override
            public void call(Subscriber<? super List<AutoConfig>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<UserCharge, String> userChargeKQuery = dbHelper.getUserChargeDao().queryBuilder();
                    // The subquery collects the distinct cid values of the user's type-1 charges
                    // on billDate. and(5) joins the five clauses before it with AND.
                    userChargeKQuery.selectColumns(new String[]{"cid"}).distinct()
                            .where().eq("cbilldate", billDate)
                            .eq("cuserid", user)
                            .isNotNull("cid")
                            .eq("ichargetype", 1)
                            .ne("cid", "")
                            .and(5);

                    QueryBuilder<AutoConfig, String> autoConfigKQuery = dbHelper.getAutoConfigDao().queryBuilder();
                    // Keeps the user's live configs (not soft-deleted, istate not 0) that have not
                    // yet produced a type-1 charge on billDate. Example: if configs A and B are
                    // live and a charge with cid A exists that day, only B is returned.
                    autoConfigKQuery.where().ne("operatortype", 2)
                            .and().ne("istate", 0)
                            .and().eq("cuserid", user)
                            .and().notIn("iconfigid", userChargeKQuery);

                    List<AutoConfig> autoConfigs = autoConfigKQuery.query();
                    subscriber.onNext(autoConfigs);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<List<AutoConfig>> getAutoConfigsByFundAccount(Context context, final FundAccount fundAccount) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<AutoConfig>>() {
            @Override
            public void call(Subscriber<? super List<AutoConfig>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    Dao<AutoConfig, String> autoConfigDao = dbHelper.getAutoConfigDao();
                    QueryBuilder<AutoConfig, String> autoConfigKQuery = autoConfigDao.queryBuilder();
                    // Compares the foreign fund account column against the FundAccount object and
                    // drops soft-deleted configs.
                    autoConfigKQuery.where().eq("ifunsid", fundAccount)
                            .and().ne("operatortype", 2);
                    List<AutoConfig> autoConfigs = autoConfigKQuery.query();
                    subscriber.onNext(autoConfigs);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Integer> updateAutoConfigs(Context context, final List<AutoConfig> list) {
        // A null or empty list skips the version lookup and emits 0 at once.
        if (list != null && list.size() != 0) {
            final Context appContext = context.getApplicationContext();
            // The version is fetched for the first config's user only, and every config in the
            // list gets that same version plus one and one shared updateTime.
            String user = list.get(0).getUser().getUserId();
            return versionService
                    .getLastVersion(appContext, user)
                    .map(new Func1<Long, Integer>() {
                        @Override
                        public Integer call(Long aLong) {
                            int rowAffected = 0;
                            Date updateTime = new Date();
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            try {
                                // Each config is written in its own statement with no transaction,
                                // so a failure partway leaves the earlier configs updated and then
                                // surfaces as onError.
                                for (AutoConfig config : list) {
                                    config.setVersion(aLong + 1);
                                    config.setOperationType(1);
                                    config.setUpdateTime(updateTime);

                                    AutoConfig dbAutoConfig = dbHelper.getAutoConfigDao()
                                            .queryForId(config.getConfigId());
                                    saveChargeImage(dbHelper, dbAutoConfig, config);

                                    // The result is the sum of rows changed. Example: three stored
                                    // configs give 3; an id that is not stored adds 0.
                                    rowAffected += dbHelper.getAutoConfigDao().update(config);
                                }
                                return rowAffected;
                            } catch (SQLException e) {
                                logger.error("updateAutoConfig failed!", e);
                                throw new RuntimeException(e);
                            }
                        }
                    });
        }
        return Observable.just(0);
    }

    @Override
    public Observable<List<String>> getDisabledConfigIds(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<String>>() {
            @Override
            public void call(Subscriber<? super List<String>> subscriber) {
                try {
                    // Finds the user's live configs whose fund account row carries operation type
                    // 2. Because of the WHERE clause, a config whose fund account has no matching
                    // row is not returned.
                    GenericRawResults<String[]> rawResults = DBHelper.getInstance(appContext)
                            .getAutoConfigDao().queryRaw(
                                    "select pc.iconfigid from bk_charge_period_config pc left join bk_fund_info fi on pc.ifunsid = fi.cfundid where fi.operatortype = 2 and pc.operatortype != 2 and pc.cuserid = ? ",
                                    new String[]{user.getUserId()});

                    List<String[]> results = rawResults.getResults();
                    List<String> autoConfigIds = new ArrayList<>(results.size());
                    for (String[] result : results) {
                        // Only the first selected column, iconfigid, is kept, in row order.
                        autoConfigIds.add(result[0]);
                    }

                    subscriber.onNext(autoConfigIds);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Integer> removeSameDayDuplicateCharges(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return versionService
                .getLastVersion(appContext, user.getUserId())
                .flatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Long version) {
                        try {
                            //查询同一账单日同一周期配置重复生成的流水中最新的一条
                            String sql = new StringBuilder("SELECT uc.ichargeid, uc.cbilldate, uc.ichargetype, uc.cid")
                                            .append(" FROM bk_user_charge uc")
                                            .append(" LEFT JOIN (")
                                            .append(" SELECT uc.cbilldate, max(uc.cwritedate) cwritedate, uc.ichargetype, uc.cid")
                                            .append(" FROM bk_user_charge uc, bk_user_charge uc2")
                                            .append(" WHERE uc.cbilldate = uc2.cbilldate AND uc.cid = uc2.cid AND uc.ichargeid != uc2.ichargeid AND uc.cid IS NOT NULL AND uc2.cid IS NOT NULL")
                                            .append(" AND uc.ichargetype = 1 AND uc2.ichargetype = 1 AND uc.cid != '' AND uc2.cid != ''")
                                            .append(" AND uc.operatortype != 2 AND uc2.operatortype != 2")
                                            .append(" AND uc.cuserid = ?")
                                            .append(" GROUP BY uc.cbilldate, uc.cid")
                                            .append(" ) maxuc ON uc.cbilldate = maxuc.cbilldate AND uc.cwritedate = maxuc.cwritedate AND uc.cid = maxuc.cid")
                                            .append(" WHERE maxuc.cbilldate IS NOT NULL and uc.ichargetype = 1 and maxuc.ichargetype = 1")
                                            .toString();

                            // The inner query pairs the user's live type-1 charges that share a
                            // bill date and a non-empty cid but differ in charge id. It takes the
                            // latest write date for each pair of bill date and cid, and the outer
                            // join returns the charge holding that date.
                            int count = 0;
                            Dao<UserCharge, String> userChargeDao = DBHelper.getInstance(appContext)
                                    .getUserChargeDao();
                            List<String[]> duplicateCharges  = userChargeDao
                                    .queryRaw(sql, new String[]{user.getUserId()}).getResults();
                            // Each returned row holds the charge id, bill date, charge type and
                            // cid, in that order. Those positions feed the update's parameters
                            // below.
                            if (duplicateCharges.size() > 0) {
                                String balancePayDisableCharges = "UPDATE bk_user_charge SET operatortype = 2" +
                                        ", cwritedate = ?" +
                                        ", iversion = ?" +
                                        " where cbilldate = ? and ichargetype = 1 and cid = ? and ichargeid != ? and operatortype != 2";
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);
                                // Every charge disabled in this run gets the same write date,
                                // formatted with milliseconds, and the same new version.
                                String writeDate = dateFormat.format(new Date());
                                String versionString = String.valueOf(version + 1);
                                for (String[] records : duplicateCharges) {
                                    // Soft-deletes the other live charges of the same bill date
                                    // and cid. Example: if A, B and C were written for one config
                                    // on one day and C is newest, A and B get operation type 2 and
                                    // count rises by 2.
                                    count += userChargeDao.updateRaw(balancePayDisableCharges, writeDate, versionString, records[1], records[3], records[0]);
                                }
                            }
                            return Observable.just(count);
                        } catch (SQLException e) {
                            logger.error("removeDaySameConfigCharges failed!", e);
                            // A failure is logged and reported as 0 rows rather than as an error,
                            // so subscribers cannot tell it apart from having no duplicates.
                            return Observable.just(0);
                        }
                    }
                });
    }
}
