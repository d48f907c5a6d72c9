package com.lormevio.accounting.sync2;

import android.content.Context;
import android.text.TextUtils;

import c.g_2;
import c.n;
import c.d.p;
import c.d.q;

import com.a.a.b.g;
import com.a.a.f.f;
import com.a.a.g.d_2;
import com.a.a.g.k;
import com.a.a.g.t;
import com.lormevio.accounting.service.UserBillRepository;
import com.lormevio.accounting.service.UserIdSource;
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

/**
 * Local store for user bills and bill types. Every write here stamps rows with the version from
 * versionSource plus one, so a version of 41 is written as 42.
 */
public class LocalUserBillRepository implements UserBillRepository {

    private Logger logger = new Logger();

    /**
     * Used only to read the user's current version before a write; it is never written from here.
     */
    private UserIdSource versionSource;

    public LocalUserBillRepository(UserIdSource versionSource) {
        this.versionSource = versionSource;
    }

    /**
     * Lists the user's bills in one books, joined to bill types of the given itype. Rows are
     * limited by the cuserid, istate, operatortype and cbooksid values, and sorted on iorder.
     */
    @Override
    public g_2<List<UserBill>> listBillsByType(final Context context, final User user, final int type, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        return g_2.a(new g_2.a_2<List<UserBill>>() {
            @Override
            public void call(n<? super List<UserBill>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    // The bill-type side of the join. It is filtered on operatortype, itype and
                    // cparent, so only child types under the root pass through it.
                    k<BillType, String> billSubQ = dbHelper.getBillTypeDao().c();
                    billSubQ.p()
                            .g("operatortype", 2)
                            .a("itype", type)
                            .g("cparent", "root")
                            .c()
                            .a("cparent")
                            .a(3);
                    k<UserBill, String> billQ = dbHelper.getUserBillDao().c();
                    billQ.p()
                            .a("cuserid", user.getUserId())
                            .a("istate", 1)
                            .g("operatortype", 2)
                            .a("cbooksid", booksType.getBooksId())
                            .a(4);
                    billQ.a(billSubQ)
                            .a("iorder", true);

                    subscriber.onNext(billQ.g());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Builds one in-memory UserBill per matching bill type, with zero and null values in the other
     * fields. Nothing is written to the store.
     */
    @Override
    public g_2<List<UserBill>> listBillsOfBooks(final Context context, final User user, final BooksType booksType,
                                                       final int billsType) {
        final Context appContext = context.getApplicationContext();
        return g_2.a(new g_2.a_2<List<UserBill>>() {
            @Override
            public void call(n<? super List<UserBill>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    k<BillType, String> systemSubQ = dbHelper.getBillTypeDao().c();
                    // The first pass takes custom types of the given itype that sit directly under
                    // root.
                    systemSubQ.p().a("itype", billsType).a("cparent", "root").a("icustom", 1).a(3);
                    List<BillType> billTypeList = systemSubQ.g();
                    //books type
                    systemSubQ.p().g("ibookstype", "0").a("length(ibookstype) = 1", new com.a.a.g.a_2[0])
                            .a("cparent").a(3);
                    // The first pass's types come before the second pass's, and the result keeps
                    // that order.
                    billTypeList.addAll(systemSubQ.g());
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

    /**
     * existedOnly switches the bill-type filter. When it is true, custom types (icustom 1) are
     * matched on cparent and root. When it is false, non-custom types are matched on cparent
     * alone. Both branches keep only rows with istate 0.
     */
    @Override
    public g_2<List<UserBill>> listMergedBills(final Context context, final User user, final int billsType,
                                                      final BooksType books, final boolean existedOnly) {
        final Context appContext = context.getApplicationContext();
        return g_2.a(new g_2.a_2<List<UserBill>>() {
            @Override
            public void call(n<? super List<UserBill>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    k<BillType, String> typeSubQ = dbHelper.getBillTypeDao().c();
                    if (existedOnly) {
                        typeSubQ.p()
                                .a("icustom", 1)
                                .g("cparent", "root")
                                .a("itype", billsType)
                                .a(3);
                    } else {
                        typeSubQ.p()
                                .a("icustom", 0)
                                .a("cparent")
                                .a("itype", billsType)
                                .a(3);
                    }
                    // Books with parent type 0 read only their own rows. Other books also pull in
                    // rows from the books whose id is the user id.
                    if (books.getParentType() == 0) {
                        k<UserBill, String> ubillSubQ = dbHelper.getUserBillDao().c();
                        ubillSubQ.p()
                                .a("cbooksid", books.getBooksId())
                                .a("istate", 0)
                                .g("operatortype", 2)
                                .a(3);
                        ubillSubQ.a(typeSubQ)
                                .a("iorder", true);
                        subscriber.onNext(ubillSubQ.g());
                    } else {
                        k<UserBill, String> ubillSubQ1 = dbHelper.getUserBillDao().c();
                        ubillSubQ1.p()
                                .a("cbooksid", books.getBooksId())
                                .a("istate", 0)
                                .g("operatortype", 2)
                                .a(3);
                        List<UserBill> originUserBills = ubillSubQ1.a(typeSubQ).g();
                        // Subquery of the bill ids this books already has with istate 1. It
                        // decides which rows are pulled from the user-id books.
                        k<UserBill, String> bkBookUKeySubQ = dbHelper.getUserBillDao().c();
                        bkBookUKeySubQ.p()
                                .a("cbooksid", books.getBooksId())
                                .a("istate", 1)
                                .a(2);
                        bkBookUKeySubQ.a(new String[]{"cbillid"});
                        k<UserBill, String> ubillSubQ = dbHelper.getUserBillDao().c();
                        ubillSubQ.p()
                                .a("cbooksid", user.getUserId())
                                .b("cbillid", bkBookUKeySubQ)
                                .g("operatortype", 2)
                                .a(3);
                        List<UserBill> userBills = ubillSubQ.a(typeSubQ).g();
                        // Pulled rows are relabelled to this books with state 0, but only in
                        // memory. They are not saved, so the caller sees them as if they belonged
                        // here.
                        for (UserBill userBill : userBills) {
                            userBill.setBooksType(books);
                            userBill.setState(0);
                            userBill.setId(userBill.getId());
                        }
                        // The books' own rows come first, followed by the pulled ones. The two
                        // lists are not re-sorted together.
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

    /**
     * Takes the bill out of use by setting state 0, not by deleting the row. It gets a fresh
     * version and is moved after the user's highest order.
     */
    @Override
    public g_2<Void> removeUserBill(final Context context, final UserBill userBill) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getVersion(appContext, userBill.getUser().getUserId())
                .r(new p<Long, Void>() {
                    @Override
                    public Void call(Long version) {
                        // Holds the same lock as addUserBill, so reading the max order and writing
                        // the row cannot interleave with another add or remove.
                        synchronized (UserBill.class) {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            try {
                                g<UserBill, String> daoHandler = dbHelper.getUserBillDao();
                                // ifnull makes an empty table read as 1, so res[0] is never null.
                                // With no rows the bill gets order 2; with a max of 9 it gets 10.
                                String[] res =  daoHandler.a("select ifnull(max(iorder), 1) from bk_user_bill where cuserid = ?",
                                        new String[]{userBill.getUser().getUserId()}).d();
                                int newOrder = Integer.valueOf(res[0]);
                                userBill.setState(0);
                                userBill.setUpdateTime(new Date());
                                userBill.setOperationType(1);
                                userBill.setVersion(version + 1);
                                userBill.setOrder(newOrder + 1);
                                daoHandler.h(userBill);
                            } catch (SQLException e) {
                                logger.d("removeUserBill failed", e);
                                // The SQLException is rethrown unchecked, so it reaches the
                                // subscriber as an error and not as a checked exception.
                                throw new RuntimeException(e);
                            }
                        }
                        return null;
                    }
                });
    }

    /**
     * Combines the current version with the current max order. The new bill is stored with state
     * 1, version + 1 and order maxOrder + 1; a max of 12 gives 13.
     */
    @Override
    public g_2<Integer> addUserBill(final Context context, final UserBill userBill) {
        final Context appContext = context.getApplicationContext();
        return this.versionSource.getVersion(appContext, userBill.getUser().getUserId())
                .b(this.getMaxOrder(appContext, userBill.getUser()), new q<Long, Integer, Integer>() {
                    @Override
                    public Integer a(Long version, Integer maxOrder) {
                        synchronized (UserBill.class) {
                            DBHelper dbHelper = DBHelper.getInstance(appContext);
                            try {
                                g<UserBill, String> daoHandler = dbHelper.getUserBillDao();
                                userBill.setState(1);
                                userBill.setUpdateTime(new Date());
                                userBill.setOperationType(1);
                                userBill.setVersion(version + 1);
                                userBill.setOrder(maxOrder + 1);
                                return daoHandler.g(userBill).c();
                            } catch (SQLException e) {
                                logger.d("addUserBill failed", e);
                                throw new RuntimeException(e);
                            }
                        }
                    }
                });
    }

    /**
     * Adds a bill and, for a custom child type, its bill type too. It first rejects a name already
     * used in the same books.
     */
    @Override
    public g_2<Integer> addCustomUserBill(final Context context, final UserBill userBill,
                                                 final boolean addFromAll) {
        final Context appContext = context.getApplicationContext();
        return this.versionSource.getVersion(appContext, userBill.getUser().getUserId())
                .b(this.getMaxOrder(appContext, userBill.getUser()), new q<Long, Integer, Integer>() {
                    @Override
                    public Integer a(Long version, Integer maxOrder) {
                        BillType billType = userBill.getBillType();
                        DBHelper dbHelper = DBHelper.getInstance(appContext);
                        try {
                            k<UserBill, String> realUserBillSubQ = dbHelper.getUserBillDao().c();
                            t<UserBill, String> where = realUserBillSubQ.p()
                                    .a("cbooksid", userBill.getBooksType().getBooksId());
                            // When addFromAll is false, the duplicate check also filters on
                            // operatortype; when it is true, every row in the books counts.
                            if (!addFromAll) {
                                where.a().g("operatortype", 2);
                            }
                            k<BillType, String> realBillTypeSubQ = dbHelper.getBillTypeDao().c();
                            // Matches bill types on this type's cname and compares its id, so the
                            // name check looks at the type's own name.
                            realBillTypeSubQ.p()
                                    .a("cname", billType.getName())
                                    .g("id", billType.getId())
                                    .a(2);
                            realUserBillSubQ.a(realBillTypeSubQ)
                                    .c("case when bk_user_bill.operatortype = 2 then 2 else 1 end asc")
                                    .a("cwritedate", false);
                            UserBill realUserBill = realUserBillSubQ.i();
                            if (realUserBill != null) {
                                // The exception carries the matching row, so the caller gets the
                                // existing bill along with the message.
                                throw new DuplicateNameException("已有相同名称了，换一个吧", realUserBill);
                            }
                            int result = 0;
                            // Only custom types that are not root-level are written back.
                            // Root-level and system types are left as stored.
                            if (billType.getCustom() == 1 && !"root".equals(billType.getParentId())) {
                                billType.setState(1);
                                billType.setUpdateTime(new Date());
                                billType.setOperationType(1);
                                billType.setVersion(version + 1);
                                // The bill type and its user bill share the same version and the
                                // same new order.
                                billType.setOrder(maxOrder + 1);
                                result += dbHelper.getBillTypeDao().g(billType).c();
                            }
                            userBill.setState(1);
                            userBill.setUpdateTime(new Date());
                            userBill.setOperationType(1);
                            userBill.setVersion(version + 1);
                            userBill.setOrder(maxOrder + 1);
                            result += dbHelper.getUserBillDao().g(userBill).c();
                            return result;
                        } catch (SQLException e) {
                            logger.d("addCustomUserBill failed", e);
                            throw new RuntimeException(e);
                        }
                    }
                });
    }


    /**
     * Reads the highest iorder among the user's bills. An empty table gives a null max, which
     * falls back to the fixed value below. Callers add 1 to the result.
     */
    @Override
    public g_2<Integer> getMaxOrder(final Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return g_2.a(new g_2.a_2<Integer>() {
            @Override
            public void call(n<? super Integer> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    String[] res =  dbHelper.getUserBillDao().a(
                            "select max(ub.iorder) from bk_user_bill ub where ub.cuserid=? ",
                            new String[]{user.getUserId()}).d();
                    // Covers no result row as well as the empty string that a null max yields. In
                    // both cases Integer.valueOf gets a parseable value.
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


    /**
     * Reads the ids and names of the user's itype 1 bills whose type has istate other than 2 and a
     * non-empty name.
     */
    @Override
    public g_2<List<String[]>> getBudgetBillNames(final Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return g_2.a(new g_2.a_2<List<String[]>>() {
            @Override
            public void call(n<? super List<String[]>> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    List<String[]> browseList = dbHelper.getBudgetDao().a(
                            "select ub.cbillid, bt.cname from bk_user_bill ub, bk_bill_type bt " +
                                    "where ub.cuserid = ? and ub.cbillid = bt.id and bt.itype = 1 and bt.istate <> 2 and bt.cname != '' ",
                            new String[]{user.getUserId()}).c();
					List<String[]> browseNameList = new ArrayList<>();
					String[] billIds = new String[browseList.size()];
					String[] billNames = new String[browseList.size()];
					for(int i=0;i<browseList.size();i++){
						billIds[i] = browseList.get(i)[0];
						billNames[i] = browseList.get(i)[1];
						browseNameList.add(billIds);
						browseNameList.add(billNames);
					}
					subscriber.onNext(browseNameList);
                    subscriber.onCompleted();
                } catch (SQLException e) {
					logger.d("getId failed",e);
					subscriber.onError(e);
                }
            }
        });
    }
    /**
     * Reads the user's bill rows for sync, filtered on cuserid and compared against the given
     * version.
     */
    @Override
    public g_2<List<UserBill>> getSyncUserBills(final Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return g_2.a(new g_2.a_2<List<UserBill>>() {
            @Override
            public void call(n<? super List<UserBill>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    k<UserBill, String> realUserBillSubQ = dbHelper.getUserBillDao().c();
                    realUserBillSubQ.p().a("cuserid", user).a().c("iversion", version);
					subscriber.onNext(realUserBillSubQ.g());
					subscriber.onCompleted();

                } catch (SQLException e) {
					logger.d("getSyncUserBill failed",e);
					subscriber.onError(e);
                }
            }
        });
    }



    /**
     * Reads bill types for sync. They are filtered on icustom, cparent and iversion, and joined to
     * the user's bill rows.
     */
    @Override
    public g_2<List<BillType>> getSyncBillTypes(final Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return g_2.a(new g_2.a_2<List<BillType>>() {
            @Override
            public void call(n<? super List<BillType>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    k<BillType, String> realBillTypeSubQ = dbHelper.getBillTypeDao().c();
                    k<UserBill, String> realUserBillSubQ = dbHelper.getUserBillDao().c();
                    realUserBillSubQ.p().a("cuserid", user);
                    realBillTypeSubQ.p()
                            .a("icustom", 1)
                            .a().g("cparent", "root")
                            .a().b("cparent")
                            .a().b("iversion", version);
                    realBillTypeSubQ.c(realUserBillSubQ);
                    subscriber.onNext(realBillTypeSubQ.g());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Applies bills received from sync. An empty or null list returns true without touching the
     * store. The method returns false only when an SQLException is caught here.
     */
    @Override
    public boolean mergeUserBillList(Context context, final List<UserBill> userBills,
                                     final long oldVersion, final long newVersion) {
        if (userBills == null || userBills.size() == 0) {
            return true;
        }

        final Context applicationContext = context.getApplicationContext();
        // This lock is FundAccount.class, not the UserBill.class lock taken by addUserBill and
        // removeUserBill. Changing either lock changes which writers exclude each other.
        synchronized (FundAccount.class) {
            final DBHelper dbHelper = DBHelper.getInstance(applicationContext);
            try {
                return f.a(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        g<UserBill, String> daoHandler = dbHelper.getUserBillDao();
                        com.a.a.g.s<UserBill, String> algo = daoHandler.d();
                        // Before incoming rows are written, rows matched against oldVersion are
                        // restamped with newVersion + 1. With oldVersion 40 and newVersion 50,
                        // matched rows become 51.
                        algo.a("iversion", newVersion + 1).p()
                                .c("iversion", oldVersion);
                        algo.b();
                        for (UserBill billItem : userBills) {
                            // Runs before getBooksType and getBillType are read below, because
                            // both lookups depend on it.
                            billItem.restoreForeignId();
                            // A bill with no books is filed under the books whose id is the user
                            // id.
                            if (billItem.getBooksType() == null) {
                                billItem.setBooksType(new BooksType(billItem.getUser().getUserId()));
                            }
                            k<UserBill, String> querier = daoHandler.c();
                            // The local row is found by books id plus bill id, not by row id.
                            querier.p().a("cbooksid", billItem.getBooksType().getBooksId())
                                    .a().a("cbillid", billItem.getBillType().getId());
                            UserBill old = querier.i();
                            // A missing row is inserted. An existing row is replaced only when the
                            // incoming version is strictly higher; on an equal version the local
                            // row is kept.
                            if (old == null) {
                                daoHandler.e(billItem);
                            } else if (old.getVersion() < billItem.getVersion()) {
                                daoHandler.h(billItem);
                            }
                        }
                        // Every bill in the list is taken to belong to the first bill's user. The
                        // cleanup below runs for that user only.
                        String userId = userBills.get(0).getUser().getUserId();
                        // delete bills with short bill type ids in the listed ranges from books of parent type 0
                        String selectSql = "select ub.id from bk_user_bill ub, bk_books_type bt " +
                                "where bt.cbooksid = ub.cbooksid and bt.iparenttype = 0 and length(ub.cbillid) < 8 " +
                                "and (cbillid between 1058 and 1126 or cbillid between 2028 and 2049) and ub.cuserid = ?";
                        String deleteSql = "delete from bk_user_bill where id in (" + selectSql + ")";
                        int tmp = dbHelper.getUserBillDao().c(deleteSql, userId);
                        if (tmp > 0) {
                            logger.d("删除异常收支类型数量：%d, userId=%s", tmp, userId);
                        }
                        return true;
                    }
                });
            } catch (SQLException e) {
                logger.d("mergeUserBillList failed", e);
                return false;
            }
        }
    }

    /**
     * Applies bill types received from sync, with the same empty-list, version-restamp and return
     * rules as mergeUserBillList.
     */
    @Override
    public boolean mergeBillTypes(Context context, final List<BillType> billTypes,
                                  final long oldVersion, final long newVersion) {
        if (billTypes == null || billTypes.size() == 0) {
            return true;
        }
        final Context applicationContext = context.getApplicationContext();
        synchronized (BillType.class) {
            final DBHelper dbHelper = DBHelper.getInstance(applicationContext);
            try {
                return f.a(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        g<BillType, String> daoHandler = dbHelper.getBillTypeDao();
                        com.a.a.g.s<BillType, String> algo = daoHandler.d();
                        algo.a("iversion", newVersion + 1).p()
                                .c("iversion", oldVersion);
                        algo.b();
                        // One query object is reused for every item, and its where clause is
                        // rebuilt on each pass.
                        k<BillType, String> querier = daoHandler.c();
                        for (BillType billTypeItem : billTypes) {
                            querier.p().a("id", billTypeItem.getId());
                            BillType old = querier.i();
                            if (old == null) {
                                daoHandler.e(billTypeItem);
                            } else if (old.getOperationType() != 2) {
                                if (billTypeItem.getOperationType() == 2) {
                                    daoHandler.h(billTypeItem);
                                } else if (old.getUpdateTime().getTime() < billTypeItem.getUpdateTime().getTime()) {
                                    daoHandler.h(billTypeItem);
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
     * Counts every bill row of the user whatever its state. Unlike the other methods, it throws
     * SQLException straight to the caller.
     */
    @Override
    public int countUserBills(Context context, User user) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        d_2<UserBill, String> countSubQ = dbHelper.getUserBillDao().e();
        countSubQ.p().a("cuserid", user.getUserId());
        return countSubQ.b();
    }

    /**
     * Rewrites existing bills with one shared time and version + 1. Order and state are left
     * unchanged. An empty or null list yields 0 without reading the version.
     */
    @Override
    public g_2<Integer> saveUserBills(Context context, final List<UserBill> userBills) {
        final Context appContext = context.getApplicationContext();
        if (userBills == null || userBills.size() == 0) {
            return g_2.a(0);
        }
        // The version is read for the first bill's user only, so every bill in the list must share
        // that user.
        return this.versionSource.getVersion(appContext, userBills.get(0).getUser().getUserId())
                .r(new p<Long, Integer>() {
                    @Override
                    public Integer call(Long version) {
                        final DBHelper dbHelper = DBHelper.getInstance(appContext);
                        try {
                            return f.a(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                @Override
                                public Integer call() throws Exception {
                                    Date now = new Date();
                                    g<UserBill, String> daoHandler = dbHelper.getUserBillDao();
                                    for (UserBill billItem : userBills) {
                                        billItem.setUpdateTime(now);
                                        billItem.setOperationType(1);
                                        // Every row in one call gets the same version, for example
                                        // 42 when the current version is 41.
                                        billItem.setVersion(version + 1);
                                        daoHandler.h(billItem);
                                    }
                                    return userBills.size();
                                }
                            });
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Marks the bills with operation type 2 and a new version rather than removing them. The count
     * returned is the size of the collection.
     */
    @Override
    public g_2<Integer> deleteUserBills(final Context context, final Collection<UserBill> userBills) {
        if (userBills == null || userBills.size() == 0) {
            return g_2.a(0);
        }
        final Context appContext = context.getApplicationContext();
        return this.versionSource.getVersion(appContext,
                userBills.iterator().next().getUser().getUserId())
                .n(new p<Long, g_2<Integer>>() {
                    @Override
                    public g_2<Integer> call(final Long version) {
                        return g_2.a(new g_2.a_2<Integer>() {
                            @Override
                            public void call(n<? super Integer> subscriber) {
                                final DBHelper dbHelper = DBHelper.getInstance(appContext);
                                try {
                                    subscriber.onNext(f.a(dbHelper.getConnectionSource(), new Callable<Integer>() {
                                        @Override
                                        public Integer call() throws Exception {
                                            long newVersion = version + 1;
                                            Date updateDate = new Date();
                                            for (UserBill billItem : userBills) {
                                                // All rows share one version and one timestamp, so
                                                // they can be matched as a single change in later
                                                // syncs.
                                                billItem.setVersion(newVersion);
                                                billItem.setOperationType(2);
                                                billItem.setUpdateTime(updateDate);
                                                dbHelper.getUserBillDao().g(billItem);
                                            }
                                            return userBills.size();
                                        }
                                    }));
                                    subscriber.onCompleted();
                                } catch (Exception e) {
                                    // Any exception, including one thrown by the callback, is
                                    // passed to the subscriber as an error.
                                    c.c.c_2.a(e, subscriber);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Runs one lookup per id and adds the results in the same order as the input ids.
     */
    @Override
    public g_2<List<BillType>> getBillTypesById(final Context context, final List<String> billTypeIds) {
        final Context appContext = context.getApplicationContext();
        return g_2.a(new g_2.a_2<List<BillType>>() {
            @Override
            public void call(n<? super List<BillType>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    k<BillType, String> billTypeSubQ = dbHelper.getBillTypeDao().c();
                    List<BillType> billTypeList = new ArrayList<>();
                    for (String billTypeId : billTypeIds) {
                        BillType tmp = billTypeSubQ.p().a("id", billTypeId).g();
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
