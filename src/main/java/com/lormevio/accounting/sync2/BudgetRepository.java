/*
 * Stores budgets in the local ORMLite database and exposes the reads and writes as RxJava
 * Observables, plus a synchronous merge for sync. Each local write first asks the
 * SyncVersionService for the user's last version and stamps the row with that value plus one. As a
 * result, getSyncBudgets can return the changed rows by asking for versions above a given one.
 * Deletion is soft: operatortype 2 marks a row as deleted, and every read method that returns
 * budgets, except getSyncBudgets, filters such rows out. mergeBudgets applies incoming rows inside
 * one transaction and then runs BudgetChecker. saveBudget, addFixedDateBudget, deleteBudget and
 * mergeBudgets each hold a lock on Budget.class while they touch the database.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;
import android.support.annotation.NonNull;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.BudgetStore;
import com.lormevio.accounting.service.SyncVersionService;
import com.lormevio.accounting.sync.BudgetChecker;
import com.lormevio.accounting.util.AppUtils;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class BudgetRepository implements BudgetStore {

    private Logger logger = new Logger();
    /**
     * Supplies the user's last version number. Every writer maps over its Observable, so the
     * database write runs once for each value it emits and never runs if it emits nothing.
     */
    private SyncVersionService versionSource;

    public BudgetRepository(SyncVersionService versionSource) {
        this.versionSource = versionSource;
    }

    /**
     * Emits the number of rows that createOrUpdate changed. When the SQL fails it emits 0, and the
     * failure is only logged, not passed to onError. Add time and update time both get the current
     * moment, so saving an existing budget also resets its add time. Example: a last version of 41
     * stamps the budget with version 42.
     */
    @Override
    public Observable<Integer> saveBudget(Context context, @NonNull final Budget budget) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, budget.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                synchronized (Budget.class) {
                    try {
                        DBHelper helper = DBHelper.getInstance(appContext);
                        Date date = Calendar.getInstance().getTime();
                        budget.setUpdateTime(date);
                        budget.setAddTime(date);
                        budget.setVersion(aLong + 1);
                        return helper.getBudgetDao().createOrUpdate(budget).getNumLinesChanged();
                    } catch (SQLException e) {
                        logger.error("addOrModifyChargeRecord failed", e);
                        return 0;
                    }
                }
            }
        });

    }

    /**
     * Emits the first row with this id that is not soft-deleted, or null when nothing matches. The
     * user argument plays no part in the query. SQL failures end the stream through onError.
     */
    @Override
    public Observable<Budget> getBudgetById(Context context, @NonNull User user, @NonNull final String budgetId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Budget>() {
            @Override
            public void call(Subscriber<? super Budget> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<Budget, String> queryBuilder = helper.getBudgetDao().queryBuilder();
                    queryBuilder.where().eq("ibid", budgetId).and()
                            .ne("operatortype", 2);
                    Budget budget = queryBuilder.queryForFirst();
                    subscriber.onNext(budget);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getBudgetById failed->", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Works out the budget's period from date and the budget's type. It can optionally refuse a
     * period that already has a budget, and then writes the budget as a fresh add stamped with the
     * last version plus one. Emits the changed-row count, or 0 when a matching budget already
     * exists or the SQL fails.
     */
    @Override
    public Observable<Integer> addFixedDateBudget(Context context, final Budget budget, @NonNull final Date date, final boolean checkExisting) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, budget.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                synchronized (Budget.class) {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);
                    Date startDate;
                    Date endDate;
                    try {
                        // Type 0 is a week: the end is the start plus 6 days, which gives seven
                        // days counted inclusively.
                        if (budget.getType() == 0) {
                            startDate = c.getTime();
                            c.add(Calendar.DAY_OF_MONTH, 6);
                            endDate = c.getTime();
                        } else if (budget.getType() == 1) {
                            startDate = c.getTime();
                            c.add(Calendar.MONTH, 1);
                            c.add(Calendar.DAY_OF_MONTH, -1);
                            endDate = c.getTime();
                        } else {
                            startDate = c.getTime();
                            c.add(Calendar.YEAR, 1);
                            c.add(Calendar.DAY_OF_YEAR, -1);
                            endDate = c.getTime();
                        }

                        //Query exist budget
                        if (checkExisting) {
                            Budget oldBudget;
                            QueryBuilder<Budget, String> queryBuilder = helper.getBudgetDao().queryBuilder();
                            // and(6) joins the six equality clauses with AND. The user is matched
                            // by the User object, while the books are matched by their id.
                            queryBuilder.where().eq("itype", budget.getType()).eq("csdate", startDate).eq("cedate", endDate)
                                    .eq("cuserid", budget.getUser()).eq("cbooksid", budget.getBooksType().getBooksId())
                                    .eq("cbilltype", budget.getBillType()).and(6);

                            oldBudget = queryBuilder.queryForFirst();
                            // On a match the method returns 0 here and leaves the table untouched.
                            if (oldBudget != null) return 0;
                        }
                        // Whatever the caller passed in, the written budget gets hasRemind 0,
                        // state 1, remind 1 and operation type 0, and its add and update times are
                        // set to now.
                        Date d = new Date();
                        budget.setStartdate(startDate);
                        budget.setEndDate(endDate);
                        budget.setHasRemind(0);
                        budget.setState(1);
                        budget.setRemind(1);
                        budget.setOperationType(0);
                        budget.setUpdateTime(d);
                        budget.setAddTime(d);
                        budget.setVersion(aLong + 1);
                        return helper.getBudgetDao().createOrUpdate(budget).getNumLinesChanged();
                    } catch (SQLException e) {
                        logger.error("addFixedDateBudget failed ->", e);
                        return 0;
                    }
                }
            }

        });
    }

    /**
     * Soft delete: marks the row with operation type 2, bumps its version and update time, and
     * emits the update count. Because the version rises, getSyncBudgets returns the deleted row,
     * while the other reads hide it.
     */
    @Override
    public Observable<Integer> deleteBudget(Context context, final Budget budget) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, budget.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                synchronized (Budget.class) {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    try {
                        Dao<Budget, String> dao = helper.getBudgetDao();
                        budget.setOperationType(2);
                        budget.setVersion(aLong + 1);
                        budget.setUpdateTime(new Date());
                        return dao.update(budget);
                    } catch (SQLException e) {
                        logger.error("delete budget failed->" + String.valueOf(budget), e);
                        // Because this runs inside map, the thrown exception reaches the
                        // subscriber through onError. saveBudget behaves differently and emits a 0
                        // count instead.
                        throw new RuntimeException(e);
                    }

                }
            }
        });

    }

    /**
     * Emits all of the user's rows whose version is above the given one. Soft-deleted rows are
     * included, so deletions come back too. Example: version 40 returns rows stamped 41 and
     * higher.
     */
    @Override
    public Observable<List<Budget>> getSyncBudgets(Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Budget>>() {
            @Override
            public void call(Subscriber<? super List<Budget>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<Budget, String> queryBuilder = helper.getBudgetDao().queryBuilder();
                    queryBuilder.where().eq("cuserid", user).
                            and().gt("iversion", version);
                    List<Budget> budgets = queryBuilder.query();
                    subscriber.onNext(budgets);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncBudgets failed -> ", e);
                    subscriber.onError(e);
                }

            }
        });

    }

    /**
     * Runs synchronously on the caller's thread. Null or empty input returns true without touching
     * the database. A failure anywhere inside the transaction rolls back every step, including the
     * version restamp, and the method returns false.
     */
    @Override
    public boolean mergeBudgets(Context context, final List<Budget> budgets, final long maxVersion, final long baseVersion) {
        if (budgets == null || budgets.size() == 0) return true;
        final Context appContext = context.getApplicationContext();
        synchronized (Budget.class) {
            final DBHelper dbHelper = DBHelper.getInstance(appContext);
            try {
                return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<Budget, String> dao = dbHelper.getBudgetDao();
                        UpdateBuilder<Budget, String> builder = dao.updateBuilder();
                        // First, local rows stamped after maxVersion are restamped to baseVersion
                        // + 1. Example: with maxVersion 10 and baseVersion 12, local rows at 11 or
                        // at 15 both become 13.
                        builder.updateColumnValue("iversion", baseVersion + 1);
                        builder.where().gt("iversion", maxVersion);
                        builder.update();
                        for (Budget budget : budgets) {
                            budget.restoreForeignId();
                            Budget old = dao.queryForId(budget.getBudgetId());
                            // A row that does not exist locally is inserted as it is.
                            if (old == null) {
                                dao.create(budget);
                            } else {
                                int oldOperationType = old.getOperationType();
                                int newOperationType = budget.getOperationType();
                                // A local deletion wins: the incoming row is skipped whatever it
                                // holds.
                                if (oldOperationType == 2) {
                                    continue;
                                }
                                // An incoming deletion overwrites the local row whatever the
                                // update times are.
                                if (newOperationType == 2) {
                                    dao.update(budget);
                                    continue;
                                }
                                Date oldWriteDate = old.getUpdateTime();
                                Date newWriteDate = budget.getUpdateTime();
                                // Otherwise the later update time wins. When the two times are
                                // equal, the local row is kept.
                                if (oldWriteDate.getTime() < newWriteDate.getTime()) {
                                    dao.update(budget);
                                }
                            }
                        }

                        // BudgetChecker runs after every incoming row has been applied, before the
                        // transaction commits.
                        new BudgetChecker().checkAndMergeBudgets(appContext);
                        logger.info("mergeBudgets check OperationType of add success");
                        return true;
                    }
                });

            } catch (SQLException e) {
                logger.error("mergeBudgets failed" , e);
                return false;
            }

        }
    }

    /**
     * Hard-deletes every row of the user, whether soft-deleted or not, and returns how many rows
     * were removed. SQL errors are thrown to the caller rather than logged.
     */
    @Override
    public int deleteUserBudgets(Context context, User user) throws SQLException {
        DBHelper dbHelper = DBHelper.getInstance(context);
        Dao<Budget, String> dao = dbHelper.getBudgetDao();
        DeleteBuilder<Budget, String> builder;
        builder = dao.deleteBuilder();
        builder.where().eq("cuserid", user.getUserId());
        return builder.delete();
    }

    /**
     * For each pair of type and bill type in the user's book, emits the live budget rows that have
     * the latest write date. If several rows tie on that date, all of them are returned.
     */
    @Override
    public Observable<List<Budget>> getBudgetsByBooksType(Context context, @NonNull final User user, final BooksType booksType) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Budget>>() {
            @Override
            public void call(Subscriber<? super List<Budget>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    String userId = user.getUserId();
                    // The subquery groups the user's live rows in this book by bill type and type,
                    // and keeps the largest cwritedate of each group. The left join matches outer
                    // rows to a group on type, bill type and that date, and "td.itype is not null"
                    // drops the rows that found no match. The four ? parameters are user id, book
                    // id, user id and book id, in that order.
                    String sql = "select ub.csdate,ub.cedate,ub.imoney,ub.istate,ub.iremindmoney,ub.itype,ub.cbilltype, ub.cuserid, ub.cbooksid,ub.islastday from bk_user_budget ub left join ( "
                            + "select itype,cbilltype, max(cwritedate) cwritedate from bk_user_budget  where cuserid = ? and cbooksid=? and  operatortype != 2 group by cbilltype, itype"
                            + ") td on ub.[itype] = td.itype and ub.cwritedate = td.cwritedate and ub.cbilltype = td.cbilltype where ub.cuserid = ? and cbooksid=? and  ub.operatortype != 2 and td.itype is not null";
                    // The DataType array gives the types of the ten selected columns, in order.
                    // Index 8, cbooksid, is read, but the booksType argument is stored on each
                    // budget instead.
                    List<Object[]> list = dbHelper.getBudgetDao().queryRaw(sql, new DataType[]{
                            DataType.STRING, DataType.STRING,
                            DataType.DOUBLE, DataType.INTEGER,
                            DataType.DOUBLE, DataType.INTEGER,
                            DataType.STRING, DataType.STRING,
                            DataType.STRING, DataType.INTEGER

                    }, userId, booksType.getBooksId(), userId, booksType.getBooksId()).getResults();
                    List<Budget> budgets = new ArrayList<Budget>(list.size());
                    // csdate and cedate come back as strings and must be in yyyy-MM-dd form. A
                    // parse failure or a wrong cast falls into the catch below and ends the stream
                    // with onError.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    for (Object[] data : list) {
                        // Only the selected columns are copied over. The id, version, operation
                        // type and times are not read from the row.
                        Budget budget = new Budget();
                        budget.setStartdate(format.parse((String) data[0]));
                        budget.setEndDate(format.parse((String) data[1]));
                        budget.setBudgetMoney((Double) data[2]);
                        budget.setState((Integer) data[3]);
                        budget.setRemindMoney((Double) data[4]);
                        budget.setType((Integer) data[5]);
                        budget.setBillType((String) data[6]);
                        budget.setUser(new User((String) data[7]));
                        budget.setBooksType(booksType);
                        budget.setIsLastDay((Integer) data[9]);
                        budgets.add(budget);
                    }
                    subscriber.onNext(budgets);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);

                }
            }
        });
    }

    /**
     * Emits the user's live budgets of the given type, in the books currently set on the user,
     * whose period contains date with both bounds included. The date is compared as given,
     * including its time part.
     */
    @Override
    public Observable<List<Budget>> getBudgetsBetweenDates(Context context, final User user, final Date date, final int type) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Budget>>() {
            @Override
            public void call(Subscriber<? super List<Budget>> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<Budget, String> queryBuilder = helper.getBudgetDao().queryBuilder();
                    queryBuilder.where().eq("cuserid", user.getUserId()).eq("cbooksid", user.getBooksType().getBooksId())
                            .eq("itype", type).le("csdate", date).ge("cedate", date)
                            .ne("operatortype", 2).and(6);
                    List<Budget> budgets = queryBuilder.query();
                    subscriber.onNext(budgets);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.info("getBudgetBetweenDate failed->", e);
                    subscriber.onError(e);

                }
            }
        });
    }

    /**
     * Unlike getBudgetsBetweenDates, this takes the books type explicitly, matches every type and
     * first passes the date through AppUtils.clearTime. Results are ordered by type ascending,
     * then by amount descending.
     */
    @Override
    public Observable<List<Budget>> getBudgetsOnDate(Context context, final User user, final BooksType booksType, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Budget>>() {
            @Override
            public void call(Subscriber<? super List<Budget>> subscriber) {
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    AppUtils.clearTime(calendar);

                    Date d = calendar.getTime();
                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<Budget, String> queryBuilder = helper.getBudgetDao().queryBuilder();
                    // There are five clauses here, so and(5) is used; a wrong count would change
                    // how the clauses combine.
                    queryBuilder.where().eq("cuserid", user.getUserId()).eq("cbooksid", booksType.getBooksId())
                            .le("csdate", d).ge("cedate", d)
                            .ne("operatortype", 2).and(5);
                    queryBuilder.orderBy("itype", true).orderBy("imoney", false);
                    List<Budget> budgets = queryBuilder.query();
                    subscriber.onNext(budgets);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.info("getBudgetWithDate failed->", e);
                    subscriber.onError(e);
                }

            }
        });
    }

    /**
     * Marks the row as modified with operation type 1, stamps the last version plus one and a new
     * update time, and emits the update count. An SQL failure reaches the subscriber as onError.
     */
    @Override
    public Observable<Integer> updateBudget(Context context, final Budget budget) {
        final Context appContext = context.getApplicationContext();
        return versionSource.getLastVersion(appContext, budget.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long aLong) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    budget.setVersion(aLong + 1);
                    budget.setOperationType(1);
                    budget.setUpdateTime(new Date());
                    return helper.getBudgetDao().update(budget);
                } catch (SQLException e) {
                    logger.error("update budget failed ->", e);
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Emits the user's live budgets of the given type with bill type "all" that started on or
     * before date, ordered by end date with the latest first. SQL errors are thrown as
     * RuntimeException rather than passed to onError.
     */
    @Override
    public Observable<List<Budget>> getLatestTotalBudget(Context context, final User user, final Date date, final int type) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Budget>>() {
            @Override
            public void call(Subscriber<? super List<Budget>> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Calendar c;
                    QueryBuilder<Budget, String> queryBuilder = helper.getBudgetDao().queryBuilder();
                    c = Calendar.getInstance();
                    AppUtils.clearTime(c);
                    c.setTime(date);
                    queryBuilder.where().eq("cuserid", user.getUserId()).eq("cbooksid", user.getBooksType())
                            .eq("itype", type).eq("cbilltype", "all")
                            .le("csdate", c.getTime()).ne("operatortype", 2).and(6);
                    queryBuilder.orderBy("cedate", false);
                    // Offset 1 skips the row with the latest end date, and limit 30 caps the rest.
                    // Example: 40 matches yield the 2nd through the 31st.
                    queryBuilder.offset(1L).limit(30L);
                    List<Budget> list = queryBuilder.query();
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getLatestTotalBudget failed ->", e);
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Runs the same query as getLatestTotalBudget, using the bill type the caller gives instead of
     * "all". It also skips the newest match and returns at most 30 rows.
     */
    @Override
    public Observable<List<Budget>> getLatestBudgetsByType(Context context, final User user, final int type, final Date date, final String billType) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Budget>>() {
            @Override
            public void call(Subscriber<? super List<Budget>> subscriber) {
                try {
                    DBHelper helper = DBHelper.getInstance(appContext);
                    Calendar c;
                    QueryBuilder<Budget, String> queryBuilder = helper.getBudgetDao().queryBuilder();
                    c = Calendar.getInstance();
                    AppUtils.clearTime(c);
                    c.setTime(date);
                    queryBuilder.where().
                            eq("cuserid", user.getUserId()).eq("cbooksid", user.getBooksType())
                            .eq("itype", type)
                            .eq("cbilltype", billType)
                            .le("csdate", c.getTime()).ne("operatortype", 2).and(6);
                    queryBuilder.orderBy("cedate", false);
                    queryBuilder.offset(1L).limit(30L);
                    List<Budget> list = queryBuilder.query();
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getLatestTotalBudget failed ->", e);
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Emits the user's live budgets with bill type "all", in the current books, whose period
     * contains date. They are ordered by type, so type 0 rows come first.
     */
    @Override
    public Observable<List<Budget>> getTotalBudgetWithDate(Context context, final User user, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Budget>>() {
            @Override
            public void call(Subscriber<? super List<Budget>> subscriber) {
                try {
                    Calendar c = Calendar.getInstance();
                    AppUtils.clearTime(c);
                    c.setTime(date);
                    Date d = c.getTime();

                    DBHelper helper = DBHelper.getInstance(appContext);
                    QueryBuilder<Budget, String> queryBuilder = helper.getBudgetDao().queryBuilder();
                    queryBuilder.where().eq("cuserid", user.getUserId()).eq("cbooksid", user.getBooksType().getBooksId()).le("csdate", d)
                            .ge("cedate", d).eq("cbilltype", "all")
                            .ne("operatortype", 2).and(6);
                    queryBuilder.orderBy("itype", true);
                    List<Budget> budgets = queryBuilder.query();
                    subscriber.onNext(budgets);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.info("getTotalBudgetWithDate failed->", e);
                    subscriber.onError(e);

                }
            }
        });
    }
}
