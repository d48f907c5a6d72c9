/*
 * Reads and writes a user's bill-category selections (UserBill rows) and their bill types in the
 * local ORMLite database, and merges rows received during sync. Most reads are wrapped in
 * Observable.create, so their queries run only when subscribed and report SQLException through
 * onError. Most writes first fetch the latest sync version from the SyncVersionService. They stamp
 * each changed row with that version plus one, with operation type 1 for adds and edits or 2 for
 * deletions, and often give it an order one past the user's current maximum iorder. The two merge
 * methods run inside a database transaction under a class lock, and they return false instead of
 * throwing when SQL fails.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;
import android.text.TextUtils;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.lormevio.accounting.service.UserBillRepository;
import com.lormevio.accounting.service.SyncVersionService;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.exception.DuplicateNameException;
import com.lormevio.accounting.util.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class LocalUserBillRepository implements UserBillRepository {

    private Logger logger = new Logger();

    /**
     * Supplies the last sync version for a user; writes stamp rows with that value plus one, so a
     * last version of 41 gives iversion 42.
     */
    private SyncVersionService versionSource;

    public LocalUserBillRepository(SyncVersionService versionSource) {
        this.versionSource = versionSource;
    }

    @Override
    public Observable<List<UserBill>> listBillsByType(final Context context, final User user, final int type, final BooksType booksType) {
        // Only the application context is captured by the deferred query, so a caller's Activity
        // context is not held while the Observable waits to be subscribed.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserBill>>() {
            @Override
            public void call(Subscriber<? super List<UserBill>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<BillType, String> billSubQ = dbHelper.getBillTypeDao().queryBuilder();
                    // The clause stack is built in order: operatortype, itype, cparent != root,
                    // then cparent IS NULL. or() merges the last two, because SQL != is false for
                    // NULL parents. and(3) then joins operatortype, itype and that OR, keeping
                    // non-deleted types of the requested kind that are not root entries.
                    billSubQ.where()
                            .ne("operatortype", 2)
                            .eq("itype", type)
                            .ne("cparent", "root")
                            .or()
                            .isNull("cparent")
                            .and(3);
                    // Keeps only this user's enabled (istate 1), non-deleted rows in the given
                    // books; and(4) joins all four clauses.
                    QueryBuilder<UserBill, String> billQ = dbHelper.getUserBillDao().queryBuilder();
                    billQ.where()
                            .eq("cuserid", user.getUserId())
                            .eq("istate", 1)
                            .ne("operatortype", 2)
                            .eq("cbooksid", booksType.getBooksId())
                            .and(4);
                    // The join limits the bills to those whose bill type passes billSubQ, and the
                    // result is sorted by iorder ascending.
                    billQ.join(billSubQ)
                            .orderBy("iorder", true);

                    // One list is emitted and then the stream completes; an empty match emits an
                    // empty list.
                    subscriber.onNext(billQ.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<List<UserBill>> listBillsOfBooks(final Context context, final User user, final BooksType booksType,
                                                       final int billsType) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserBill>>() {
            @Override
            public void call(Subscriber<? super List<UserBill>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<BillType, String> systemSubQ = dbHelper.getBillTypeDao().queryBuilder();
                    // The first pass picks root types of the requested kind with icustom 1.
                    systemSubQ.where().eq("itype", billsType).eq("cparent", "root").eq("icustom", 1).and(3);
                    List<BillType> billTypeList = systemSubQ.query();
                    //books type
                    systemSubQ.where().ne("ibookstype", "0").raw("length(ibookstype) = 1", new com.j256.ormlite.stmt.ArgumentHolder[0])
                            .isNull("cparent").and(3);
                    billTypeList.addAll(systemSubQ.query());
                    // The result is new UserBill objects built in memory, one per type found in
                    // either pass; nothing is written to the database.
                    List<UserBill> userBills = new ArrayList<>(billTypeList.size());
                    for (BillType billType : billTypeList) {
                        UserBill userBill = new UserBill(billType, user, booksType, 0, null, 0L, 0);
                        userBills.add(userBill);
                    }
                    subscriber.onNext(userBills);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<List<UserBill>> listMergedBills(final Context context, final User user, final int billsType,
                                                      final BooksType books, final boolean existedOnly) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserBill>>() {
            @Override
            public void call(Subscriber<? super List<UserBill>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    QueryBuilder<BillType, String> typeSubQ = dbHelper.getBillTypeDao().queryBuilder();
                    // existedOnly selects custom (icustom 1) non-root types, and otherwise
                    // parentless types with icustom 0. Both branches keep only the requested
                    // itype.
                    if (existedOnly) {
                        typeSubQ.where()
                                .eq("icustom", 1)
                                .ne("cparent", "root")
                                .eq("itype", billsType)
                                .and(3);
                    } else {
                        typeSubQ.where()
                                .eq("icustom", 0)
                                .isNull("cparent")
                                .eq("itype", billsType)
                                .and(3);
                    }
                    // Books with parent type 0 list only their own disabled (istate 0),
                    // non-deleted rows, ordered by iorder.
                    if (books.getParentType() == 0) {
                        QueryBuilder<UserBill, String> ubillSubQ = dbHelper.getUserBillDao().queryBuilder();
                        ubillSubQ.where()
                                .eq("cbooksid", books.getBooksId())
                                .eq("istate", 0)
                                .ne("operatortype", 2)
                                .and(3);
                        ubillSubQ.join(typeSubQ)
                                .orderBy("iorder", true);
                        subscriber.onNext(ubillSubQ.query());
                    } else {
                        // Other books combine their own disabled rows with the user-level rows
                        // found below.
                        QueryBuilder<UserBill, String> ubillSubQ1 = dbHelper.getUserBillDao().queryBuilder();
                        ubillSubQ1.where()
                                .eq("cbooksid", books.getBooksId())
                                .eq("istate", 0)
                                .ne("operatortype", 2)
                                .and(3);
                        List<UserBill> originUserBills = ubillSubQ1.join(typeSubQ).query();
                        // This subquery selects the bill ids already enabled (istate 1) in these
                        // books; notIn uses it so an enabled category is not offered twice.
                        QueryBuilder<UserBill, String> bkBookUKeySubQ = dbHelper.getUserBillDao().queryBuilder();
                        bkBookUKeySubQ.where()
                                .eq("cbooksid", books.getBooksId())
                                .eq("istate", 1)
                                .and(2);
                        bkBookUKeySubQ.selectColumns(new String[]{"cbillid"});
                        QueryBuilder<UserBill, String> ubillSubQ = dbHelper.getUserBillDao().queryBuilder();
                        // cbooksid is compared with the user id, which matches rows filed under a
                        // books id equal to the user id, as mergeUserBillList assigns when a bill
                        // arrives without books.
                        ubillSubQ.where()
                                .eq("cbooksid", user.getUserId())
                                .notIn("cbillid", bkBookUKeySubQ)
                                .ne("operatortype", 2)
                                .and(3);
                        List<UserBill> userBills = ubillSubQ.join(typeSubQ).query();
                        // The borrowed rows are relabeled to these books and shown as disabled
                        // only in memory; their database rows are not changed. This combined list
                        // is not sorted by iorder.
                        for (UserBill userBill : userBills) {
                            userBill.setBooksType(books);
                            userBill.setState(0);
                            userBill.setId(userBill.getId());
                        }
                        originUserBills.addAll(userBills);
                        subscriber.onNext(originUserBills);
                    }
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Void> removeUserBill(final Context context, final UserBill userBill) {
        final Context appContext = context.getApplicationContext();
        // The update runs inside map, on whatever thread emits the version.
        return versionSource.getLastVersion(appContext, userBill.getUser().getUserId())
                .map(new Func1<Long, Void>() {
                    @Override
                    public Void call(Long version) {
                        // Locking on UserBill.class serializes this method with addUserBill, so
                        // two calls in the two methods cannot write based on the same maximum
                        // order read.
                        synchronized (UserBill.class) {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            try {
                                Dao<UserBill, String> daoHandler = dbHelper.getUserBillDao();
                                // ifnull turns an empty result into 1, so the first removed row
                                // gets order 2, while a maximum of 7 gives order 8.
                                // Integer.valueOf therefore never sees NULL, and the disabled row
                                // moves to the end of the order.
                                String[] res =  daoHandler.queryRaw("select ifnull(max(iorder), 1) from bk_user_bill where cuserid = ?",
                                        new String[]{userBill.getUser().getUserId()}).getFirstResult();
                                int newOrder = Integer.valueOf(res[0]);
                                // The row is disabled (state 0) rather than deleted, and it gets
                                // the next version so that sync picks it up.
                                userBill.setState(0);
                                userBill.setUpdateTime(new Date());
                                userBill.setOperationType(1);
                                userBill.setVersion(version + 1);
                                userBill.setOrder(newOrder + 1);
                                daoHandler.update(userBill);
                            } catch (SQLException e) {
                                logger.d("removeUserBill failed", e);
                                // Wrapping the SQLException lets map deliver it to the subscriber
                                // through onError.
                                throw new RuntimeException(e);
                            }
                        }
                        return null;
                    }
                });
    }

    @Override
    public Observable<Integer> addUserBill(final Context context, final UserBill userBill) {
        final Context appContext = context.getApplicationContext();
        return this.versionSource.getLastVersion(appContext, userBill.getUser().getUserId())
                .zipWith(this.getMaxOrder(appContext, userBill.getUser()), new Func2<Long, Integer, Integer>() {
                    @Override
                    public Integer call(Long version, Integer maxOrder) {
                        synchronized (UserBill.class) {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            try {
                                Dao<UserBill, String> daoHandler = dbHelper.getUserBillDao();
                                // The maximum order is read again inside the lock, replacing the
                                // zipped value, so it reflects rows written by earlier holders of
                                // the lock.
                                maxOrder = getMaxOrder(appContext, userBill.getUser()).toBlocking().first();
                                userBill.setState(1);
                                userBill.setUpdateTime(new Date());
                                userBill.setOperationType(1);
                                userBill.setVersion(version + 1);
                                userBill.setOrder(maxOrder + 1);
                                // createOrUpdate inserts a new row or overwrites the row with the
                                // same id; the emitted value is the number of rows it changed.
                                return daoHandler.createOrUpdate(userBill).getNumLinesChanged();
                            } catch (SQLException e) {
                                logger.d("addUserBill failed", e);
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
    }

    @Override
    public Observable<Integer> addCustomUserBill(final Context context, final UserBill userBill,
                                                 final boolean addFromAll) {
        final Context appContext = context.getApplicationContext();
        return this.versionSource.getLastVersion(appContext, userBill.getUser().getUserId())
                .zipWith(this.getMaxOrder(appContext, userBill.getUser()), new Func2<Long, Integer, Integer>() {
                    @Override
                    public Integer call(Long version, Integer maxOrder) {
                        BillType billType = userBill.getBillType();
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        try {
                            QueryBuilder<UserBill, String> realUserBillSubQ = dbHelper.getUserBillDao().queryBuilder();
                            // The duplicate check looks for any bill in the same books whose type
                            // has this name under a different id. Unless addFromAll is set,
                            // deleted rows (operatortype 2) are left out.
                            Where<UserBill, String> where = realUserBillSubQ.where()
                                    .eq("cbooksid", userBill.getBooksType().getBooksId());
                            if (!addFromAll) {
                                where.and().ne("operatortype", 2);
                            }
                            QueryBuilder<BillType, String> realBillTypeSubQ = dbHelper.getBillTypeDao().queryBuilder();
                            realBillTypeSubQ.where()
                                    .eq("cname", billType.getName())
                                    .ne("id", billType.getId())
                                    .and(2);
                            // Non-deleted matches sort before deleted ones, then the newest
                            // cwritedate comes first, so the exception carries the most relevant
                            // clashing bill.
                            realUserBillSubQ.join(realBillTypeSubQ)
                                    .orderByRaw("case when bk_user_bill.operatortype = 2 then 2 else 1 end asc")
                                    .orderBy("cwritedate", false);
                            UserBill realUserBill = realUserBillSubQ.queryForFirst();
                            if (realUserBill != null) {
                                // The exception is unchecked, because call declares no throws. It
                                // escapes the SQLException catch and reaches the subscriber
                                // through onError with the clashing bill attached.
                                throw new DuplicateNameException("已有相同名称了，换一个吧", realUserBill);
                            }
                            int result = 0;
                            // Only custom, non-root types are saved along with the bill; any other
                            // type row is left as it is.
                            if (billType.getCustom() == 1 && !"root".equals(billType.getParentId())) {
                                billType.setState(1);
                                billType.setUpdateTime(new Date());
                                billType.setOperationType(1);
                                billType.setVersion(version + 1);
                                billType.setOrder(maxOrder + 1);
                                result += dbHelper.getBillTypeDao().createOrUpdate(billType).getNumLinesChanged();
                            }
                            userBill.setState(1);
                            userBill.setUpdateTime(new Date());
                            userBill.setOperationType(1);
                            userBill.setVersion(version + 1);
                            // The bill gets the same version and order (maxOrder + 1) as its type.
                            userBill.setOrder(maxOrder + 1);
                            result += dbHelper.getUserBillDao().createOrUpdate(userBill).getNumLinesChanged();
                            // The sum of changed rows, for example 2 when both the type and the
                            // bill were written, or 1 when only the bill was.
                            return result;
                        } catch (SQLException e) {
                            logger.d("addCustomUserBill failed", e);
                            throw new RuntimeException(e);
                        }
                    }
                });
    }


    @Override
    public Observable<Integer> getMaxOrder(final Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    // The raw result is one row with one column, and max() over no rows yields
                    // NULL.
                    String[] res =  dbHelper.getUserBillDao().queryRaw(
                            "select max(ub.iorder) from bk_user_bill ub where ub.cuserid=? ",
                            new String[]{user.getUserId()}).getFirstResult();
                    // A missing or empty value falls back to a fixed default order, so
                    // Integer.valueOf does not fail for a user without rows.
                    if (res == null || res.length <= 0 || TextUtils.isEmpty(res[0])) {
                        res = new String[]{"536870911"};
                    }
                    subscriber.onNext(Integer.valueOf(res[0]));
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }


    @Override
    public Observable<List<String[]>> getBudgetBillNames(final Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<String[]>>() {
            @Override
            public void call(Subscriber<? super List<String[]>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    // Joins the user's bills to bill types with itype 1, a state other than 2 and
                    // a non-empty name.
                    List<String[]> browseList = dbHelper.getBudgetDao().queryRaw(
                            "select ub.cbillid, bt.cname from bk_user_bill ub, bk_bill_type bt " +
                                    "where ub.cuserid = ? and ub.cbillid = bt.id and bt.itype = 1 and bt.istate <> 2 and bt.cname != '' ",
                            new String[]{user.getUserId()}).getResults();
					// The result holds two parallel arrays, ids at index 0 and names at index 1,
					// so billIds[i] goes with billNames[i]. No matches yields two empty arrays.
					List<String[]> browseNameList = new ArrayList<>();
					String[] billIds = new String[browseList.size()];
					String[] billNames = new String[browseList.size()];
					for(int i=0;i<browseList.size();i++){
						billIds[i] = browseList.get(i)[0];
						billNames[i] = browseList.get(i)[1];
					}
					browseNameList.add(billIds);
					browseNameList.add(billNames);
					subscriber.onNext(browseNameList);
                    subscriber.onCompleted();
                } catch (SQLException e) {
					logger.d("getId failed",e);
					subscriber.onError(e);
                }
            }
        });
    }
    @Override
    public Observable<List<UserBill>> getSyncUserBills(final Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<UserBill>>() {
            @Override
            public void call(Subscriber<? super List<UserBill>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<UserBill, String> realUserBillSubQ = dbHelper.getUserBillDao().queryBuilder();
                    // gt keeps only rows whose iversion is strictly above the given version.
                    realUserBillSubQ.where().eq("cuserid", user).and().gt("iversion", version);
					subscriber.onNext(realUserBillSubQ.query());
					subscriber.onCompleted();

                } catch (SQLException e) {
					logger.d("getSyncUserBill failed",e);
					subscriber.onError(e);
                }
            }
        });
    }



    @Override
    public Observable<List<BillType>> getSyncBillTypes(final Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<BillType>>() {
            @Override
            public void call(Subscriber<? super List<BillType>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<BillType, String> realBillTypeSubQ = dbHelper.getBillTypeDao().queryBuilder();
                    QueryBuilder<UserBill, String> realUserBillSubQ = dbHelper.getUserBillDao().queryBuilder();
                    realUserBillSubQ.where().eq("cuserid", user);
                    // These are custom types with a non-null, non-root parent. ge also keeps types
                    // at exactly the given version, unlike the strict gt used for bills.
                    realBillTypeSubQ.where()
                            .eq("icustom", 1)
                            .and().ne("cparent", "root")
                            .and().isNotNull("cparent")
                            .and().ge("iversion", version);
                    realBillTypeSubQ.leftJoin(realUserBillSubQ);
                    subscriber.onNext(realBillTypeSubQ.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public boolean mergeUserBillList(Context context, final List<UserBill> userBills,
                                     final long oldVersion, final long newVersion) {
        // A null or empty list is a successful no-op.
        if (userBills == null || userBills.size() == 0) {
            return true;
        }

        final Context applicationContext = context.getApplicationContext();
        // The FundAccount class lock serializes this merge with other code that locks that class,
        // and the transaction rolls back every step if any of them throws.
        synchronized (FundAccount.class) {
            final DBHelper dbHelper = DBHelper.getInstance(applicationContext);
            try {
                return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<UserBill, String> daoHandler = dbHelper.getUserBillDao();
                        com.j256.ormlite.stmt.UpdateBuilder<UserBill, String> algo = daoHandler.updateBuilder();
                        // Local rows changed after oldVersion are re-stamped to newVersion + 1, so
                        // old 5 and new 9 set them to 10. They then stay above newVersion and are
                        // returned by a later getSyncUserBills call with that version.
                        algo.updateColumnValue("iversion", newVersion + 1).where()
                                .gt("iversion", oldVersion);
                        algo.update();
                        for (UserBill billItem : userBills) {
                            billItem.restoreForeignId();
                            // A bill without books is filed under a books id equal to its user's
                            // id.
                            if (billItem.getBooksType() == null) {
                                billItem.setBooksType(new BooksType(billItem.getUser().getUserId()));
                            }
                            // Rows are matched by books id and bill id, not by primary key. An
                            // incoming row replaces the local one only when its version is higher;
                            // an equal or lower version is ignored.
                            QueryBuilder<UserBill, String> querier = daoHandler.queryBuilder();
                            querier.where().eq("cbooksid", billItem.getBooksType().getBooksId())
                                    .and().eq("cbillid", billItem.getBillType().getId());
                            UserBill old = querier.queryForFirst();
                            if (old == null) {
                                daoHandler.create(billItem);
                            } else if (old.getVersion() < billItem.getVersion()) {
                                daoHandler.update(billItem);
                            }
                        }
                        // The cleanup uses the first bill's user id for the whole list.
                        String userId = userBills.get(0).getUser().getUserId();
                        // delete bills with short bill type ids in the listed ranges from books of parent type 0
                        String selectSql = "select ub.id from bk_user_bill ub, bk_books_type bt " +
                                "where bt.cbooksid = ub.cbooksid and bt.iparenttype = 0 and length(ub.cbillid) < 8 " +
                                "and (cbillid between 1058 and 1126 or cbillid between 2028 and 2049) and ub.cuserid = ?";
                        String deleteSql = "delete from bk_user_bill where id in (" + selectSql + ")";
                        // executeRaw returns the number of deleted rows, and the log line is
                        // written only when at least one was removed.
                        int tmp = dbHelper.getUserBillDao().executeRaw(deleteSql, userId);
                        if (tmp > 0) {
                            logger.d("删除异常收支类型数量：%d, userId=%s", tmp, userId);
                        }
                        return true;
                    }
                });
            } catch (SQLException e) {
                logger.d("mergeUserBillList failed", e);
                // A failure is reported as false, and no exception reaches the caller.
                return false;
            }
        }
    }

    @Override
    public boolean mergeBillTypes(Context context, final List<BillType> billTypes,
                                  final long oldVersion, final long newVersion) {
        if (billTypes == null || billTypes.size() == 0) {
            return true;
        }
        final Context applicationContext = context.getApplicationContext();
        // The merge holds the BillType.class lock and runs as one transaction, so a failure leaves
        // no partial merge.
        synchronized (BillType.class) {
            final DBHelper dbHelper = DBHelper.getInstance(applicationContext);
            try {
                return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<BillType, String> daoHandler = dbHelper.getBillTypeDao();
                        com.j256.ormlite.stmt.UpdateBuilder<BillType, String> algo = daoHandler.updateBuilder();
                        // Re-stamps newer local rows to newVersion + 1, as in mergeUserBillList.
                        algo.updateColumnValue("iversion", newVersion + 1).where()
                                .gt("iversion", oldVersion);
                        algo.update();
                        // One builder is reused for every item; each where() call replaces the
                        // previous id clause.
                        QueryBuilder<BillType, String> querier = daoHandler.queryBuilder();
                        for (BillType billTypeItem : billTypes) {
                            querier.where().eq("id", billTypeItem.getId());
                            BillType old = querier.queryForFirst();
                            // New ids are inserted, and a local row already marked deleted
                            // (operation type 2) is never overwritten. An incoming deletion always
                            // overwrites the local row. Otherwise the later update time wins:
                            // local 10:00 against incoming 10:05 updates, while equal times keep
                            // the local row.
                            if (old == null) {
                                daoHandler.create(billTypeItem);
                            } else if (old.getOperationType() != 2) {
                                if (billTypeItem.getOperationType() == 2) {
                                    daoHandler.update(billTypeItem);
                                } else if (old.getUpdateTime().getTime() < billTypeItem.getUpdateTime().getTime()) {
                                    daoHandler.update(billTypeItem);
                                }
                            }
                        }
                        return true;
                    }
                });
            } catch (SQLException e) {
                logger.d("mergeBillType failed", e);
                return false;
            }
        }
    }

    /**
     * Deletes every bill row of the user whatever its state and returns how many were deleted. Unlike the other methods, it throws
     * SQLException straight to the caller.
     */
    @Override
    public int deleteAllUserBills(Context context, User user) throws SQLException {
        // The context is used directly because nothing here is deferred.
        DBHelper dbHelper = DBHelper.getInstance(context);
        DeleteBuilder<UserBill, String> deleteBuilder = dbHelper.getUserBillDao().deleteBuilder();
        deleteBuilder.where().eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    @Override
    public Observable<Integer> saveUserBills(Context context, final List<UserBill> userBills) {
        final Context appContext = context.getApplicationContext();
        // An empty list emits 0 without looking up a version.
        if (userBills == null || userBills.size() == 0) {
            return Observable.just(0);
        }
        // The version is looked up for the first bill's user and applied to every bill in the
        // list.
        return this.versionSource.getLastVersion(appContext, userBills.get(0).getUser().getUserId())
                .map(new Func1<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        try {
                            return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date now = new Date();
                                    Dao<UserBill, String> daoHandler = dbHelper.getUserBillDao();
                                    // Only update is called, so a bill without an existing row is
                                    // not inserted. All bills share one timestamp and one version.
                                    for (UserBill billItem : userBills) {
                                        billItem.setUpdateTime(now);
                                        billItem.setOperationType(1);
                                        billItem.setVersion(version + 1);
                                        daoHandler.update(billItem);
                                    }
                                    // Returns the list size, not the number of rows actually
                                    // changed.
                                    return userBills.size();
                                }
                            });
                        } catch (SQLException e) {
                            // The transaction has rolled back by this point, and the wrapped error
                            // reaches the subscriber through map.
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    @Override
    public Observable<Integer> deleteUserBills(final Context context, final Collection<UserBill> userBills) {
        // A null or empty collection emits 0.
        if (userBills == null || userBills.size() == 0) {
            return Observable.just(0);
        }
        final Context appContext = context.getApplicationContext();
        return this.versionSource.getLastVersion(appContext,
                userBills.iterator().next().getUser().getUserId())
                .flatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(final Long version) {
                        return Observable.create(new Observable.OnSubscribe<Integer>() {
                            @Override
                            public void call(Subscriber<? super Integer> subscriber) {
                                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                                try {
                                    // All bills are soft-deleted in one transaction with operation
                                    // type 2, version + 1 and a shared update time. createOrUpdate
                                    // inserts any missing row as a deleted record.
                                    subscriber.onNext(TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            long newVersion = version + 1;
                                            Date updateDate = new Date();
                                            for (UserBill billItem : userBills) {
                                                billItem.setVersion(newVersion);
                                                billItem.setOperationType(2);
                                                billItem.setUpdateTime(updateDate);
                                                dbHelper.getUserBillDao().createOrUpdate(billItem);
                                            }
                                            return userBills.size();
                                        }
                                    }));
                                    subscriber.onCompleted();
                                } catch (Exception e) {
                                    // throwOrReport rethrows fatal errors and passes all others to
                                    // onError.
                                    rx.exceptions.Exceptions.throwOrReport(e, subscriber);
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public Observable<List<BillType>> getBillTypesById(final Context context, final List<String> billTypeIds) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<BillType>>() {
            @Override
            public void call(Subscriber<? super List<BillType>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    // Each id runs its own query, and where() replaces the previous clause. An
                    // unknown id adds null, so the output has the same size and order as
                    // billTypeIds.
                    QueryBuilder<BillType, String> billTypeSubQ = dbHelper.getBillTypeDao().queryBuilder();
                    List<BillType> billTypeList = new ArrayList<>();
                    for (String billTypeId : billTypeIds) {
                        BillType tmp = billTypeSubQ.where().eq("id", billTypeId).queryForFirst();
                        billTypeList.add(tmp);
                    }
                    subscriber.onNext(billTypeList);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("getUserBillTypeById failed->",e);
                    subscriber.onError(e);
                }
            }
        });
    }
}
