/*
 * Implements the version-tracking service on top of the local ORMLite database. It reads and
 * writes per-user Sync rows, checks whether any synced table has rows for a user written after a
 * given version, and merges the record lists of a login result into local tables. It also moves
 * data recorded under a local user into an account: changed rows are collected into a
 * SyncJsonObject, their ids are remapped to existing or fresh ones, and they are re-inserted
 * inside one transaction. Most public methods return cold Observables, so no database work runs
 * until they are subscribed to, and it runs on the subscribing thread.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.lormevio.accounting.data.LoginResultData;
import com.lormevio.accounting.data.SyncJsonObject;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.GenerateDefaultData;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.Sync;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.SyncVersionService;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * Stateless apart from the logger, so one instance can serve any number of users. Every method
 * gets its database through DBHelper.getInstance on the context it is given.
 */
public class SyncDataManager implements SyncVersionService {


    private Logger logger = new Logger();

    /**
     * Emits the time, in epoch milliseconds, of the newest Sync row, optionally limited to one
     * user, then completes. It emits 0 when no row matches, and reports a SQLException through
     * onError.
     */
    @Override
    public Observable<Long> getLastVersion(Context context, @Nullable String userId) {

        // Only the application-wide context is captured by the deferred closure below, not the
        // caller's possibly short-lived one.
        final Context appContext = context.getApplicationContext();

        // Observable.create defers the query until subscription, and each subscription runs it
        // again.
        return Observable.create(new Observable.OnSubscribe<Long>() {

            @Override
            public void call(Subscriber<? super Long> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<Sync, Long> queryBuilder = dbHelper.getSyncDao().queryBuilder();
                    if (userId != null) {
                        queryBuilder.where().eq("uid", userId);
                    }
                    // "Newest" means highest id, not highest time, so the row inserted last wins
                    // even if an earlier row carries a later time.
                    queryBuilder.orderBy("id", false);
                    Sync syncObj = queryBuilder.queryForFirst();
                    // A row whose stored Date is 1500 ms after the epoch emits 1500. No row at all
                    // emits 0, which callers treat as "never synced".
                    subscriber.onNext(syncObj == null ? 0L : syncObj.getTime().getTime());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getLastVersion failed");
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Same lookup as getLastVersion, but limited to Sync rows of type 0 for this user. The user
     * filter here is mandatory rather than optional.
     */
    @Override
    public Observable<Long> getLastSyncSucTime(Context context, String userId) {

        final Context appContext = context.getApplicationContext();

        return Observable.create(new Observable.OnSubscribe<Long>() {

            @Override
            public void call(Subscriber<? super Long> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<Sync, Long> queryBuilder = dbHelper.getSyncDao().queryBuilder();
                    // Both conditions are joined with AND, so type-0 rows of other users are
                    // ignored.
                    queryBuilder.where().eq("uid", userId).and().eq("type", 0);
                    queryBuilder.orderBy("id", false);
                    Sync syncObj = queryBuilder.queryForFirst();
                    // A user with no type-0 rows yields 0. After resetSyncVersions, an existing
                    // type-0 row also yields 0, because its time was set to 0.
                    subscriber.onNext((syncObj == null) ? 0L : syncObj.getTime().getTime());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getLastSyncSucTime failed");
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Emits true as soon as one checked table has a row for this user whose cwritedate is later
     * than startVersion, and false otherwise. Passing no classes checks the default table list
     * below.
     */
    @Override
    public Observable<Boolean> hasDataToSync(Context context, User user, final long startVersion, final Class... classes) {

        // A missing user short-circuits to false without opening the database.
        if (user == null) {
            return Observable.just(false);
        }

        final Context appContext = context.getApplicationContext();

        return Observable.create(new Observable.OnSubscribe<Boolean>() {

            @Override
            public void call(Subscriber<? super Boolean> subscriber) {

                DBHelper dbHelper = DBHelper.getInstance(appContext);


                boolean hasDataToSync = false;
                try {

                    Class[] checkClass = classes;
                    // A null or empty varargs array falls back to the default set of entity
                    // classes.
                    if (classes == null || classes.length == 0) {
                        checkClass = new Class[]{UserCharge.class, UserBill.class, FundAccount.class,
                                User.class, BillType.class, AutoConfig.class, BooksType.class
                                , Budget.class, ChargeImage.class, CreditExtra.class,
                                LoanOwed.class, Member.class, MemberCharge.class, Remind.class,
                                UserBill.class};
                    }

                    // The version is rendered as text in this millisecond pattern and bound as the
                    // cwritedate argument. The comparison in the query therefore runs against this
                    // text form, in the device's default time zone.
                    String versionStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(startVersion));

                    // Table names cannot be bound parameters, so a placeholder token is swapped
                    // for each table's real name. User id and version stay bound arguments.
                    String sql = "select count(rowid) from CHECK_TABLE_NAME where cuserid = ? and cwritedate > ?";

                    // The UserCharge DAO is used only as a raw-SQL runner. The table it belongs to
                    // does not restrict the statements executed through it.
                    Dao<UserCharge, String> ucdao = dbHelper.getUserChargeDao();

                    for (Class clazz : checkClass) {
                        // Classes without a DatabaseTable annotation have no table to count, so
                        // they are logged and skipped instead of failing the whole check.
                        DatabaseTable table = (DatabaseTable) clazz.getAnnotation(DatabaseTable.class);

                        if (table == null) {
                            logger.d("use not table class -> %s", clazz.toString());
                            continue;
                        }
                        // extractTableName takes the table name from the class's ORMLite mapping,
                        // so the query hits the real table for each entity.
                        String checkSql = sql.replace("CHECK_TABLE_NAME", DatabaseTableConfig.extractTableName(clazz));
                        long count = ucdao.queryRawValue(checkSql, user.getUserId(), versionStr);
                        // The loop stops at the first table with a positive count. Later tables
                        // are never queried once the answer is known to be true.
                        if (count > 0) {
                            logger.d("hasDataToSync ->" + clazz.getName());
                            hasDataToSync = true;
                            break;
                        }
                    }
                    subscriber.onNext(hasDataToSync);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("check hasDataToSync SqlException", e);
                    subscriber.onError(e);
                }
            }
        });
    }


    /**
     * Emits the largest cwritedate found for the user across the checked tables, as epoch
     * milliseconds, or 0 if none can be found or parsed. The class selection works as in
     * hasDataToSync.
     */
    @Override
    public Observable<Long> getMaxModifyDate(Context context, User user, final Class... classes) {

        final Context appContext = context.getApplicationContext();

        return Observable.create(new Observable.OnSubscribe<Long>() {

            @Override
            public void call(Subscriber<? super Long> subscriber) {

                DBHelper dbHelper = DBHelper.getInstance(appContext);

                // Running maximum across all tables, starting at 0, so an empty database emits 0.
                long maxModifyDate = 0L;
                try {

                    Class[] checkClass = classes;
                    if (classes == null || classes.length == 0) {
                        checkClass = new Class[]{UserCharge.class, UserBill.class, FundAccount.class,
                                User.class, BillType.class, AutoConfig.class, BooksType.class
                                , Budget.class, ChargeImage.class, CreditExtra.class,
                                LoanOwed.class, Member.class, MemberCharge.class, Remind.class,
                                UserBill.class};
                    }

                    // One formatter is reused for every parse; it must use the same pattern as the
                    // text stored in cwritedate for the parse to succeed.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());

                    // max() over a user with no rows still returns one row whose only column is
                    // SQL NULL, which is why the code below checks for an empty value.
                    String sql = "select max(cwritedate) from CHECK_TABLE_NAME where cuserid = ? ";

                    Dao<UserCharge, String> ucdao = dbHelper.getUserChargeDao();

                    for (Class clazz : checkClass) {
                        DatabaseTable table = (DatabaseTable) clazz.getAnnotation(DatabaseTable.class);

                        if (table == null) {
                            logger.d("use not table class -> %s", clazz.toString());
                            continue;
                        }
                        String checkSql = sql.replace("CHECK_TABLE_NAME", DatabaseTableConfig.extractTableName(clazz));
                        // queryRaw returns each row as string columns, so the max date arrives as
                        // text and has to be parsed back into a time.
                        List<String[]> result = ucdao.queryRaw(checkSql, user.getUserId()).getResults();
                        if (result.size() > 0) {
                            String[] arr = result.get(0);
                            // A null or empty max (table has no rows for the user) leaves the
                            // running maximum unchanged.
                            if (!TextUtils.isEmpty(arr[0])) {
                                try {
                                    // A value in the "yyyy-MM-dd HH:mm:ss.SSS" pattern parses to
                                    // epoch milliseconds in the default time zone. A value in any
                                    // other shape throws, is logged below, and is ignored for that
                                    // table.
                                    long moddate = simpleDateFormat.parse(arr[0]).getTime();
                                    // Keeps the larger value. For example, tables yielding 1000,
                                    // then 3000, then 2000 end with 3000.
                                    maxModifyDate = (moddate > maxModifyDate ? moddate : maxModifyDate);
                                } catch (Exception e) {
                                    logger.d("maxModifyDate date format error!->%s", arr[0]);
                                }

                            }
                        }
                    }
                    subscriber.onNext(maxModifyDate);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("check hasDataToSync SqlException", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Synchronous, unlike the Observable-returning methods. It stores one Sync row built from the
     * version (as a Date), the user and the result code, and returns what create returns, the
     * number of rows inserted.
     */
    @Override
    public int addSyncRecord(Context context, User user, long version, int result) {
        DBHelper helper = DBHelper.getInstance(context);
        try {
            Sync sync = new Sync(new Date(version), user, result);
            return helper.getSyncDao().create(sync);
        } catch (SQLException e) {
            logger.d("addSyncRecord failed", e);
            // The checked SQLException is rethrown unchecked, so callers get no return value on
            // failure.
            throw new RuntimeException(e);
        }
    }

    /**
     * Merges the record lists of a login result into the local database for this user and emits
     * true on success. The lookup of the latest Sync version goes through the service registered
     * in DataManager, and every merge step then runs in one transaction.
     */
    @Override
    public Observable<Boolean> updateOldUserMsg(Context context, User user, LoginResultData.LoginResult result) {
        final Context appContext = context.getApplicationContext();
        // The merge waits for the latest version lookup, so each record created in this run is
        // stamped with the version that follows it.
        return DataManager.getInstance().getVersionService().getLastVersion(appContext, user.getUserId()).flatMap(new Func1<Long, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(Long ver) {
                // The next version is one millisecond past the last stored one. For example, a
                // last version of 5000 gives 5001, and a user with no Sync rows gets 1.
                long version = ver + 1;

                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    // callInTransaction commits only if the callable returns normally. Any
                    // exception rolls back every step below, so a failed merge leaves no partial
                    // data.
                    return Observable.just(TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {

                            // The UserExtra row is created only when missing, so an existing one
                            // keeps its stored values.
                            if (dbHelper.getUserExtraDao().queryForId(user.getUserId()) == null) {
                                dbHelper.getUserExtraDao().create(new UserExtra(user));
                            }

                            // createOrUpdate inserts or overwrites the user row by id before the
                            // dependent records are merged.
                            dbHelper.getUserDao().createOrUpdate(user);
                            // The order matters. Books types are merged before user bills because
                            // syncUserBills' final delete joins bk_books_type, and syncBooksTypes
                            // may itself seed default user bills.
                            syncBillTypes(dbHelper, result);
                            syncMembers(dbHelper, user, version, result);
                            syncBooksTypes(dbHelper, user, version, result);
                            syncFundAccounts(dbHelper, user, version, result);
                            syncUserBills(dbHelper, user, version, result);
                            return true;
                        }
                    }));
                } catch (SQLException e) {
                    logger.d("updateOldUserMsg failed!", e);
                    // Thrown from inside the flatMap function, where RxJava catches it and
                    // delivers it to the subscriber's onError.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * With no members from the server, it seeds a default member only if the user has none
     * locally. Otherwise each server member is inserted when unknown, or replaces the local row
     * under the version rule described below.
     */
    private void syncMembers(DBHelper dbHelper, User cacheUser, long version, LoginResultData.LoginResult result) throws SQLException {
        List<Member> members = result.getMembers();
        Dao<Member, String> memberDao = dbHelper.getMemberDao();
        // A null list and an empty list are treated the same way.
        if (members == null || members.size() == 0) {
            QueryBuilder<Member, String> mr = memberDao.queryBuilder();
            mr.selectRaw("count(1)");
            mr.where().eq("cuserid", cacheUser.getUserId());
            // count(1) comes back as a string column and is parsed with Integer.valueOf before
            // widening to long.
            long memcount = Integer.valueOf(mr.queryRawFirst()[0]);
            if (memcount == 0) {
                GenerateDefaultUserData.addDefaultMember(dbHelper, cacheUser, version);
            }
        } else {
            for (Member m : members) {
                // restoreForeignId is called on every server object before it is looked up or
                // saved. Each sync helper does the same for its entities.
                m.restoreForeignId();
                Member temp = memberDao.queryForId(m.getMemberId());
                if (temp == null) {
                    memberDao.create(m);
                } else if (temp.getOperationType() != 2 && temp.getVersion() < m.getVersion()) {
                    memberDao.update(m);
                }
            }
        }
    }

    /**
     * Merges bill types from the login result, matching on the id column. An empty or null list
     * does nothing here, unlike the other merge helpers, which seed defaults.
     */
    private void syncBillTypes(DBHelper dbHelper, LoginResultData.LoginResult result) throws SQLException {
        List<BillType> belist = result.getBillType();
        if (belist != null && belist.size() != 0) {
            Dao<BillType, String> be = dbHelper.getBillTypeDao();
            for (final BillType bt : belist) {
                QueryBuilder<BillType, String> beq = be.queryBuilder();
                // A fresh query builder is made for each bill type, so each lookup filters only on
                // that type's id.
                beq.where().eq("id", bt.getId());
                BillType temp = beq.queryForFirst();
                if (temp == null) {
                    be.create(bt);
                } else if (temp.getOperationType() != 2) {
                    // A server row with operation type 2 replaces the local one regardless of
                    // timestamps.
                    if (bt.getOperationType() == 2) {
                        be.update(bt);
                    } else if (temp.getUpdateTime().getTime() < bt.getUpdateTime().getTime()) {
                        be.update(bt);
                    }
                }
            }
        }
    }

    /**
     * Merges user-bill links (bill type to books type) from the login result. Which branch runs
     * depends on whether the user already has rows and on whether bill type "1058" appears in the
     * server list. Every call ends with the same raw cleanup delete.
     */
    private void syncUserBills(DBHelper dbHelper, User cacheUser, long version, LoginResultData.LoginResult result) throws SQLException {
        List<UserBill> ubl = result.getUserBill();
        Dao<UserBill, String> userBillDao = dbHelper.getUserBillDao();
        if (ubl != null && ubl.size() != 0) {
            BooksType newBooksType;
            // Despite its name, this flag is true when the user already owns at least one
            // bk_user_bill row before the merge.
            boolean hasNewBooksType = (userBillDao.queryRawValue("select count(1) from bk_user_bill where cuserid =?", cacheUser.getUserId()) > 0);
            // Starts true and turns false as soon as any server entry uses bill type id "1058".
            boolean mulitBooks = true;

            Iterator<UserBill> iterator = ubl.iterator();
            while (iterator.hasNext()) {
                UserBill ub = iterator.next();
                ub.restoreForeignId();
                // Entries with bill type id "-1" are removed from the server list itself, so no
                // later branch sees them.
                if ("-1".equals(ub.getBillType().getId())) {
                    iterator.remove();
                    continue;
                }

                // A books type is filled in for entries that lack one, so every remaining entry
                // has a books id before it is saved or grouped.
                if (ub.getBooksType() == null) {
                    logger.d("warning!!! UserBill null booksType!->%s", ub);
                    ub.setBooksType(new BooksType(ub.getUser().getUserId()));
                }

                if ("1058".equals(ub.getBillType().getId())) {
                    mulitBooks = false;
                }
            }


            // Branches: with "1058" present, it either merges by version (existing rows) or
            // bulk-inserts deduplicated entries (no rows). Without "1058" and no rows, it moves
            // everything into one new books type and runs the upgrade. Without "1058" and existing
            // rows, the server list is not applied.
            if (!mulitBooks) {
                // Same version rule as the other helpers: insert if absent, update only when the
                // local row is not operation type 2 and has a lower version.
                if (hasNewBooksType) {
                    for (final UserBill ub : ubl) {
                        UserBill temp = userBillDao.queryForId(ub.getId());
                        if (temp == null) {
                            userBillDao.create(ub);
                        } else if (temp.getOperationType() != 2 && temp.getVersion() < ub.getVersion()) {
                            userBillDao.update(ub);
                        }
                    }
                } else {
                    // The HashSet drops entries that UserBill's equals and hashCode consider
                    // equal, so duplicate server entries are inserted once.
                    Set<UserBill> billset = new HashSet<>(ubl);
                    // Only debug builds pay for the second pass, which logs each duplicate's bill
                    // id and books id.
                    if (AppConfig.DEBUG && billset.size() != ubl.size()) {
                        Log.e("---", "重复的UserBill->");
                        Set<UserBill> temp = new HashSet<>(billset.size());
                        for (UserBill ub : ubl) {
                            if (!temp.add(ub)) {
                                Log.e("---", String.format("billid=%s, booksid=%s", ub.getBillType().getId(),
                                        ub.getBooksType().getBooksId()));
                            }
                        }
                        temp.clear();
                    }
                    // Every deduplicated entry is inserted with create, which is reached only when
                    // the user has no bk_user_bill rows yet.
                    userBillDao.create(billset);
                }
            } else if (!hasNewBooksType) {
                // One books type, built from the user id, is shared by all server entries in this
                // branch.
                newBooksType = new BooksType(cacheUser.getUserId());
                for (final UserBill ub : ubl) {
                    ub.setBooksType(newBooksType);
                    userBillDao.createOrUpdate(ub);
                }

                // The server's book-to-bill references are grouped into a map from books id to
                // bill ids for the upgrade step. It stays null when the server sent none.
                List<LoginResultData.BookBillRef> sync = result.getBookBillArray();
                SimpleArrayMap<String, List<String>> bookBillsRef = null;
                if (sync != null && sync.size() > 0) {
                    bookBillsRef = new ArrayMap<>();
                    for (LoginResultData.BookBillRef bb : sync) {
                        // Spaces are stripped from both ids. For example, " b1 " with bill " 1001"
                        // becomes key "b1" holding "1001", and a second reference to "b1" appends
                        // to the same list.
                        String bookId = bb.getBookId().replace(" ", "");
                        // References whose books id equals the user id are left out of the map.
                        if (!bookId.equals(cacheUser.getUserId())) {
                            List<String> billIds = bookBillsRef.get(bookId);
                            if (billIds == null) {
                                billIds = new ArrayList<>();
                            }
                            billIds.add(bb.getBillId().replace(" ", ""));
                            // The list is put back every time, which is what stores a newly
                            // created list. Re-putting an existing list is harmless.
                            bookBillsRef.put(bookId, billIds);
                        }
                    }
                }

                // Runs even when the map is null, i.e. when the server sent no book-bill
                // references.
                GenerateDefaultUserData.upgradeV8UserBill(dbHelper, cacheUser, bookBillsRef);
            }
        } else {
            int count = Integer.valueOf(userBillDao.queryRaw("select count(rowid) from BK_USER_BILL where cuserid=?",
                    cacheUser.getUserId()).getFirstResult()[0]);
            if (count == 0) {
                GenerateDefaultUserData.addDefaultUserBillData(dbHelper, cacheUser, version);
            }
        }

        // Runs after every branch, including the default-seeding one. It deletes this user's rows
        // whose books type has iparenttype 0 and whose cbillid lies in either numeric range, and
        // returns the count, which is logged when positive.
        int ret = dbHelper.getUserBillDao().executeRaw("delete from bk_user_bill where id in (select ub.id from bk_user_bill ub, bk_books_type bt where bt.cbooksid = ub.cbooksid and bt.iparenttype = 0 and (cbillid between 1058 and 1126 or cbillid between 2028 and 2049) and ub.cuserid = ?)",
                cacheUser.getUserId());
        if (ret > 0) {
            logger.d("删除异常收支类型数量：%d, 账户:%s", ret, cacheUser);
        }
    }

    /**
     * With no server books types, it seeds a default books type and default user bills only if the
     * user has none. Otherwise it merges by version, runs the parent-type upgrade and fills
     * missing icons. The final addBookType call runs in every case.
     */
    private void syncBooksTypes(DBHelper dbHelper, User cacheUser, long version, LoginResultData.LoginResult result) throws SQLException {
        List<BooksType> btl = result.getBooksType();
        Dao<BooksType, String> btd = dbHelper.getBooksTypeDao();
        // Null and empty lists both go to the seeding path.
        if (btl == null || btl.size() == 0) {
            int count = Integer.valueOf(btd.queryRaw("select count(rowid) from bk_books_type where cuserid=?",
                    cacheUser.getUserId()).getFirstResult()[0]);
            if (count == 0) {
                GenerateDefaultUserData.addDefaultBooksType(dbHelper, cacheUser, version);
                GenerateDefaultUserData.addDefaultUserBillData(dbHelper, cacheUser, version);
            }
        } else {

            // Same insert-or-newer-version rule as syncMembers, keyed by books id.
            for (BooksType bt : btl) {
                bt.restoreForeignId();
                BooksType temp = btd.queryForId(bt.getBooksId());
                if (temp == null) {
                    btd.create(bt);
                } else if (temp.getOperationType() != 2 && temp.getVersion() < bt.getVersion()) {
                    btd.update(bt);
                }
            }

            // Runs after the merge so the server's books types are already stored when the upgrade
            // reads them.
            GenerateDefaultUserData.updateBooksParentTypeV8(dbHelper, cacheUser.getUserId());
            // queryForAll covers every books type in the table, not only this user's, so any row
            // with an empty icon gets "bk_moren".
            for (BooksType bts : btd.queryForAll()) {
                if (TextUtils.isEmpty(bts.getIcon())) {
                    bts.setIcon("bk_moren");
                    btd.update(bts);
                }
            }
        }
        // Always executed, after both branches, on the books type DAO.
        GenerateDefaultData.addBookType(dbHelper.getBooksTypeDao());
    }

    /**
     * With no server fund accounts, it seeds default accounts when the user has no account with a
     * non-null cparent. Otherwise it merges by version and makes sure the two extra accounts with
     * ids userId + "-5" and userId + "-6" exist.
     */
    private void syncFundAccounts(DBHelper dbHelper, User cacheUser, long version, LoginResultData.LoginResult result) throws SQLException {
        List<FundAccount> fal = result.getFundInfo();
        Dao<FundAccount, String> fad = dbHelper.getFundAccountDao();
        if (fal == null || fal.size() == 0) {
            // Only accounts with a cparent are counted. Accounts without one do not stop the
            // defaults from being added.
            int count = Integer.valueOf(fad.queryRaw("select count(rowid) from bk_fund_info where cuserid=? and cparent is not null",
                    cacheUser.getUserId()).getFirstResult()[0]);
            if (count == 0) {
                GenerateDefaultUserData.addDefaultUserAccountData(dbHelper, cacheUser, version);
            }
        } else {
            // Same insert-or-newer-version rule as the other helpers, keyed by fund id.
            for (FundAccount fa : fal) {
                fa.restoreForeignId();
                FundAccount temp = fad.queryForId(fa.getFundId());
                if (temp == null) {
                    fad.create(fa);
                } else if (temp.getOperationType() != 2 && temp.getVersion() < fa.getVersion()) {
                    fad.update(fa);
                }
            }

            // Only the "-5" account is checked. For user "u1" it looks up "u1-5", and when that is
            // missing both "u1-5" and "u1-6" are created.
            FundAccount account = fad.queryForId(cacheUser.getUserId() + "-5");
            if (account == null) {
                Date now = new Date();
                Dao<FundAccount, String> fund = dbHelper.getFundAccountDao();
                // createIfNotExists inserts only when the id is absent, so an existing "-6"
                // account is left as it is when "-5" is missing.
                fund.createIfNotExists(GenerateDefaultUserData.generateFundAccountMoney(cacheUser.getUserId() + "-5",
                        cacheUser, "10", "借出款", "#a883d8",
                        "ft_jiechukuan", now, version,
                        "", Integer.MAX_VALUE - 1,
                        1));
                fund.createIfNotExists(GenerateDefaultUserData.generateFundAccountMoney(cacheUser.getUserId() + "-6",
                        cacheUser, "11", "欠款", "#ef6161",
                        "ft_qiankuan", now, version, "",
                        Integer.MAX_VALUE,
                        1));
            }
        }
    }

    /**
     * Sets the time of every type-0 Sync row of the user to 0 and emits how many rows were
     * changed. After this, getLastSyncSucTime reports 0 for that user.
     */
    @Override
    public Observable<Integer> resetSyncVersions(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {

            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);

                try {
                    UpdateBuilder<Sync, Long> srb = dbHelper.getSyncDao().updateBuilder();
                    // The Date column is set to the raw value 0, i.e. the epoch, which reads back
                    // as 0 ms.
                    srb.updateColumnValue("time", 0);
                    // and(2) combines the two preceding eq clauses, so only rows matching both
                    // user and type are updated.
                    srb.where().eq("uid", user.getUserId()).
                            eq("type", 0).and(2);

                    // update() returns the number of affected rows; a user without type-0 rows
                    // emits 0.
                    subscriber.onNext(srb.update());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }


    /**
     * A three-stage pipeline: find the local user row, collect its changed data since the target
     * user's offline sync version, then write that data into the target user's account at the next
     * version. It emits the number of rows created, and any failing stage ends the stream through
     * onError.
     */
    @Override
    public Observable<Integer> uploadLocalData(Context context, final User user) {

        final Context appContext = context.getApplicationContext();

        // Stage one emits the first user with neither a user name nor a mobile number. If none
        // exists it emits null, and the collection stage then fails with an error.
        return Observable.create(new Observable.OnSubscribe<User>() {

            @Override
            public void call(Subscriber<? super User> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<User, String> queryBuilder = dbHelper.getUserDao().queryBuilder();
                    queryBuilder.where().isNull("cusername").and().isNull("cmobileno");
                    subscriber.onNext(queryBuilder.queryForFirst());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("getDefaultUser failed", e);
                    subscriber.onError(e);
                }
            }
        }).flatMap(new Func1<User, Observable<SyncJsonObject>>() {
            @Override
            public Observable<SyncJsonObject> call(final User cacheUser) {
                return Observable.create(new Observable.OnSubscribe<SyncJsonObject>() {

                    @Override
                    public void call(Subscriber<? super SyncJsonObject> subscriber) {
                        try {
                            // The local user's rows are collected, but the cut-off version comes
                            // from the target user's UserExtra.
                            SyncJsonObject obj = collectSyncData(appContext, cacheUser, user.getUserExtra().getOffLineSyncVer());
                            subscriber.onNext(obj);
                            subscriber.onCompleted();
                        } catch (Throwable e) {
                            subscriber.onError(e);
                        }
                    }
                });
            }
        }).flatMap(new Func1<SyncJsonObject, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(final SyncJsonObject syncData) {
                // Stage three reads the target user's latest Sync version only after collection
                // has finished.
                return getLastVersion(appContext, user.getUserId()).map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long lastVersion) {
                        // New rows are stamped one past the last version. For example, a last
                        // version of 7000 stamps them 7001.
                        final long version = lastVersion + 1;
                        try {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            // All inserts and id rewrites happen in one transaction, so a failure
                            // part-way leaves the target account unchanged.
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {

                                @Override
                                public Integer call() throws Exception {
                                    return pushLocalChanges(appContext, syncData, user, version);
                                }
                            });
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        });

    }

    /**
     * Builds the upload payload in three passes that share one SyncJsonObject. Later passes append
     * to lists an earlier pass created, or set them when they are still null.
     */
    private SyncJsonObject collectSyncData(Context context, User user, long version) throws Throwable {

        SyncJsonObject json = new SyncJsonObject();
        // The version, in epoch milliseconds, becomes the Date threshold that every collector
        // compares cwritedate against with ge.
        Date d = new Date(version);

        // collectMainData runs first because it sets several lists outright, and the later
        // collectors only append to whatever it left.
        collectMainData(json, context, user, d);
        collectSecondaryData(json, context, user, d);
        collectRemindLoans(json, context, user, d);

        return json;
    }

    /**
     * Collects the user's changed charges and the records they reference.
     */
    private void collectMainData(SyncJsonObject json, Context context, User user, Date lastVersion) throws Throwable {

        DBHelper dbHelper = DBHelper.getInstance(context);

        // This builder is reused as the join target below. ORMLite adds a joined builder's where
        // clause to the outer query, so every related query is limited to these same changed
        // charges.
        QueryBuilder<UserCharge, String> chargeQuery = dbHelper.getUserChargeDao().queryBuilder();
        // and(3) combines the three clauses: the user's charges, written at or after the version,
        // not of operation type 2.
        chargeQuery.where().eq("cuserid", user.getUserId()).ge("cwritedate", lastVersion)
                .ne("operatortype", 2).and(3);
        json.setUserCharges(chargeQuery.query());


        QueryBuilder<BooksType, String> booksTypeQuery = dbHelper.getBooksTypeDao().queryBuilder();
        // distinct() keeps one row per books type even when many charges reference it.
        List<BooksType> booksTypes = booksTypeQuery.distinct().join(chargeQuery).query();
        json.setBooksTypes(booksTypes);


        QueryBuilder<BillType, String> billTypeQuery = dbHelper.getBillTypeDao().queryBuilder();
        billTypeQuery.where().eq("icustom", 1);
        // Only bill types with icustom 1 that the collected charges use are gathered.
        List<BillType> billTypes = billTypeQuery.distinct().join(chargeQuery).query();
        json.setBillTypes(billTypes);


        QueryBuilder<UserBill, String> userBillQuery = dbHelper.getUserBillDao().queryBuilder();
        // Keeps user bills whose cbillid text is shorter than 10 characters. For example, "1001"
        // passes, while a 36-character UUID, the kind of id pushLocalChanges gives new bill types,
        // does not.
        userBillQuery.where().raw("length(bk_user_bill.cbillid) < 10", new ArgumentHolder[0]);
        List<UserBill> userBills = userBillQuery.join(booksTypeQuery).query();
        json.setUserBills(userBills);

        // A second set of user bills, those linked to the custom bill types found above, is
        // appended to the first.
        List<UserBill> userBills_1 = dbHelper.getUserBillDao().queryBuilder().join(billTypeQuery).query();

        if (json.getUserBills() == null) {
            json.setUserBills(userBills_1);
        } else {
            json.getUserBills().addAll(userBills_1);
        }


        QueryBuilder<MemberCharge, String> mcQuery = dbHelper.getMemberChargeDao().queryBuilder();
        // Member charges of operation type 2 are skipped. The join limits the rest to the
        // collected charges.
        mcQuery.where().ne("operatortype", 2);
        json.setMemberCharges(mcQuery.join(chargeQuery).query());


        QueryBuilder<Member, String> memberQuery = dbHelper.getMemberDao().queryBuilder();
        // Members are reached through the member-charge query, so only members appearing on
        // collected charges are included.
        List<Member> members = memberQuery.distinct().join(mcQuery).query();
        json.setMembers(members);


        QueryBuilder<FundAccount, String> fundAccountQuery = dbHelper.getFundAccountDao().queryBuilder();
        List<FundAccount> fundAccounts = fundAccountQuery.distinct().join(chargeQuery).query();
        json.setFundAccounts(fundAccounts);


        QueryBuilder<CreditExtra, String> creditQuery = dbHelper.getCreditDao().queryBuilder();
        // Credit extras are reached through the fund-account query, so they belong to accounts
        // used by the collected charges.
        List<CreditExtra> creditExtras = creditQuery.distinct().join(fundAccountQuery).query();
        json.setCreditExtras(creditExtras);

        // Reminds attached to the collected credit extras are gathered into the remind list,
        // skipping extras without one.
        if (json.getCreditExtras() != null && json.getCreditExtras().size() > 0) {
            List<Remind> reminds = new ArrayList<>(json.getCreditExtras().size());
            for (CreditExtra ce : json.getCreditExtras()) {
                if (ce.getRemind() != null) {
                    reminds.add(ce.getRemind());
                }
            }
            if (json.getReminds() != null) {
                json.getReminds().addAll(reminds);
            } else {
                json.setReminds(reminds);
            }
        }


        QueryBuilder<AutoConfig, String> autoConfigQuery = dbHelper.getAutoConfigDao().queryBuilder();
        autoConfigQuery.where().ne("operatortype", 2);
        // The explicit columns join auto configs on iconfigid to the charges' cid, instead of a
        // mapped foreign field.
        List<AutoConfig> autoConfigs = autoConfigQuery.distinct().join("iconfigid", "cid", chargeQuery).query();
        json.setAutoConfigs(autoConfigs);

        QueryBuilder<LoanOwed, String> loanOwedQuery = dbHelper.getLoanOwedDao().queryBuilder();
        loanOwedQuery.where().ne("operatortype", 2);
        List<LoanOwed> loans = loanOwedQuery.distinct().join("loanid", "cid", chargeQuery).query();
        json.setLoans(loans);

        // Reminds of the collected loans. The remind list may already hold credit-extra reminds,
        // so this appends when it exists.
        List<Remind> loanReminds = dbHelper.getRemindDao().queryBuilder().distinct().join(loanOwedQuery).query();
        if (json.getReminds() == null) {
            json.setReminds(loanReminds);
        } else {
            json.getReminds().addAll(loanReminds);
        }
    }

    /**
     * Adds this user's auto configs changed since the version, joined with the same kind of
     * changed-charge filter as collectRemindLoans (charges with a null ichargeid). It also adds
     * the books types, custom bill types, user bills, members, fund accounts, credit extras and
     * reminds those configs reference.
     */
    private void collectSecondaryData(SyncJsonObject json, Context context, User user, Date lastVersion) throws Throwable {

        DBHelper dbHelper = DBHelper.getInstance(context);

        // Unlike the main pass, this charge filter has no user clause, and it adds an ichargeid IS
        // NULL condition.
        QueryBuilder<UserCharge, String> chargeQuery = dbHelper.getUserChargeDao().queryBuilder();
        chargeQuery.where().ge("cwritedate", lastVersion)
                .ne("operatortype", 2).isNull("ichargeid").and(3);

        QueryBuilder<AutoConfig, String> autoConfigQuery = dbHelper.getAutoConfigDao().queryBuilder();
        autoConfigQuery.where().eq("cuserid", user.getUserId())
                .ne("operatortype", 2)
                .ge("cwritedate", lastVersion)
                .and(3);

        // LEFT join with JoinWhereOperation.AND, so the charge filter is ANDed into the config's
        // own conditions rather than replacing them.
        List<AutoConfig> result = autoConfigQuery.join("iconfigid", "cid", chargeQuery, QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND).query();
        if (json.getAutoConfigs() != null) {
            json.getAutoConfigs().addAll(result);
        } else {
            json.setAutoConfigs(result);
        }


        QueryBuilder<BooksType, String> booksTypeQuery = dbHelper.getBooksTypeDao().queryBuilder();
        // Books types referenced by the selected configs, appended to those found in the main
        // pass.
        List<BooksType> booksTypes = booksTypeQuery.distinct().join(autoConfigQuery).query();
        if (json.getBooksTypes() != null) {
            json.getBooksTypes().addAll(booksTypes);
        } else {
            json.setBooksTypes(booksTypes);
        }

        QueryBuilder<BillType, String> twoQuery = dbHelper.getBillTypeDao().queryBuilder();
        twoQuery.where().eq("icustom", 1);
        // Custom bill types (icustom 1) used by the selected configs.
        List<BillType> billTypes = twoQuery.distinct().join(autoConfigQuery).query();
        if (json.getBillTypes() != null) {
            json.getBillTypes().addAll(billTypes);
        } else {
            json.setBillTypes(billTypes);
        }


        QueryBuilder<UserBill, String> userBillQuery = dbHelper.getUserBillDao().queryBuilder();
        // Same short-cbillid filter as in collectMainData, here joined through the config-derived
        // books types.
        userBillQuery.where().raw("length(bk_user_bill.cbillid) < 10", new ArgumentHolder[0]);
        List<UserBill> userBills = userBillQuery.join(booksTypeQuery).query();
        if (json.getUserBills() != null) {
            json.getUserBills().addAll(userBills);
        } else {
            json.setUserBills(userBills);
        }

        // User bills linked to the config-derived custom bill types are appended as well.
        List<UserBill> userBills_1 = dbHelper.getUserBillDao().queryBuilder().join(twoQuery).query();
        if (json.getUserBills() != null) {
            json.getUserBills().addAll(userBills_1);
        } else {
            json.setUserBills(userBills_1);
        }


        QueryBuilder<Member, String> mQuery = dbHelper.getMemberDao().queryBuilder();
        // The version is formatted as text in the same pattern used by hasDataToSync, for the raw
        // query's cwritedate comparison.
        String versionStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(lastVersion);
        // Finds the comma-separated member id lists of this user's configs that are not of
        // operation type 2, were written after the version, and have no matching charge row (the
        // left-joined ichargeid is null).
        String sql = "select cmemberids from bk_charge_period_config cpc left join bk_user_charge uc on cpc.iconfigid = uc.iconfigid where uc.ichargeid is null and cpc.operatortype != 2 and cpc.cwritedate > ? and cpc.cuserid = ? ";
        List<String[]> ids = dbHelper.getMemberDao().queryRaw(sql, versionStr, user.getUserId()).getResults();
        if (ids != null && ids.size() > 0) {
            Set<String> temp = new HashSet<>();
            for (String[] data : ids) {
                // Each row holds one comma list. For example, "m1,m2" yields m1 and m2, and empty
                // pieces are skipped below.
                String[] idarr = data[0].split(",");
                for (String id : idarr) {
                    if (id != null && id.length() > 0) {
                        temp.add(id);
                    }
                }
            }

            // Members already collected in the main pass are removed from the candidate set, so
            // they are not fetched and added twice.
            if (json.getMembers() != null && json.getMembers().size() > 0) {
                for (Member m : json.getMembers()) {
                    temp.remove(m.getMemberId());
                }
            }

            // The member query runs only when at least one id remains after that removal.
            if (temp.size() > 0) {
                mQuery.where().eq("cmemberid", temp);
                List<Member> cmr = mQuery.query();
                if (json.getMembers() != null) {
                    json.getMembers().addAll(cmr);
                } else {
                    json.setMembers(cmr);
                }
            }
        }


        QueryBuilder<FundAccount, String> fundAccountQuery = dbHelper.getFundAccountDao().queryBuilder();
        // Fund accounts used by the selected configs, followed below by their credit extras and
        // those extras' reminds.
        List<FundAccount> fundAccounts = fundAccountQuery.distinct().join(autoConfigQuery).query();
        if (json.getFundAccounts() != null) {
            json.getFundAccounts().addAll(fundAccounts);
        } else {
            json.setFundAccounts(fundAccounts);
        }

        QueryBuilder<CreditExtra, String> creditQuery = dbHelper.getCreditDao().queryBuilder();
        List<CreditExtra> creditExtras = creditQuery.distinct().join(fundAccountQuery).query();
        if (json.getCreditExtras() != null) {
            json.getCreditExtras().addAll(creditExtras);
        } else {
            json.setCreditExtras(creditExtras);
        }

        // Reminds are reached through the credit query, so only reminds of the collected credit
        // extras are appended.
        List<Remind> reminds = dbHelper.getRemindDao().queryBuilder().join(creditQuery).query();
        if (json.getReminds() != null) {
            json.getReminds().addAll(reminds);
        } else {
            json.setReminds(reminds);
        }

    }

    /**
     * Adds the user's reminds of itype 0 and the user's loans changed since the version, neither
     * of operation type 2. Loans are left-joined with the changed-charge filter.
     */
    private void collectRemindLoans(SyncJsonObject json, Context context, User user, Date lastVersion) throws Throwable {

        DBHelper dbHelper = DBHelper.getInstance(context);

        QueryBuilder<Remind, String> rQuery = dbHelper.getRemindDao().queryBuilder();
        // and(4) combines all four preceding clauses.
        rQuery.where().eq("itype", 0).ne("operatortype", 2)
                .eq("cuserid", user.getUserId()).ge("cwritedate", lastVersion).and(4);
        List<Remind> reminds = rQuery.query();
        if (json.getReminds() != null) {
            json.getReminds().addAll(reminds);
        } else {
            json.setReminds(reminds);
        }


        // Same charge filter as in collectSecondaryData: written since the version, not operation
        // type 2, null ichargeid.
        QueryBuilder<UserCharge, String> chargeQuery = dbHelper.getUserChargeDao().queryBuilder();
        chargeQuery.where().ge("cwritedate", lastVersion)
                .ne("operatortype", 2).isNull("ichargeid").and(3);

        QueryBuilder<LoanOwed, String> loanOwedQuery = dbHelper.getLoanOwedDao().queryBuilder();
        loanOwedQuery.where().ne("operatortype", 2)
                .eq("cuserid", user.getUserId()).ge("cwritedate", lastVersion).and(3);

        // Loans join charges on loanid = cid as a LEFT join whose conditions are ANDed with the
        // loan filter.
        List<LoanOwed> loans = loanOwedQuery.join("loanid", "cid", chargeQuery, QueryBuilder.JoinType.LEFT, QueryBuilder.JoinWhereOperation.AND).query();
        if (json.getLoans() != null) {
            json.getLoans().addAll(loans);
        } else {
            json.setLoans(loans);
        }
    }

    /**
     * Writes the collected payload into the target user's account. Each entity kind is matched
     * against the user's existing rows by a natural key; a match lends its id and a miss gets a
     * new UUID. replaceReferencedId rewrites references to that id in the other lists before those
     * lists are processed. Entity kinds run in dependency order so referenced ids are final before
     * the rows that point at them are inserted.
     */
    private int pushLocalChanges(Context context, SyncJsonObject syncJsonObject, User user, long version) throws Exception {

        DBHelper dbHelper = DBHelper.getInstance(context);

        // Sum of the row counts returned by create calls, which is what uploadLocalData emits.
        int resultCount = 0;

        // Reminds go first because credit extras and loans, processed later, point at them.
        if (syncJsonObject.getReminds() != null && syncJsonObject.getReminds().size() > 0) {
            Dao<Remind, String> rdao = dbHelper.getRemindDao();
            QueryBuilder<Remind, String> rQuery = rdao.queryBuilder();
            for (Remind r : syncJsonObject.getReminds()) {
                // Calling where() starts a fresh clause on the same builder, so one builder serves
                // every iteration. A remind matches on user, type and name.
                rQuery.where().eq("cuserid", user.getUserId())
                        .eq("itype", r.getType())
                        .eq("cremindname", r.getName()).and(3);
                Remind temp = rQuery.queryForFirst();
                // For example, a local remind "r1" whose name matches existing remind "r9" makes
                // every credit extra or loan pointing at "r1" point at "r9", and "r1" is not
                // inserted.
                String noldId = temp == null ? UUID.randomUUID().toString() : temp.getRemindId();
                replaceReferencedId(syncJsonObject, "bk_user_remind", r.getRemindId(), noldId);
                // Only unmatched reminds are inserted, under the new UUID, the target user and the
                // current version.
                if (temp == null) {
                    r.setRemindId(noldId);
                    r.setUser(user);
                    r.setVersion(version);
                    resultCount += rdao.create(r);
                }
            }
        }


        if (syncJsonObject.getMembers() != null && syncJsonObject.getMembers().size() > 0) {
            Dao<Member, String> md = dbHelper.getMemberDao();
            QueryBuilder<Member, String> mr = md.queryBuilder();
            for (Member m : syncJsonObject.getMembers()) {
                // Members match on user and name. On a match, member charges and config member
                // lists are redirected to the existing member.
                mr.where().eq("cuserid", user.getUserId()).eq("cname", m.getName())
                        .and(2);
                Member temp = mr.queryForFirst();
                String noldId = temp == null ? UUID.randomUUID().toString() : temp.getMemberId();
                replaceReferencedId(syncJsonObject, "bk_member", m.getMemberId(), noldId);
                if (temp == null) {
                    m.setMemberId(noldId);
                    m.setUser(user);
                    m.setVersion(version);
                    resultCount += md.create(m);
                }
            }
        }


        // Books types match on user and name. A match redirects charges, configs and user bills to
        // the existing books type before the user bills are filtered below.
        if (syncJsonObject.getBooksTypes() != null && syncJsonObject.getBooksTypes().size() > 0) {
            Dao<BooksType, String> bdao = dbHelper.getBooksTypeDao();
            QueryBuilder<BooksType, String> bQuery = bdao.queryBuilder();
            for (BooksType bt : syncJsonObject.getBooksTypes()) {
                bQuery.where().eq("cuserid", user.getUserId())
                        .eq("cbooksname", bt.getName())
                        .and(2);
                BooksType temp = bQuery.queryForFirst();
                String noldId = temp == null ? UUID.randomUUID().toString() : temp.getBooksId();
                replaceReferencedId(syncJsonObject, "bk_books_type", bt.getBooksId(), noldId);
                if (temp == null) {
                    bt.setUser(user);
                    bt.setVersion(version);
                    bt.setBooksId(noldId);
                    resultCount += bdao.create(bt);
                } else {
                    //账本名重复的话就把关联流水删除
                    Iterator<UserBill> iterator = syncJsonObject.getUserBills().iterator();
                    // The iterator removes entries in place, so the user-bill loop later in this
                    // method only sees the surviving links.
                    while (iterator.hasNext()) {
                        UserBill ub = iterator.next();
                        // Entries lacking a bill type or a books type are dropped regardless of
                        // which books type matched.
                        if (ub.getBillType() == null || ub.getBooksType() == null) {
                            iterator.remove();
                            continue;
                        }
                        // Links to a books type that already existed are dropped unless their bill
                        // type is custom (custom 1).
                        if (ub.getBooksType().getBooksId().equals(noldId)
                                && ub.getBillType().getCustom() != 1) {
                            iterator.remove();
                        }
                    }
                }
            }
        }


        //查重自定义类型
        if (syncJsonObject.getBillTypes() != null && syncJsonObject.getBillTypes().size() > 0) {
            // Raw builder over the target user's user bills not of operation type 2. Joining it
            // below means a bill type only counts as a duplicate if the user actually links it.
            QueryBuilder userBillQuery = dbHelper.getUserBillDao().queryBuilder();
            userBillQuery.where().eq("cuserid", user.getUserId()).ne("operatortype", 2).and(2);
            for (BillType bt : syncJsonObject.getBillTypes()) {
                QueryBuilder<BillType, String> billTypeQuery = dbHelper.getBillTypeDao().queryBuilder();
                // A candidate must have the same name and a cparent that is non-null and not
                // "root".
                billTypeQuery.where().eq("cname", bt.getName()).isNotNull("cparent").ne("cparent", "root").
                        and(3);
                // On a match, charges, configs and user bills using the local bill type are
                // redirected to the existing id. Otherwise the type gets a new UUID and is
                // inserted.
                BillType temp = billTypeQuery.join(userBillQuery).queryForFirst();
                String noldId = temp == null ? UUID.randomUUID().toString() : temp.getId();
                replaceReferencedId(syncJsonObject, "bk_bill_type", bt.getId(), noldId);
                if (temp == null) {
                    bt.setId(noldId);
                    bt.setVersion(version);
                    dbHelper.getBillTypeDao().create(bt);
                }
            }
        }

        // User bills are handled after books types and bill types, so their books and bill ids
        // already hold the final values.
        if (syncJsonObject.getUserBills() != null && syncJsonObject.getUserBills().size() > 0) {
            // Every inserted link gets the same order value, the user's current maximum iorder.
            int orderMax = (int) dbHelper.getUserBillDao().queryRawValue("select max(iorder) from bk_user_bill ub where cuserid = ?", user.getUserId());
            Dao<UserBill, String> udao = dbHelper.getUserBillDao();

            QueryBuilder<UserBill, String> userBillQuery = udao.queryBuilder();
            for (UserBill bill : syncJsonObject.getUserBills()) {
                // A link is skipped if a row with the same bill id and books id, not of operation
                // type 2, already exists.
                userBillQuery.where().eq("cbillid", bill.getBillType().getId()).
                        eq("cbooksid", bill.getBooksType().getBooksId()).ne("operatortype", 2).and(3);
                UserBill temp = userBillQuery.queryForFirst();
                // New links get the target user, the current version, state 1 and operation type 1
                // before insertion.
                if (temp == null) {
                    bill.setUser(user);
                    bill.setVersion(version);
                    bill.setState(1);
                    bill.setOrder(orderMax);
                    bill.setOperationType(1);
                    resultCount += udao.create(bill);
                }
            }

        }


        // Fund accounts match on user and account name. They come before credit extras, loans,
        // configs and charges, which all reference them.
        if (syncJsonObject.getFundAccounts() != null && syncJsonObject.getFundAccounts().size() > 0) {
            Dao<FundAccount, String> fdao = dbHelper.getFundAccountDao();
            QueryBuilder<FundAccount, String> fQuery = fdao.queryBuilder();
            for (FundAccount fa : syncJsonObject.getFundAccounts()) {
                // For example, a local "Cash" account matching the user's existing "Cash" account
                // lends its id to charges, configs, credit extras and loans that used the local
                // one.
                fQuery.where().eq("cuserid", user.getUserId())
                        .eq("cacctname", fa.getAccountName()).and(2);
                FundAccount temp = fQuery.queryForFirst();
                String noldId = temp == null ? UUID.randomUUID().toString() : temp.getFundId();
                replaceReferencedId(syncJsonObject, "bk_fund_info", fa.getFundId(), noldId);
                if (temp == null) {
                    fa.setFundId(noldId);
                    fa.setUser(user);
                    fa.setVersion(version);
                    resultCount += fdao.create(fa);
                }
            }
        }


        // Credit extras match on user and fund id. The fund id was already rewritten in the
        // fund-account step, so the lookup uses the target account's id.
        if (syncJsonObject.getCreditExtras() != null && syncJsonObject.getCreditExtras().size() > 0) {
            Dao<CreditExtra, String> cdao = dbHelper.getCreditDao();
            QueryBuilder<CreditExtra, String> cQuery = cdao.queryBuilder();
            for (CreditExtra c : syncJsonObject.getCreditExtras()) {
                // An existing credit extra for that account is reused; otherwise one is inserted
                // under a new UUID.
                cQuery.where().eq("cuserid", user.getUserId())
                        .eq("cfundid", c.getFundAccount().getFundId()).and(2);
                CreditExtra temp = cQuery.queryForFirst();
                String noldId = temp == null ? UUID.randomUUID().toString() : temp.getCreditId();
                replaceReferencedId(syncJsonObject, "bk_user_credit", c.getCreditId(), noldId);
                if (temp == null) {
                    c.setCreditId(noldId);
                    c.setVersion(version);
                    c.setUser(user);
                    resultCount += cdao.create(c);
                }
            }
        }


        // Loans match on user, type and the lender field. On a match, charges of type 2 are
        // redirected to the existing loan.
        if (syncJsonObject.getLoans() != null && syncJsonObject.getLoans().size() > 0) {
            Dao<LoanOwed, String> ldao = dbHelper.getLoanOwedDao();
            QueryBuilder<LoanOwed, String> lQuery = ldao.queryBuilder();
            for (LoanOwed l : syncJsonObject.getLoans()) {
                // and(3) combines all three preceding conditions.
                lQuery.where().eq("cuserid", user.getUserId())
                        .eq("itype", l.getType())
                        .eq("lender", l.getLenderOrBorrower()).and(3);
                LoanOwed temp = lQuery.queryForFirst();
                String noldId = temp == null ? UUID.randomUUID().toString() : temp.getLoanId();
                replaceReferencedId(syncJsonObject, "bk_loan", l.getLoanId(), noldId);
                if (temp == null) {
                    l.setLoanId(noldId);
                    l.setUser(user);
                    l.setVersion(version);
                    resultCount += ldao.create(l);
                }
            }
        }


        // Auto configs match on user, bill type, amount and type. On a match, charges of type 1
        // are redirected to the existing config.
        if (syncJsonObject.getAutoConfigs() != null && syncJsonObject.getAutoConfigs().size() > 0) {
            Dao<AutoConfig, String> adao = dbHelper.getAutoConfigDao();
            QueryBuilder<AutoConfig, String> aQuery = adao.queryBuilder();
            for (AutoConfig a : syncJsonObject.getAutoConfigs()) {
                aQuery.where().eq("cuserid", user.getUserId())
                        .eq("ibillid", a.getBillType().getId())
                        .eq("imoney", a.getMoney()).eq("itype", a.getType()).and(4);
                AutoConfig temp = aQuery.queryForFirst();
                String noldId = temp == null ? UUID.randomUUID().toString() : temp.getConfigId();
                replaceReferencedId(syncJsonObject, "bk_charge_period_config", a.getConfigId(), noldId);
                if (temp == null) {
                    a.setConfigId(noldId);
                    a.setVersion(version);
                    a.setUser(user);
                    // A config date at or before now is replaced: the calendar starts at now, goes
                    // through AppUtils.clearTime, and is moved forward one day before the config
                    // is inserted.
                    if (a.getDate().getTime() <= new Date().getTime()) {
                        Calendar calendar = Calendar.getInstance();
                        AppUtils.clearTime(calendar);
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        a.setDate(calendar.getTime());
                    }
                    resultCount += adao.create(a);
                }
            }
        }


        // Charges are inserted near the end because books types, bill types, fund accounts, loans
        // and configs have all rewritten their references by now.
        if (syncJsonObject.getUserCharges() != null && syncJsonObject.getUserCharges().size() > 0) {
            Dao<UserCharge, String> idao = dbHelper.getUserChargeDao();
            QueryBuilder<UserCharge, String> iQuery = idao.queryBuilder();
            for (UserCharge i : syncJsonObject.getUserCharges()) {
                UserCharge temp = null;
                // Only charges of type 1 with a type id are checked against existing ones, by bill
                // date, charge type 1 and cid equal to that type id. All other charges are always
                // inserted under a new UUID.
                if (i.getType() == 1 &&
                        !TextUtils.isEmpty(i.getTypeId())) {
                    iQuery.where().eq("cbilldate", i.getDate())
                            .eq("ichargetype", 1)
                            .eq("cid", i.getTypeId()).and(3);
                    temp = iQuery.queryForFirst();
                }
                // The charge id is rewritten inside member charges before the member-charge step
                // looks them up.
                String noldId = temp == null ? UUID.randomUUID().toString() : temp.getChargeId();
                replaceReferencedId(syncJsonObject, "bk_user_charge", i.getChargeId(), noldId);
                if (temp == null) {
                    i.setUser(user);
                    i.setVersion(version);
                    i.setChargeId(noldId);
                    resultCount += idao.create(i);
                }
            }
        }


        // Member charges run last and are matched only by their charge id, which the charge step
        // has already set to its final value.
        if (syncJsonObject.getMemberCharges() != null && syncJsonObject.getMemberCharges().size() > 0) {
            Dao<MemberCharge, String> mdao = dbHelper.getMemberChargeDao();
            QueryBuilder<MemberCharge, String> mQuery = mdao.queryBuilder();
            for (MemberCharge m : syncJsonObject.getMemberCharges()) {
                // The lookup ignores the member, so any existing member charge for that charge id
                // counts as a match.
                mQuery.where().eq("ichargeid", m.getUserCharge().getChargeId());
                MemberCharge temp = mQuery.queryForFirst();
                if (temp == null) {
                    m.setVersion(version);
                    m.setId(m.getId());
                    resultCount += mdao.create(m);
                }
            }
        }

        // Counts rows created by each step except bill types, whose create result is not added.
        return resultCount;
    }


    /**
     * Rewrites in place every reference in the payload that points at oldId in the given table to
     * newId. The table name picks which lists and fields are scanned, and it mutates the
     * referenced objects held by those lists.
     */
    private void replaceReferencedId(SyncJsonObject json, String tableName, String oldId, String newId) {
        // Remind ids are referenced by credit extras and loans.
        if ("bk_user_remind".equals(tableName)) {
            if (json.getCreditExtras() != null && json.getCreditExtras().size() > 0) {
                for (CreditExtra ce : json.getCreditExtras()) {
                    if (ce.getRemind() != null && oldId.equals(ce.getRemind().getRemindId())) {
                        ce.getRemind().setRemindId(newId);
                    }
                }
            }
            if (json.getLoans() != null && json.getLoans().size() > 0) {
                for (LoanOwed l : json.getLoans()) {
                    if (l.getRemind() != null && oldId.equals(l.getRemind().getRemindId())) {
                        l.getRemind().setRemindId(newId);
                    }
                }
            }
        } else if ("bk_member".equals(tableName)) {
            // Member ids appear as objects in member charges and as comma-separated text in auto
            // configs.
            if (json.getMemberCharges() != null && json.getMemberCharges().size() > 0) {
                for (MemberCharge m : json.getMemberCharges()) {
                    if (m.getMember() != null && m.getMember().getMemberId().equals(oldId)) {
                        m.getMember().setMemberId(newId);
                    }
                }
            }
            if (json.getAutoConfigs() != null && json.getAutoConfigs().size() > 0) {
                for (AutoConfig a : json.getAutoConfigs()) {
                    // The config list is edited with a plain text replace. For example, "m1,m2"
                    // with old "m1" and new "x9" becomes "x9,m2".
                    if (a.getMemberIds() != null && a.getMemberIds().contains(oldId)) {
                        a.setMemberIds(a.getMemberIds().replace(oldId, newId));
                    }
                }
            }
        } else if ("bk_bill_type".equals(tableName)) {
            // Bill type ids are rewritten in charges, configs and user bills.
            if (json.getUserCharges() != null && json.getUserCharges().size() > 0) {
                for (UserCharge i : json.getUserCharges()) {
                    if (i.getBillType() != null && i.getBillType().getId().equals(oldId)) {
                        i.getBillType().setId(newId);
                    }
                }
            }
            if (json.getAutoConfigs() != null && json.getAutoConfigs().size() > 0) {
                for (AutoConfig a : json.getAutoConfigs()) {
                    if (a.getBillType() != null && a.getBillType().getId().equals(oldId)) {
                        a.getBillType().setId(newId);
                    }
                }
            }
            if (json.getUserBills() != null && json.getUserBills().size() > 0) {
                for (UserBill b : json.getUserBills()) {
                    if (b.getBillType() != null && b.getBillType().getId().equals(oldId)) {
                        b.getBillType().setId(newId);
                    }
                }
            }
        } else if ("bk_fund_info".equals(tableName)) {
            // Fund ids are rewritten in charges, configs and credit extras, and below in all three
            // fund references of each loan.
            if (json.getUserCharges() != null && json.getUserCharges().size() > 0) {
                for (UserCharge i : json.getUserCharges()) {
                    if (i.getFundAccount() != null && i.getFundAccount().getFundId().equals(oldId)) {
                        i.getFundAccount().setFundId(newId);
                    }
                }
            }
            if (json.getAutoConfigs() != null && json.getAutoConfigs().size() > 0) {
                for (AutoConfig a : json.getAutoConfigs()) {
                    if (a.getFundAccount() != null && a.getFundAccount().getFundId().equals(oldId)) {
                        a.getFundAccount().setFundId(newId);
                    }
                }
            }
            if (json.getCreditExtras() != null && json.getCreditExtras().size() > 0) {
                for (CreditExtra c : json.getCreditExtras()) {
                    if (c.getFundAccount().getFundId().equals(oldId)) {
                        c.getFundAccount().setFundId(newId);
                    }
                }
            }

            // A loan can reference up to three accounts, and each one that equals oldId is
            // rewritten independently.
            if (json.getLoans() != null && json.getLoans().size() > 0) {
                for (LoanOwed l : json.getLoans()) {
                    if (l.geteTargetFund() != null && l.geteTargetFund().getFundId().equals(oldId)) {
                        l.geteTargetFund().setFundId(newId);
                    }
                    if (l.getTargetFund() != null && l.getTargetFund().getFundId().equals(oldId)) {
                        l.getTargetFund().setFundId(newId);
                    }
                    if (l.getThisFund() != null && l.getThisFund().getFundId().equals(oldId)) {
                        l.getThisFund().setFundId(newId);
                    }
                }
            }
        } else if ("bk_user_credit".equals(tableName)) {

        } else if ("bk_books_type".equals(tableName)) {
            if (json.getUserCharges() != null && json.getUserCharges().size() > 0) {
                for (UserCharge i : json.getUserCharges()) {
                    if (i.getBooksType() != null && i.getBooksType().getBooksId().equals(oldId)) {
                        i.getBooksType().setBooksId(newId);
                    }
                }
            }
            if (json.getAutoConfigs() != null && json.getAutoConfigs().size() > 0) {
                for (AutoConfig a : json.getAutoConfigs()) {
                    if (a.getBooksType() != null && a.getBooksType().getBooksId().equals(oldId)) {
                        a.getBooksType().setBooksId(newId);
                    }
                }
            }
            if (json.getUserBills() != null && json.getUserBills().size() > 0) {
                for (UserBill b : json.getUserBills()) {
                    if (b.getBooksType() != null && b.getBooksType().getBooksId().equals(oldId)) {
                        b.getBooksType().setBooksId(newId);
                    }
                }
            }
        } else if ("bk_loan".equals(tableName)) {
            // Charges of type 2 refer to a loan through their type id, so only those are rewritten
            // here.
            if (json.getUserCharges() != null && json.getUserCharges().size() > 0) {
                for (UserCharge i : json.getUserCharges()) {
                    if (i.getType() == 2 &&
                            i.getTypeId().equals(oldId)) {
                        i.setTypeId(newId);
                    }
                }
            }
        } else if ("bk_charge_period_config".equals(tableName)) {
            // Charges of type 1 refer to an auto config through their type id.
            if (json.getUserCharges() != null && json.getUserCharges().size() > 0) {
                for (UserCharge i : json.getUserCharges()) {
                    if (i.getType() == 1 &&
                            i.getTypeId().equals(oldId)) {
                        i.setTypeId(newId);
                    }
                }
            }
        } else if ("bk_user_charge".equals(tableName)) {
            // Charge ids are referenced by member charges through their user-charge object.
            if (json.getMemberCharges() != null && json.getMemberCharges().size() > 0) {
                for (MemberCharge m : json.getMemberCharges()) {
                    if (m.getUserCharge().getChargeId().equals(oldId)) {
                        m.getUserCharge().setChargeId(newId);
                    }
                }
            }
        }
    }


}
