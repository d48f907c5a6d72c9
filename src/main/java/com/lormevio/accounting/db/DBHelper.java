/*
 * Opens the app's single SQLite file through ORMLite. On a fresh install it creates every entity
 * table and seeds default rows; on an older file it migrates step by step. onUpgrade gathers one
 * DbUpgrade for each version from the stored one up to the current one, then runs all their schema
 * changes and after that all their data changes, inside one transaction. A preference counter
 * tracks failed upgrades: the first failure backs up and throws, and a second failure drops and
 * recreates every table. DAOs are built lazily for each entity and cached in fields, some of which
 * close() clears.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lormevio.accounting.R;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Process-wide singleton: the constructor is private and getInstance is the only way to obtain a
 * helper, so every caller shares one connection source and one DAO cache.
 */
public class DBHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Preference key holding the count of failed upgrade attempts as a decimal string. onUpgrade
     * reads it to choose between rethrowing and rebuilding, and writes "0" after an upgrade that
     * either succeeds or is rebuilt.
     */
    private static final String SP_DB_UPGRADE_FAILED = "DB_UPGRADE_FAILED";

    /**
     * Int codes 0, 1 and 2 for add, modify and delete; nothing in this class reads them.
     */
    public static final int TYPE_ADD = 0;
    public static final int TYPE_MODIFY = 1;
    public static final int TYPE_DELETE = 2;

    /**
     * Kept only in source, so the compiler discards it; it has no members and no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OPERATOR_TYPE {
    }

    private DBHelper(Context context) {
        // Opens jz.db at DATABASE_VERSION with the default cursor factory and loads table mappings
        // from the raw ormlite_config resource, so ORMLite need not read entity annotations by
        // reflection. A new file triggers onCreate; a lower stored version triggers onUpgrade on
        // first access.
        super(context, "jz.db", null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    /**
     * Declared volatile so that a thread seeing a non-null reference in the unlocked first check
     * also sees a fully constructed helper.
     */
    private static volatile DBHelper mHelper;

    /**
     * Double-checked locking. The unlocked check keeps later calls cheap, and the second check
     * inside the class lock stops two racing threads from each building a helper.
     */
    public static DBHelper getInstance(Context appContext) {
        if (mHelper == null) {
            synchronized (DBHelper.class) {
                if (mHelper == null) {
                    // The application context is stored instead of the caller's, so keeping the
                    // helper for the life of the process keeps no activity or service alive.
                    mHelper = new DBHelper(appContext.getApplicationContext());
                }
            }
        }
        return mHelper;
    }

    /**
     * 数据版本号
     */
    private static final int DATABASE_VERSION = 13;
    /**
     * Instance logger shared by creation, upgrade and the upgradeV11 step.
     */
    private Logger log = new Logger();

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource cs) {
        // Wall-clock timing, used only for the cost log line at the end.
        long start = System.currentTimeMillis();
        try {
            TableUtils.createTable(cs, BillType.class);
            TableUtils.createTable(cs, FundAccount.class);
            TableUtils.createTable(cs, User.class);
            TableUtils.createTable(cs, UserBill.class);
            TableUtils.createTable(cs, UserCharge.class);
            TableUtils.createTable(cs, Sync.class);
            TableUtils.createTable(cs, Budget.class);
            TableUtils.createTable(cs, AutoConfig.class);
            TableUtils.createTable(cs, ChargeImage.class);
            TableUtils.createTable(cs, AccountRemind.class);
            TableUtils.createTable(cs, BooksType.class);
            TableUtils.createTable(cs, Member.class);
            TableUtils.createTable(cs, MemberCharge.class);
            TableUtils.createTable(cs, Remind.class);
            TableUtils.createTable(cs, CreditExtra.class);
            TableUtils.createTable(cs, LoanOwed.class);
            TableUtils.createTable(cs, UserExtra.class);
            TableUtils.createTable(cs, SearchHistory.class);
            TableUtils.createTable(cs, CreditRepayment.class);
            TableUtils.createTable(cs, TransferCycle.class);
        } catch (SQLException e) {
            //这里异常直接捕获
            log.error("createTableFailed", e);
            // Returning here skips both the cache setting and the default-data seeding below.
            // Whatever tables were created before the failure stay in place, and they stay empty.
            return;
        }
        try {
            // Turns on ORMLite's object cache for the BillType DAO, so repeated lookups by id can
            // return the same in-memory object. This also builds and stores billTypeDao, so later
            // getBillTypeDao calls get this DAO with caching already on.
            getBillTypeDao().setObjectCache(true);
        } catch (SQLException e) {
            //ignore
        }
        try {
            // The returned count is only logged. A failure here is logged under the same tag as a
            // table failure, but the created tables are kept.
            int iCount = GenerateDefaultData.addDefaultData(this);
            log.info("addDefaultData count=%d", iCount);
        } catch (SQLException e) {
            log.error("createTableFailed", e);
        }

        long end = System.currentTimeMillis();
        log.info("DBHelper onCreate cost time->" + (end - start));
    }


    /**
     * Recovery for a file that failed to upgrade twice. It drops each of the 20 entity tables with
     * ignoreErrors set, so a table that never existed does not stop the sequence, then runs
     * onCreate to rebuild the schema and default rows. All rows in these tables are lost. Errors
     * during the rebuild are only logged inside onCreate.
     */
    private void reCreateAllTablesAfterFailed(SQLiteDatabase sqLiteDatabase, ConnectionSource cs) {
        try {
            TableUtils.dropTable(cs, BillType.class, true);
            TableUtils.dropTable(cs, FundAccount.class, true);
            TableUtils.dropTable(cs, User.class, true);
            TableUtils.dropTable(cs, UserBill.class, true);
            TableUtils.dropTable(cs, UserCharge.class, true);
            TableUtils.dropTable(cs, Sync.class, true);
            TableUtils.dropTable(cs, Budget.class, true);
            TableUtils.dropTable(cs, AutoConfig.class, true);
            TableUtils.dropTable(cs, ChargeImage.class, true);
            TableUtils.dropTable(cs, AccountRemind.class, true);
            TableUtils.dropTable(cs, BooksType.class, true);
            TableUtils.dropTable(cs, Member.class, true);
            TableUtils.dropTable(cs, MemberCharge.class, true);
            TableUtils.dropTable(cs, Remind.class, true);
            TableUtils.dropTable(cs, CreditExtra.class, true);
            TableUtils.dropTable(cs, LoanOwed.class, true);
            TableUtils.dropTable(cs, UserExtra.class, true);
            TableUtils.dropTable(cs, SearchHistory.class, true);
            TableUtils.dropTable(cs, CreditRepayment.class, true);
            TableUtils.dropTable(cs, TransferCycle.class, true);
            //删除完重建
            onCreate(sqLiteDatabase, cs);
        } catch (SQLException e) {
            // A SQLException that still escapes the drops becomes unchecked and leaves onUpgrade
            // before the failure counter is reset to "0".
            throw new RuntimeException("无法删除重建数据库！", e);
        }
    }

    /**
     * Called by the platform when the stored version is below DATABASE_VERSION (13). It also runs
     * from reCreateAllTablesAfterFailed's caller path when two attempts have failed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource cs, int oldVersion, int newVersion) {
        log.info("DBHelper onUpgrade from version %d to version %d", oldVersion, newVersion);
        try {
            // currentThreadTimeMillis counts this thread's running time, so the logged cost
            // excludes time spent blocked or waiting.
            long start = SystemClock.currentThreadTimeMillis();
            final List<DbUpgrade> upgradeRun = new ArrayList<>();
            // No case breaks, so the switch falls through from the stored version to the last
            // case. For oldVersion 9 the list is V9, V10, V11, V12; for oldVersion 1 it holds all
            // twelve steps in order. Any other value, such as 0 or 13, leaves the list empty. A
            // new schema version needs a new upgradeVn, a matching case here and a higher
            // DATABASE_VERSION.
            switch (oldVersion) {
                case 1:
                    upgradeRun.add(upgradeV1());
                case 2:
                    upgradeRun.add(upgradeV2());
                case 3:
                    upgradeRun.add(upgradeV3());
                case 4:
                    upgradeRun.add(upgradeV4());
                case 5:
                    upgradeRun.add(upgradeV5());
                case 6:
                    upgradeRun.add(upgradeV6());
                case 7:
                    upgradeRun.add(upgradeV7());
                case 8:
                    upgradeRun.add(upgradeV8());
                case 9:
                    upgradeRun.add(upgradeV9());
                case 10:
                    upgradeRun.add(upgradeV10());
                case 11:
                    upgradeRun.add(upgradeV11());
                case 12:
                    upgradeRun.add(upgradeV12());
            }

            // All steps run in one transaction, so an exception from any step undoes the work of
            // the earlier ones along with it.
            TransactionManager.callInTransaction(cs, new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    //先更新表结构，再更新表数据
                    for (DbUpgrade dbUpgrade : upgradeRun) {
                        // Every structure change runs before any data change. The data steps,
                        // which work through DAOs mapped to the current entity classes, therefore
                        // see every column added by later versions. For oldVersion 3, V3's data
                        // step runs only after V12's columns exist.
                        dbUpgrade.updateStructure(sqLiteDatabase, cs, oldVersion);
                    }
                    for (DbUpgrade dbUpgrade : upgradeRun) {
                        // Each data step gets the stored oldVersion and the target newVersion, not
                        // its own step's numbers: for oldVersion 4, every step sees 4 and 13.
                        dbUpgrade.updateData(DBHelper.this, oldVersion, newVersion);
                    }

                    return null;
                }
            });

            long end = SystemClock.currentThreadTimeMillis();
            log.info("DBHelper onUpgrade cost time->%dms", (end - start));
        } catch (SQLException e) {
            // Reached when the transaction throws. The stored count is read as text, and a missing
            // or empty value counts as zero.
            String strFailCount = AppUtils.getPreference(JZApp.getAppContext(), SP_DB_UPGRADE_FAILED);
            int iFailCount;
            if (TextUtils.isEmpty(strFailCount)) {
                iFailCount = 0;
            } else {
                iFailCount = Integer.valueOf(strFailCount);
            }
            //上一次升级失败记录+当前这次，两次都失败才进行进行数据库丢弃重建操作
            if (iFailCount < 1) {
                // First failure: the count becomes "1", SignatureService.backupDatabase is called,
                // and the exception is rethrown. The open fails, and the next launch retries the
                // upgrade from the same oldVersion.
                AppUtils.putPreference(JZApp.getAppContext(), SP_DB_UPGRADE_FAILED, String.valueOf(iFailCount + 1));
                SignatureService.backupDatabase();
                throw new RuntimeException("升级数据库失败！", e);
            }
            // With a count of 1 or more from an earlier attempt, this failure rebuilds every table
            // instead of throwing. The count is then set back to "0" after the catch, exactly as
            // after a successful upgrade.
            log.error("2次无法升级数据库，尝试删除重建！");
            reCreateAllTablesAfterFailed(sqLiteDatabase,cs);
        }
        //两次更新失败标志清除
        AppUtils.putPreference(JZApp.getAppContext(), SP_DB_UPGRADE_FAILED, "0");
    }

    /**
     * 版本1 > 版本2 更新逻辑
     */
    private DbUpgrade upgradeV1() {
        // Version 1 to 2: creates four tables if absent and adds columns to bk_user and
        // bk_user_charge. A plain alter throws if its column already exists, and that aborts the
        // whole upgrade transaction.
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase db, ConnectionSource cs, int oldVersion) throws SQLException {
                // createTableIfNotExists builds a table from the current entity mapping, already
                // with its newest columns. This is why later steps guard their own alters on
                // oldVersion.
                TableUtils.createTableIfNotExists(cs, Budget.class);
                TableUtils.createTableIfNotExists(cs, AutoConfig.class);
                TableUtils.createTableIfNotExists(cs, ChargeImage.class);
                TableUtils.createTableIfNotExists(cs, AccountRemind.class);
                db.execSQL("alter table bk_user add column usersource text");
                db.execSQL("alter table bk_user_charge add column cmemo varchar");
                db.execSQL("alter table bk_user_charge add column cimgurl varchar");
                db.execSQL("alter table bk_user_charge add column thumburl varchar");
                db.execSQL("alter table bk_user_charge add column iconfigid varchar");
            }

            @Override
            public void updateData(DBHelper helper, int oldVersion, int newVersion) throws SQLException {
            }
        };
    }

    /**
     * 版本2 > 版本3 更新逻辑
     */
    private DbUpgrade upgradeV2() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase db, ConnectionSource cs, int oldVersion) throws SQLException {
                db.execSQL("alter table bk_user add column usersignature varchar");
            }

            @Override
            public void updateData(DBHelper helper, int oldVersion, int newVersion) throws SQLException {
            }
        };
    }

    /**
     * 版本3 > 版本4 更新逻辑
     */
    private DbUpgrade upgradeV3() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase db, ConnectionSource cs, int oldVersion) throws SQLException {
                db.execSQL("alter table bk_user_bill add column iorder integer");
                db.execSQL("alter table bk_bill_type add column icustom integer");
                db.execSQL("alter table bk_bill_type add column cparent varchar");
                db.execSQL("alter table bk_bill_type add column iorder integer");
                db.execSQL("alter table bk_fund_info add column iorder integer");
            }

            @Override
            public void updateData(DBHelper helper, int oldVersion, int newVersion) throws SQLException {
                // Uses this helper's own DAO getters rather than the helper argument. Both refer
                // to the same singleton, since onUpgrade passes DBHelper.this.
                GenerateDefaultData.upgradeV3(getBillTypeDao());
                GenerateDefaultUserData.upgradeV3(getUserBillDao());
            }
        };
    }

    /**
     * 版本4 > 版本5 更新逻辑
     */
    private DbUpgrade upgradeV4() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase db, ConnectionSource cs, int oldVersion) throws SQLException {
                // Version 4 to 5: creates the books type table and adds cbooksid columns. The data
                // step receives the helper itself.
                TableUtils.createTableIfNotExists(cs, BooksType.class);
                db.execSQL("alter table bk_user_charge add column cbooksid text");
                db.execSQL("alter table bk_user add column booksType text");
                // 旧版本中已存在的表才需要补字段
                if (oldVersion > 1) {
                    // Guard keyed to the version at which these tables first exist: oldVersion 1
                    // skips both alters, while oldVersion 2, 3 or 4 runs them.
                    db.execSQL("alter table bk_charge_period_config add column cbooksid text");
                    db.execSQL("alter table bk_user_budget add column cbooksid text");
                }
            }

            @Override
            public void updateData(DBHelper helper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV4(helper);
            }
        };
    }

    /**
     * 版本5 > 版本6 更新逻辑
     */
    private DbUpgrade upgradeV5() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase db, ConnectionSource cs, int oldVersion) throws SQLException {
                TableUtils.createTableIfNotExists(cs, Member.class);
                TableUtils.createTableIfNotExists(cs, MemberCharge.class);
                // 旧版本中已存在的表才需要补字段
                if (oldVersion > 1) {
                    // Same threshold as in upgradeV4: oldVersion 1 skips both alters, while 2
                    // through 5 add the two columns.
                    db.execSQL("alter table bk_charge_period_config add column cmemberids text");
                    db.execSQL("alter table bk_user_budget add column islastday text");
                }
            }

            @Override
            public void updateData(DBHelper helper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV5(helper);
            }
        };
    }

    /**
     * 版本6 > 版本7 更新逻辑
     */
    private DbUpgrade upgradeV6() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase db, ConnectionSource cs, int oldVersion) throws SQLException {
                // Version 6 to 7: three tables are created if absent, and the two alters run for
                // every start version that reaches this step.
                TableUtils.createTableIfNotExists(cs, Remind.class);
                TableUtils.createTableIfNotExists(cs, CreditExtra.class);
                TableUtils.createTableIfNotExists(cs, LoanOwed.class);
                db.execSQL("alter table bk_fund_info add column idisplay text");
                db.execSQL("alter table bk_user_charge add column loanid text");
            }

            @Override
            public void updateData(DBHelper helper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV6(helper, oldVersion);
            }
        };
    }

    /**
     * 版本7 > 版本8 更新逻辑
     */
    private DbUpgrade upgradeV7() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase db, ConnectionSource cs, int oldVersion) throws SQLException {
                TableUtils.createTableIfNotExists(cs, UserExtra.class);
                TableUtils.createTableIfNotExists(cs, SearchHistory.class);
                db.execSQL("alter table bk_user add column userExtra text");
                // Fills the new userExtra column of every existing bk_user row with that row's own
                // cuserid. Rows inserted later are not touched by this statement.
                db.execSQL("update bk_user set userExtra = cuserid");

                // True only for oldVersion 6 or 7. Lower starts also run upgradeV5 earlier in this
                // same run, and version 8 or above never reaches this step.
                if(oldVersion > 5) {
                    db.execSQL("alter table bk_member add column iorder text");
                }
                db.execSQL("alter table bk_user_charge add column clientadddate text");
            }

            @Override
            public void updateData(DBHelper helper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV7(helper);
            }
        };
    }

    /**
     * 版本8 > 版本9 更新逻辑
     */
    private DbUpgrade upgradeV8() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase db, ConnectionSource cs, int oldVersion) throws SQLException {
                db.execSQL("alter table bk_user_bill add column cbooksid text");
                // Each guard limits an alter to starts where the altered table already existed
                // before this run: books type from 5, user extra from 8, period config from 2,
                // loan from 7. This step runs only for oldVersion up to 8, so the bk_user_extra
                // alters run only for exactly 8.
                if (oldVersion > 4) {
                    db.execSQL("alter table bk_books_type add column iparenttype text DEFAULT (0)");
                }
                if (oldVersion > 7) {
                    db.execSQL("alter table bk_user_extra add column treeurl text");
                    db.execSQL("alter table bk_user_extra add column treegifurl text");
                    db.execSQL("alter table bk_user_extra add column treetime text");
                    // Because the column has a default, existing rows read '0' for treedays rather
                    // than null.
                    db.execSQL("alter table bk_user_extra add column treedays integer default '0'");
                }
                if (oldVersion > 1) {
                    db.execSQL("alter table bk_charge_period_config add column cbilldateend text");
                }
                if (oldVersion > 6) {
                    db.execSQL("alter table bk_loan add column interesttype integer");
                }
            }

            @Override
            public void updateData(DBHelper helper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV8(helper);
            }
        };
    }

    /**
     * 版本9 > 版本10 更新逻辑
     */
    private DbUpgrade upgradeV9() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase db, ConnectionSource cs, int oldVersion) throws SQLException {
                // Version 9 to 10: the repayment table is created if absent, and the data step
                // receives oldVersion to decide its own work.
                TableUtils.createTableIfNotExists(cs, CreditRepayment.class);

                // Runs from every starting version, because bk_user_charge already exists before
                // the run from version 1 on.
                if (oldVersion >= 1) {
                    db.execSQL("alter table bk_user_charge add column ichargetype integer default '0'");
                    db.execSQL("alter table bk_user_charge add column cid text");
                }
            }

            @Override
            public void updateData(DBHelper helper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV9(helper, oldVersion);
            }
        };
    }

    /**
     * 版本10>版本11更新逻辑
     */
    private DbUpgrade upgradeV10() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase db, ConnectionSource cs, int oldVersion) throws SQLException {
                // Drops TransferCycle's table, ignoring an error if it is absent, and recreates it
                // from the current mapping. Any rows it held are discarded, whatever the start
                // version.
                TableUtils.dropTable(cs, TransferCycle.class, true);
                TableUtils.createTableIfNotExists(cs, TransferCycle.class);

                if (oldVersion >= 1) {
                    db.execSQL("alter table bk_user_charge add column cdetaildate text");
                }

                if (oldVersion > 7) {
                    // This step runs for oldVersion up to 10, so the guard admits only 8, 9 and
                    // 10.
                    db.execSQL("alter table bk_user_extra add column lastReplyDate String default '0'");
                }
            }

            @Override
            public void updateData(DBHelper helper, int oldVersion, int newVersion) throws SQLException {
                GenerateDefaultUserData.upgradeV10(helper, oldVersion);
            }
        };
    }

    private DbUpgrade upgradeV11() {
        return new DbUpgrade() {
            @Override
            public void updateStructure(SQLiteDatabase db, ConnectionSource cs, int oldVersion) throws SQLException {
                Cursor cursor = null;
                try {
                    // Reads the stored CREATE statement of bk_transfer_cycle from sqlite_master. A
                    // missing table returns no rows, and the step then does nothing.
                    String selectSQL = "SELECT sql FROM sqlite_master WHERE tbl_name = 'bk_transfer_cycle' AND type = 'table'";
                    cursor = db.rawQuery(selectSQL, null);
                    // 判断bk_transfer_cycle表结构中是否存在ctransferoutaccountid字段
                    if (cursor != null && cursor.getCount() > 0) {
                        // Only the first row is read, since a table has a single CREATE statement
                        // in sqlite_master.
                        cursor.moveToNext();
                        String strCreateSQL = cursor.getString(0);
                        cursor.close();
                        // 存在:不做处理
                        if (strCreateSQL.contains("ctransferoutaccountid")) {

                        } else {
                            // 不存在:重建表
                            db.execSQL("drop table bk_transfer_cycle");
                            // If the column is absent, the table is dropped and rebuilt from the
                            // current mapping, which discards its rows. If it is present, nothing
                            // changes.
                            TableUtils.createTableIfNotExists(cs, TransferCycle.class);
                        }
                    } else {
                        // 查询表不存在,不做处理
                    }
                } catch (Exception e) {
                    // Any failure in this step is logged and swallowed, so upgradeV11 never throws
                    // into the upgrade transaction.
                    log.error("upgradeV11 failed!", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            @Override
            public void updateData(DBHelper helper, int oldVersion, int newVersion) throws SQLException {

            }
        };
    }

    private DbUpgrade upgradeV12() {
        return new DbUpgrade() {

            @Override
            public void updateStructure(SQLiteDatabase db, ConnectionSource cs, int oldVersion) throws SQLException {
                // Runs from every starting version, because bk_fund_info already exists before
                // the run from version 1 on.
                if (oldVersion >= 1) {
                    db.execSQL("alter table bk_fund_info add column cstartcolor text");
                    db.execSQL("alter table bk_fund_info add column cendcolor text");
                }
            }

            @Override
            public void updateData(DBHelper helper, int oldVersion, int newVersion) throws SQLException {
                // Unlike the other data steps, this one is given the application context rather
                // than the helper.
                GenerateDefaultUserData.upgradeV12FundAccountData(JZApp.getAppContext());
            }
        };
    }

    /**
     * One version step. updateStructure changes the schema and updateData adjusts rows; onUpgrade
     * runs every step's updateStructure before any updateData, all in one transaction. Throwing
     * from either method aborts the whole upgrade.
     */
    interface DbUpgrade {
        void updateStructure(SQLiteDatabase db, ConnectionSource cs, int oldVersion) throws SQLException;

        void updateData(DBHelper helper, int oldVersion, int newVersion) throws SQLException;
    }


    /**
     * Cached DAOs, one per entity, each built on first use by its getter from this helper's
     * connection source. Keys are String except for Sync and SearchHistory, which use Long ids.
     */
    private Dao<BillType, String> billTypeDao;
    private Dao<FundAccount, String> fundAccountDao;
    private Dao<User, String> userDao;
    private Dao<UserBill, String> userBillDao;
    private Dao<UserCharge, String> userChargeDao;
    private Dao<Sync, Long> syncDao;
    private Dao<ChargeImage, String> chargeImageDao;
    private Dao<AutoConfig, String> autoConfigDao;
    private Dao<Budget, String> budgetDao;
    private Dao<AccountRemind, String> oldRemindDao;
    private Dao<BooksType, String> booksTypeDao;
    private Dao<Member, String> memberDao;
    private Dao<MemberCharge, String> memberChargeDao;
    private Dao<Remind, String> remindDao;
    private Dao<CreditExtra, String> creditExtraDao;
    private Dao<LoanOwed, String> loanOwedDao;
    private Dao<UserExtra, String> userExtraDao;
    private Dao<SearchHistory, Long> searchHistoryDao;
    private Dao<CreditRepayment, String> creditRepaymentDao;
    private Dao<TransferCycle, String> transferCycleDao;

    @Override
    public void close() {
        // Closes the connection source through the superclass first, then clears the cached fields
        // below, so their getters build fresh DAOs on the next call.
        super.close();
        billTypeDao = null;
        fundAccountDao = null;
        userDao = null;
        userBillDao = null;
        userChargeDao = null;
        syncDao = null;
        chargeImageDao = null;
        autoConfigDao = null;
        budgetDao = null;
        booksTypeDao = null;
        remindDao = null;
        loanOwedDao = null;
        creditExtraDao = null;
        userExtraDao = null;
        searchHistoryDao = null;
    }

    /**
     * Pattern shared by every getter below: on the first call, DaoManager creates the DAO and the
     * field stores it; later calls return the stored field.
     */
    public Dao<BillType, String> getBillTypeDao() throws SQLException {
        if (billTypeDao == null) {
            billTypeDao = DaoManager.createDao(getConnectionSource(), BillType.class);
        }
        return billTypeDao;
    }

    public Dao<FundAccount, String> getFundAccountDao() throws SQLException {
        if (fundAccountDao == null) {
            fundAccountDao = DaoManager.createDao(getConnectionSource(), FundAccount.class);
        }
        return fundAccountDao;
    }

    public Dao<User, String> getUserDao() throws SQLException {
        if (userDao == null) {
            userDao = DaoManager.createDao(getConnectionSource(), User.class);
        }
        return userDao;
    }

    public Dao<UserBill, String> getUserBillDao() throws SQLException {
        if (userBillDao == null) {
            userBillDao = DaoManager.createDao(getConnectionSource(), UserBill.class);
        }
        return userBillDao;
    }

    public Dao<UserCharge, String> getUserChargeDao() throws SQLException {
        if (userChargeDao == null) {
            userChargeDao = DaoManager.createDao(getConnectionSource(), UserCharge.class);
        }
        return userChargeDao;
    }

    public Dao<Sync, Long> getSyncDao() throws SQLException {
        if (syncDao == null) {
            syncDao = DaoManager.createDao(getConnectionSource(), Sync.class);
        }
        return syncDao;
    }

    public Dao<ChargeImage, String> getChargeImageDao() throws SQLException {
        if (chargeImageDao == null) {
            chargeImageDao = DaoManager.createDao(getConnectionSource(), ChargeImage.class);
        }
        return chargeImageDao;
    }

    public Dao<AutoConfig, String> getAutoConfigDao() throws SQLException {
        if (autoConfigDao == null) {
            autoConfigDao = DaoManager.createDao(getConnectionSource(), AutoConfig.class);
        }
        return autoConfigDao;
    }

    public Dao<Budget, String> getBudgetDao() throws SQLException {
        if (budgetDao == null) {
            budgetDao = DaoManager.createDao(getConnectionSource(), Budget.class);
        }
        return budgetDao;
    }

    /**
     * @deprecated 该表已失效
     */
    @Deprecated
    public Dao<AccountRemind, String> getOldRemindDao() throws SQLException {
        // Its table is still created in onCreate and dropped in recovery, so this DAO still works
        // against the schema.
        if (oldRemindDao == null) {
            oldRemindDao = DaoManager.createDao(getConnectionSource(), AccountRemind.class);
        }
        return oldRemindDao;
    }

    public Dao<BooksType, String> getBooksTypeDao() throws SQLException {
        if (booksTypeDao == null) {
            booksTypeDao = DaoManager.createDao(getConnectionSource(), BooksType.class);
        }
        return booksTypeDao;
    }

    public Dao<Member, String> getMemberDao() throws SQLException {
        if (memberDao == null) {
            memberDao = DaoManager.createDao(getConnectionSource(), Member.class);
        }
        return memberDao;
    }

    public Dao<MemberCharge, String> getMemberChargeDao() throws SQLException {
        if (memberChargeDao == null) {
            memberChargeDao = DaoManager.createDao(getConnectionSource(), MemberCharge.class);
        }
        return memberChargeDao;
    }

    public Dao<Remind, String> getRemindDao() throws SQLException {
        if (remindDao == null) {
            remindDao = DaoManager.createDao(getConnectionSource(), Remind.class);
        }
        return remindDao;
    }

    public Dao<CreditExtra, String> getCreditDao() throws SQLException {
        if (creditExtraDao == null) {
            creditExtraDao = DaoManager.createDao(getConnectionSource(), CreditExtra.class);
        }
        return creditExtraDao;
    }

    public Dao<LoanOwed, String> getLoanOwedDao() throws SQLException {
        if (loanOwedDao == null) {
            loanOwedDao = DaoManager.createDao(getConnectionSource(), LoanOwed.class);
        }
        return loanOwedDao;
    }

    public Dao<UserExtra, String> getUserExtraDao() throws SQLException {
        if (userExtraDao == null) {
            userExtraDao = DaoManager.createDao(getConnectionSource(), UserExtra.class);
        }
        return userExtraDao;
    }

    public Dao<SearchHistory, Long> getSearchHistoryDao() throws SQLException {
        if (searchHistoryDao == null) {
            searchHistoryDao = DaoManager.createDao(getConnectionSource(), SearchHistory.class);
        }
        return searchHistoryDao;
    }

    public Dao<CreditRepayment, String> getCreditRepaymentDao() throws SQLException {
        if (creditRepaymentDao == null) {
            creditRepaymentDao = DaoManager.createDao(getConnectionSource(), CreditRepayment.class);
        }
        return creditRepaymentDao;
    }

    /**
     * upgradeV10 and upgradeV11 can drop and recreate this table. A DAO obtained here afterwards
     * works against the rebuilt table.
     */
    public Dao<TransferCycle, String> getTransferCycleDao() throws SQLException {
        if (transferCycleDao == null) {
            transferCycleDao = DaoManager.createDao(getConnectionSource(), TransferCycle.class);
        }
        return transferCycleDao;
    }
}
