package com.lormevio.accounting.sync2;

import android.content.Context;
import android.text.TextUtils;

import c.d.p;
import c.g_2;
import c.n;

import com.a.a.b.g;
import com.a.a.f.f;
import com.a.a.g.d_2;
import com.a.a.g.k;
import com.a.a.g.s;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.BooksTypeService;
import com.lormevio.accounting.service.UserIdSource;
import com.lormevio.accounting.util.Logger;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every write in this class stamps rows with one more than the user's current version from
 * versionProvider. All writers lock on BooksType.class, so their read-then-write steps do not
 * interleave within the process.
 */
public class BooksTypeRepository implements BooksTypeService {

    private Logger logger = new Logger();

    private UserIdSource versionProvider;

    public BooksTypeRepository(UserIdSource versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public g_2<BooksType> getBooksTypeById(Context context, final String booksTypeId) {
        final Context appContext = context.getApplicationContext();
        return g_2.a(new g_2.a_2<BooksType>() {
            @Override
            public void call(n<? super BooksType> subscriber) {
                try {
                    BooksType booksType = DBHelper.getInstance(appContext).getBooksTypeDao().a(booksTypeId);
                    subscriber.onNext(booksType);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    BooksTypeRepository.this.logger.error("getUserBooksTypeById failed!", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public g_2<List<BooksType>> getUserBooksTypes(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return g_2.a(new g_2.a_2<List<BooksType>>() {
            @Override
            public void call(n<? super List<BooksType>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    k<BooksType, String> qb = helper.getBooksTypeDao().c();
                    qb.p().a("cuserid", user).a()
                            .g("operatortype", 2);
                    qb.a("iorder", true);
                    List<BooksType> types = qb.g();
                    subscriber.onNext(types);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public g_2<Integer> saveBooksType(Context context, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, booksType.getUser().getUserId())
                .n(new p<Long, g_2<Integer>>() {
                    @Override
                    public g_2<Integer> call(Long version) {
                        final DBHelper helper = DBHelper.getInstance(appContext);
                        try {
                            final g<BooksType, String> booksTypeDao = helper.getBooksTypeDao();
                            final k<BooksType, String> qb = booksTypeDao.c();
                            qb.p().a("cbooksname", booksType.getName()).g("cbooksid", booksType.getBooksId())
                                    .a("cuserid", booksType.getUser()).g("operatortype", 2).a(4);
                            BooksType type = qb.i();
                            //已有同名账本
                            if (type != null) {
                                // 0 tells the caller nothing was written. The 1 returned below
                                // means the book was stored.
                                return g_2.a(0);
                            } else {
                                Date current = new Date();
                                booksType.setAddDate(current);
                                booksType.setUpdateTime(current);
                                // The stored version is one past the provider's value. For
                                // example, a provider version of 7 saves the row with version 8.
                                booksType.setVersion(version + 1);
                                // The existence check, the max(iorder) read and the write share
                                // this lock. Without it, two concurrent saves could pick the same
                                // order number.
                                synchronized (BooksType.class) {
                                    // True when a row with this books id already exists. That row
                                    // keeps its current order and is updated in place.
                                    boolean inserted = booksTypeDao.a(booksType.getBooksId()) != null;
                                    if (!inserted) {
                                        // A new book is placed after the user's last one. For
                                        // example, a highest iorder of 5 gives the new row order
                                        // 6.
                                        int count = (int) booksTypeDao.b("select max(iorder) from bk_books_type where cuserid = ?", booksType.getUser().getUserId());
                                        booksType.setOrder(count + 1);
                                    }
                                    if (inserted) {
                                        booksTypeDao.h(booksType);
                                    } else {
                                        booksTypeDao.e(booksType);
                                    }
                                }
                                return g_2.a(1);
                            }
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    @Override
    public g_2<Integer> deleteBooksType(Context context, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, booksType.getUser().getUserId()).r(new p<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    g<BooksType, String> booksTypeDao = helper.getBooksTypeDao();
                    int result = 0;
                    // Period configs for this book are flagged with operation type 2 before the
                    // book itself, outside the lock. The returned count adds both updates.
                    result += helper.getAutoConfigDao().d("update bk_charge_period_config set operatortype=2 where cbooksid=?", booksType.getBooksId());
                    synchronized (BooksType.class) {
                        // Operation type 2 is the same flag written to period configs and charges
                        // on delete. The merge below treats a local row carrying it as final.
                        booksType.setOperationType(2);
                        booksType.setUpdateTime(new Date());
                        booksType.setVersion(version + 1);
                        result += booksTypeDao.h(booksType);
                    }
                    return result;
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public g_2<Integer> markBooksTypesDeleted(Context context, final User user, final List<BooksType> booksTypes, final boolean deleteCharges) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getVersion(appContext, user.getUserId())
                .n(new p<Long, g_2<Integer>>() {
                    @Override
                    public g_2<Integer> call(final Long version) {
                        final DBHelper helper = DBHelper.getInstance(appContext);
                        try {
                            final g<BooksType, String> dao = helper.getBooksTypeDao();
                            // One lock covers the whole list, so all books in one call share the
                            // same version stamp.
                            synchronized (BooksType.class) {
                                int result = 0;
                                for (BooksType booksType : booksTypes) {
                                    booksType.setOperationType(2);
                                    booksType.setUpdateTime(new Date());
                                    booksType.setVersion(version + 1);
                                    result += dao.h(booksType);
                                    // Charges are touched only on request. They are flagged 2 with
                                    // the new version and the current write date, and their count
                                    // is added to the result.
                                    if (deleteCharges) {
                                        s<UserCharge, String> us = helper.getUserChargeDao().d();
                                        us.a("operatortype", 2);
                                        us.a("iversion", version + 1);
                                        us.a("cwritedate", new Date());
                                        us.p().a("cbooksid", booksType.getBooksId()).g("operatortype", 2)
                                                .a("cuserid", booksType.getUser()).a(3);
                                        int count = us.b();
                                        result += count;
                                    }
                                    // Period configs are flagged for every book, whether or not
                                    // charges are deleted.
                                    result += helper.getAutoConfigDao().d("update bk_charge_period_config set operatortype=2 where cbooksid=?", booksType.getBooksId());
                                }
                                return g_2.a(result);
                            }
                        } catch (SQLException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    @Override
    public g_2<List<BooksType>> getSyncBooksTypes(Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return g_2.a(new g_2.a_2<List<BooksType>>() {
            @Override
            public void call(n<? super List<BooksType>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    k<BooksType, String> qb = helper.getBooksTypeDao().c();
                    qb.p().a("cuserid", user).a().c("iversion", version);
                    List<BooksType> booksTypes = qb.g();
                    subscriber.onNext(booksTypes);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncBooksType failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public boolean mergeBooksTypes(Context context, final List<BooksType> booksTypes, final long oldVersion, final long version) {
        // Null or empty input counts as a successful merge and touches no rows.
        if (booksTypes == null || booksTypes.size() == 0) {
            return true;
        }
        final Context appContext = context.getApplicationContext();
        // Stays false when a SQLException is caught below. Callers see only the boolean, and the
        // exception is only logged.
        boolean result = false;
        synchronized (BooksType.class) {
            final DBHelper helper = DBHelper.getInstance(appContext);
            try {
                result = f.a(helper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        final g<BooksType, String> booksTypeDao = helper.getBooksTypeDao();
                        s<BooksType, String> us = booksTypeDao.d();
                        // Rows tied to oldVersion are moved to version + 1 before the incoming
                        // rows are applied.
                        us.a("iversion", version + 1);
                        us.p().c("iversion", oldVersion);
                        us.b();
                        //为默认账本补全图标
                        for (BooksType booksType : booksTypes) {
                            // Restores the user reference from the stored foreign id, because
                            // getUser().getUserId() is read right after.
                            booksType.restoreForeignId();
                            String userId = booksType.getUser().getUserId();
                            // Built-in books use ids derived from the user id: the bare id, then
                            // "-1" to "-4". Each gets its own icon, but only when the incoming
                            // icon is empty.
                            if (booksType.getBooksId().equals(userId) && TextUtils.isEmpty(booksType.getIcon())) {
                                booksType.setIcon("bk_moren");
                            } else if (booksType.getBooksId().equals(userId + "-1")
                                    && TextUtils.isEmpty(booksType.getIcon())) {
                                booksType.setIcon("bk_shengyi");
                            } else if (booksType.getBooksId().equals(userId + "-2")
                                    && TextUtils.isEmpty(booksType.getIcon())) {
                                booksType.setIcon("bk_jiehun");
                            } else if (booksType.getBooksId().equals(userId + "-3")
                                    && TextUtils.isEmpty(booksType.getIcon())) {
                                booksType.setIcon("bk_zhuangxiu");
                            } else if (booksType.getBooksId().equals(userId + "-4")
                                    && TextUtils.isEmpty(booksType.getIcon())) {
                                booksType.setIcon("bk_lvxing");
                            }
                            //兼容校验
                            if (TextUtils.isEmpty(booksType.getIcon())) {
                                booksType.setIcon("bk_moren");
                            }
                            BooksType local = booksTypeDao.a(booksType.getBooksId());
                            //本地未删除时，云端已删除或更新时间较新则覆盖本地
                            if (local == null) {
                                booksTypeDao.e(booksType);
                            } else if (local.getOperationType() != 2) {
                                if (booksType.getOperationType() == 2) {
                                    booksTypeDao.h(booksType);
                                } else {
                                    if (local.getUpdateTime().getTime() < booksType.getUpdateTime().getTime()) {
                                        booksTypeDao.h(booksType);
                                    }
                                }
                            }
                        }
                        logger.debug("mergeBooksType check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                logger.error("mergeBooksType failed", e);
            }
        }
        return result;
    }

    @Override
    public int countUserBooksTypes(Context context, User user) throws SQLException {
        d_2<BooksType, String> qb = DBHelper.getInstance(context).getBooksTypeDao().e();
        qb.p().a("cuserid", user.getUserId());
        return qb.b();
    }

    @Override
    public g_2<List<BooksType>> getPresetBooksTypes(Context context) {
        final Context appContext = context.getApplicationContext();
        return g_2.a(new g_2.a_2<List<BooksType>>() {
            @Override
            public void call(n<? super List<BooksType>> subscriber) {
                try {
                    final DBHelper helper = DBHelper.getInstance(appContext);
                    final k<BooksType, String> qb = helper.getBooksTypeDao().c();
                    qb.p().b("cbooksid", "1001").a()
                            .d("cbooksid", "1040").a().g("operatortype", 2);
                    qb.a("iorder", true);
                    final List<BooksType> types = qb.g();
                    subscriber.onNext(types);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public g_2<Integer> markSynced(Context context, final List<BooksType> booksTypes) {
        final Context appContext = context.getApplicationContext();
        // Null or empty input returns 0 at once without asking for a version.
        if (booksTypes == null || booksTypes.size() == 0) {
            return g_2.a(0);
        } else {
            // The version is read for the first book's user only, so the list is expected to
            // belong to a single user.
            return versionProvider.getVersion(appContext, booksTypes.get(0).getUser().getUserId())
                    .r(new p<Long, Integer>() {
                        @Override
                        public Integer call(final Long version) {
                            final DBHelper helper = DBHelper.getInstance(appContext);
                            try {
                                return f.a(helper.getConnectionSource(), new Callable<Integer>() {
                                    @Override
                                    public Integer call() throws Exception {
                                        Date syncDatetime = new Date();
                                        g<BooksType, String> booksTypeDao = helper.getBooksTypeDao();
                                        for (BooksType booksType : booksTypes) {
                                            // Books missing locally are skipped, yet they are
                                            // still included in the size returned below.
                                            BooksType syncedType = booksTypeDao.a(booksType.getBooksId());
                                            if (syncedType != null) {
                                                syncedType.setUpdateTime(syncDatetime);
                                                // Operation type 1 replaces whatever flag the row
                                                // had. The order sent in the list is copied onto the
                                                // stored row.
                                                syncedType.setOperationType(1);
                                                syncedType.setVersion(version + 1);
                                                syncedType.setOrder(booksType.getOrder());
                                                booksTypeDao.h(syncedType);
                                            }
                                        }
                                        return booksTypes.size();
                                    }
                                });
                            } catch (SQLException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
        }
    }
}
