/*
 * Renews expired recurring budgets and tidies the budgets in force today, using RxJava 1 chains
 * over the users, books types and budgets held by DataManager's services. renewBudgets expands
 * each user into books types, then budgets, keeps those with state 1, and derives one new budget
 * for each week, month or year period that has already begun since the old one ended, saving each
 * through addFixedDateBudget. checkAndMergeBudgets fetches each books type's budgets for a single
 * captured date and passes each list to mergeDuplicateBudgets. That method soft-deletes
 * overlapping duplicates, then raises each "all" budget to cover its per-category budgets.
 */
package com.lormevio.accounting.sync;

import android.content.Context;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

import com.j256.ormlite.dao.Dao;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Holds no fields, so renewBudgets needs no instance, while checkAndMergeBudgets must be called on
 * one because it uses the instance helpers below.
 */
public class BudgetChecker {

    /**
     * 检查指定用户预算是否要续用，如果user为null，则检查所有用户
     */
    public static void renewBudgets(final Context context, final User user) {
        // Ends up emitting either every user or just the given one, so the rest of the chain is
        // the same in both cases.
        Observable<User> observable;
        if (user == null) {
            // The service emits one List of users, and this flatMap turns it into one emission per
            // user so that later stages run per user.
            observable = DataManager.getInstance().getUserService().getAllUsers(context).flatMap(new Func1<List<User>, Observable<User>>() {
                @Override
                public Observable<User> call(List<User> users) {
                    return flattenUsers(users);
                }

                public Observable<User> flattenUsers(final List<User> users) {
                    return Observable.create(new Observable.OnSubscribe<User>() {
                        @Override
                        public void call(Subscriber<? super User> subscriber) {
                            emitUsers(subscriber);
                        }

                        // Completes only after the whole list has been emitted. An empty list
                        // therefore completes at once, and the chain ends with a count of 0.
                        public void emitUsers(Subscriber<? super User> subscriber) {
                            for (User user : users) {
                                subscriber.onNext(user);
                            }
                            subscriber.onCompleted();
                        }
                    });
                }
            });
        } else {
            observable = Observable.just(user);
        }
        // Each later flatMap can merge several inner streams. The logged count is therefore a
        // total over all users and books types, not a per-stream figure.
        observable.flatMap(new Func1<User, Observable<List<BooksType>>>() {
            @Override
            public Observable<List<BooksType>> call(User user) {
                return fetchBooksTypes(user);
            }

            public Observable<List<BooksType>> fetchBooksTypes(User user) {
                return DataManager.getInstance().getBooksTypeService().getUserBooksTypes(context, user);
            }
        }).flatMap(new Func1<List<BooksType>, Observable<BooksType>>() {
            @Override
            public Observable<BooksType> call(List<BooksType> booksTypes) {
                return flattenBooksTypes(booksTypes);
            }

                public Observable<BooksType> flattenBooksTypes(final List<BooksType> booksTypes) {
                    return Observable.create(new Observable.OnSubscribe<BooksType>() {
                        @Override
                        public void call(Subscriber<? super BooksType> subscriber) {
                            emitBooksTypes(subscriber);
                        }

                        public void emitBooksTypes(Subscriber<? super BooksType> subscriber) {
                            for (BooksType booksType : booksTypes) {
                                subscriber.onNext(booksType);
                            }
                            subscriber.onCompleted();
                        }
                    });
                }
        }).flatMap(new Func1<BooksType, Observable<List<Budget>>>() {
            @Override
            public Observable<List<Budget>> call(final BooksType booksType) {
                return fetchBudgets(booksType);
            }

            public Observable<List<Budget>> fetchBudgets(final BooksType booksType) {
                // Takes the user from the books type itself rather than from the outer user,
                // because only the books type reaches this stage.
                return DataManager.getInstance().getBudgetService().getBudgetsByBooksType(context, booksType.getUser(), booksType);
            }
        }).flatMap(new Func1<List<Budget>, Observable<Budget>>() {
            @Override
            public Observable<Budget> call(List<Budget> budgets) {
                return flattenBudgets(budgets);
            }

                public Observable<Budget> flattenBudgets(final List<Budget> budgets) {
                    return Observable.create(new Observable.OnSubscribe<Budget>() {
                        @Override
                        public void call(Subscriber<? super Budget> subscriber) {
                            emitBudgets(subscriber);
                        }

                        public void emitBudgets(Subscriber<? super Budget> subscriber) {
                            for (Budget budget : budgets) {
                                subscriber.onNext(budget);
                            }
                            subscriber.onCompleted();
                        }
                    });
                }
        }).filter(new Func1<Budget, Boolean>() {
            @Override
            public Boolean call(Budget budget) {
                return isActive(budget);
            }

                // Only budgets with state 1 are renewed; any other state value drops the budget
                // here.
                public Boolean isActive(Budget budget) {
                    return budget.getState() == 1;
                }
        }).flatMap(new Func1<Budget, Observable<BudgetPeriod>>() {
            @Override
            public Observable<BudgetPeriod> call(Budget budget) {
                return generatePeriods(budget);
            }

                public Observable<BudgetPeriod> generatePeriods(final Budget budget) {
                    return Observable.create(new Observable.OnSubscribe<BudgetPeriod>() {
                        @Override
                        public void call(Subscriber<? super BudgetPeriod> subscriber) {
                            emitPeriods(subscriber);
                        }

                        // Runs synchronously on subscribe. It walks the old end date forward one
                        // period at a time until it is no longer before today, and emits one
                        // BudgetPeriod for each step.
                        public void emitPeriods(Subscriber<? super BudgetPeriod> subscriber) {
                            final int budgetType = budget.getType();
                            Calendar calendar = Calendar.getInstance();
                            // Both today and the end date are cut to midnight, so only the date
                            // part decides whether a budget has expired. A budget ending today is
                            // still current and yields nothing.
                            AppUtils.clearTime(calendar);
                            Date currentDate = calendar.getTime();
                            calendar.setTime(budget.getEndDate());
                            AppUtils.clearTime(calendar);
                            Date endDate = calendar.getTime();

                            boolean isLastDay = (budget.getIsLastDay() == 1);

                            // A budget whose end date is today or later emits nothing and only
                            // completes.
                            if ((endDate.getTime() < currentDate
                                    .getTime())) {

                                // Type 0 is weekly, 1 is monthly, and any other value falls
                                // through to the yearly branch.
                                if (budgetType == 0) {
                                    //周预算
                                    while (endDate.getTime() < currentDate.getTime()) {
                                        // Example: the old budget ends on the 3rd and today is the
                                        // 12th. The first step gives end 10th and start 4th; the
                                        // second gives end 17th and start 11th. Since 17 is not
                                        // before 12, the loop stops after two periods.
                                        calendar.setTime(endDate);
                                        calendar.add(Calendar.DATE, 7);
                                        //计算Budget的终结日期
                                        endDate = calendar.getTime();
                                        //计算新的Budget起始日期
                                        calendar.add(Calendar.DATE, -6);
                                        // The start is the previous end plus one day (+7 then -6),
                                        // so consecutive weekly periods leave no gaps and do not
                                        // overlap.
                                        Date startDate = calendar.getTime();
                                        //创建新的Budget对象
                                        Budget newBudget = new Budget();
                                        newBudget.setUser(budget.getUser());
                                        newBudget.setBudgetMoney(budget.getBudgetMoney());
                                        newBudget.setRemindMoney(budget.getRemindMoney());
                                        newBudget.setBillType(budget.getBillType());
                                        newBudget.setType(0);
                                        // Each derived budget gets a fresh random id, so renewing
                                        // never reuses the old budget's key.
                                        newBudget.setBudgetId(UUID.randomUUID().toString());
                                        newBudget.setBooksType(budget.getBooksType());
                                        subscriber.onNext(new BudgetPeriod(newBudget, startDate));
                                    }
                                } else if (budgetType == 1) {
                                    //月预算
                                    while (endDate.getTime() < currentDate.getTime()) {
                                        // Calendar.add clamps to a shorter month. Jan 31 plus one
                                        // month gives the last day of February, and with isLastDay
                                        // the date is forced to the month's final day, so the
                                        // budget keeps ending on month ends.
                                        calendar.setTime(endDate);
                                        calendar.add(Calendar.MONTH, 1);
                                        if (isLastDay)
                                            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
                                        //计算Budget的终结日期
                                        endDate = calendar.getTime();
                                        //计算Budget的起始日期
                                        calendar.add(Calendar.MONTH, -1);
                                        // Goes back one month and, for last-day budgets, moves to
                                        // that month's end before adding a day. For an end of Jan
                                        // 31 this gives Feb 1. Without isLastDay, a non-leap
                                        // February end of the 28th gives Jan 28 + 1 = Jan 29.
                                        if (isLastDay)
                                            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
                                        calendar.add(Calendar.DATE, 1);
                                        Date startDate = calendar.getTime();
                                        //创建新的Budget对象
                                        Budget newBudget = new Budget();
                                        newBudget.setUser(budget.getUser());
                                        newBudget.setBudgetMoney(budget.getBudgetMoney());
                                        newBudget.setRemindMoney(budget.getRemindMoney());
                                        newBudget.setBillType(budget.getBillType());
                                        newBudget.setType(1);
                                        newBudget.setIsLastDay(budget.getIsLastDay());
                                        newBudget.setBudgetId(UUID.randomUUID().toString());
                                        newBudget.setBooksType(budget.getBooksType());
                                        subscriber.onNext(new BudgetPeriod(newBudget, startDate));
                                    }
                                } else {
                                    //年预算
                                    while (endDate.getTime() < currentDate.getTime()) {
                                        calendar.setTime(endDate);
                                        // A last-day yearly budget ending in February is moved to
                                        // the end of next year's February. This lets it end on the
                                        // 29th in a leap year, which a plain add from the 28th
                                        // would not do.
                                        if (calendar.get(Calendar.MONTH) == Calendar.FEBRUARY && isLastDay) {
                                            calendar.add(Calendar.YEAR, 1);
                                            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
                                            calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
                                        } else {
                                            calendar.add(Calendar.YEAR, 1);
                                        }
                                        //计算Budget的终结日期
                                        endDate = calendar.getTime();
                                        //计算Budget的起始日期
                                        calendar.add(Calendar.YEAR, -1);
                                        // The start is one year back plus a day. From an end of
                                        // Feb 29, going back one year clamps to Feb 28, so the
                                        // start becomes Mar 1 of the year before.
                                        calendar.add(Calendar.DATE, 1);
                                        Date startDate = calendar.getTime();
                                        //创建新的Budget对象
                                        Budget newBudget = new Budget();
                                        newBudget.setUser(budget.getUser());
                                        newBudget.setBudgetMoney(budget.getBudgetMoney());
                                        newBudget.setRemindMoney(budget.getRemindMoney());
                                        newBudget.setBillType(budget.getBillType());
                                        newBudget.setType(2);
                                        newBudget.setIsLastDay(budget.getIsLastDay());
                                        newBudget.setBudgetId(UUID.randomUUID().toString());
                                        newBudget.setBooksType(budget.getBooksType());
                                        subscriber.onNext(new BudgetPeriod(newBudget, startDate));
                                    }
                                }
                            }
                            // Completes whether or not any periods were emitted, so the outer
                            // flatMap can finish.
                            subscriber.onCompleted();
                        }
                    });
                }
        }).flatMap(new Func1<BudgetPeriod, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(BudgetPeriod budgetPeriod) {
                return insertPeriod(budgetPeriod);
            }

                public Observable<Integer> insertPeriod(BudgetPeriod budgetPeriod) {
                    // The true flag and the returned Integer come from the budget service; the
                    // subscriber below treats that Integer as a number of rows to add up.
                    return DataManager.getInstance().getBudgetService().addFixedDateBudget(context, budgetPeriod.budget, budgetPeriod.startDate, true);
                }
        }).subscribe(new Subscriber<Integer>() {
            // Running total of the Integers returned by the inserts. It is logged once in
            // onCompleted and is not logged if the chain ends in onError.
            int count = 0;
            @Override
            public void onNext(Integer integer) {
                addCount(integer);
            }

            @Override
            public void onCompleted() {
                new Logger().info("检查续用预算完毕！更新行数：%d", count);
            }

            @Override
            public void onError(Throwable throwable) {
                // Any error from a service call or from period generation ends the whole chain
                // here, so later users and books types are not renewed in that run.
                new Logger().error("检查续用预算出错！", throwable);
            }

            public void addCount(Integer integer) {
                count += integer;
            }
        });
    }

    public void checkAndMergeBudgets(final Context context) {
        // Captured once, so every books type is queried for the same moment, even if the chain
        // runs across midnight.
        final Date now = new Date();
        DataManager.getInstance().getUserService().getAllUsers(context).flatMap(new Func1<List<User>, Observable<User>>() {
            @Override
            public Observable<User> call(List<User> users) {
                return flattenUsers(users);
            }

            public Observable<User> flattenUsers(final List<User> users) {
                return Observable.create(new Observable.OnSubscribe<User>() {
                    @Override
                    public void call(Subscriber<? super User> subscriber) {
                        emitUsers(subscriber);
                        // Completes after emitting the users, which are emitted by the helper
                        // below.
                        subscriber.onCompleted();
                    }

                    public void emitUsers(Subscriber<? super User> subscriber) {
                        for (User user : users) {
                            subscriber.onNext(user);
                        }
                    }
                });
            }
        }).flatMap(new Func1<User, Observable<List<BooksType>>>() {
            @Override
            public Observable<List<BooksType>> call(User user) {
                return fetchBooksTypes(user);
            }

            public Observable<List<BooksType>> fetchBooksTypes(User user) {
                return DataManager.getInstance().getBooksTypeService().getUserBooksTypes(context, user);
            }
        }).flatMap(new Func1<List<BooksType>, Observable<BooksType>>() {
            @Override
            public Observable<BooksType> call(List<BooksType> booksTypes) {
                return flattenBooksTypes(booksTypes);
            }

            public Observable<BooksType> flattenBooksTypes(final List<BooksType> booksTypes) {
                return Observable.create(new Observable.OnSubscribe<BooksType>() {
                    @Override
                    public void call(Subscriber<? super BooksType> subscriber) {
                        emitBooksTypes(subscriber);
                        subscriber.onCompleted();
                    }

                    public void emitBooksTypes(Subscriber<? super BooksType> subscriber) {
                        for (BooksType type : booksTypes) {
                            subscriber.onNext(type);
                        }
                    }
                });
            }
        }).flatMap(new Func1<BooksType, Observable<List<Budget>>>() {
            @Override
            public Observable<List<Budget>> call(BooksType booksType) {
                return fetchBudgets(booksType);
            }

            public Observable<List<Budget>> fetchBudgets(final BooksType booksType) {
                // Fetches only the budgets in force on `now` for this user and books type. Each
                // list is therefore merged on its own, and budgets of different books types are
                // never compared.
                return DataManager.getInstance().getBudgetService().getBudgetsOnDate(context, booksType.getUser(), booksType, now);
            }
        }).subscribe(new Action1<List<Budget>>() {
            @Override
            public void call(List<Budget> budgets) {
                // Called once per books type with that books type's list. mergeDuplicateBudgets
                // removes deleted entries from this same list in place.
                mergeAll(budgets);
            }

            public void mergeAll(final List<Budget> budgets) {
                mergeDuplicateBudgets(context, budgets);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                logError(throwable);
            }

            public void logError(Throwable throwable) {
                // An error anywhere in the chain ends it, so books types not yet reached are
                // skipped.
                new Logger().error("checkAndMergeBudget failed ->", throwable);
            }
        });
    }

    /**
     * Orders budgets by update time, and by budget id when the times are equal. Two budgets with
     * different ids are therefore never each older than the other, so each pair picks exactly one
     * loser.
     */
    private static boolean isOlder(Budget a, Budget b) {
        return a.getUpdateTime().before(b.getUpdateTime()) || (a.getUpdateTime().equals(b.getUpdateTime())
                && a.getBudgetId().compareTo(b.getBudgetId()) < 0);
    }

    /**
     * Works in two phases. First it marks and soft-deletes overlapping duplicates, then it adjusts
     * the "all" budgets using only the survivors. An empty list returns before the DAO is touched.
     */
    private void mergeDuplicateBudgets(Context context, List<Budget> budgets) {
        if (budgets.size() == 0)
            return;
        //获取Budget数据表的Dao对象
        try {
            Dao<Budget, String> budgetDao =
                    DBHelper.getInstance(context).getBudgetDao();
            // The first set holds losers among "all" budgets and the second holds losers among
            // per-category budgets. Because they are Sets, a budget that loses to several others
            // is updated only once.
            Set<Budget> toBeDeleted = new HashSet<>();
            Set<Budget> toBeDeleted2 = new HashSet<>();
            for (int i = 0; i < budgets.size(); i++) {
                Budget budgetI = budgets.get(i);
                String budgetIId = budgetI.getBudgetId();
                // Every ordered pair is visited, so each overlapping pair is seen twice. isOlder
                // gives the same loser both times, and the Set absorbs the repeat.
                for (int j = 0; j < budgets.size(); j++) {
                    Budget budgetJ = budgets.get(j);
                    // Skips comparing a budget with itself, or with another entry that has the
                    // same id.
                    if (budgetIId.equals(budgetJ.getBudgetId())) {
                        continue;
                    }
                    if (isAllBillType(budgetI)
                            && isAllBillType(budgetJ)) {
                        //两者都是billType == 所有类型
                        if (isOverlapping(budgetI, budgetJ)) {
                            // Of an overlapping pair, the one with the earlier update time is
                            // marked, so the more recent edit is kept. Of equal times, the smaller
                            // id is marked, so that one budget of the pair always stays.
                            if (isOlder(budgetI, budgetJ))
                                toBeDeleted.add(budgetI);
                            else
                                toBeDeleted.add(budgetJ);
                        }
                    } else if (!isAllBillType(budgetI)
                            && !isAllBillType(budgetJ)) {
                        //两者的billType都不为"所有类型"
                        if (isOverlapping(budgetI, budgetJ)
                                && budgetI.getBillType().equals(
                                budgetJ.getBillType())) {
                            // Per-category budgets count as duplicates only when they also share
                            // the same bill type, so overlapping budgets for different categories
                            // are both kept.
                            if (isOlder(budgetI, budgetJ))
                                toBeDeleted2.add(budgetI);
                            else
                                toBeDeleted2.add(budgetJ);
                        }
                    }
                }
            }
            // One timestamp is shared by every change in this pass. The deleted rows get it as
            // their version, and the adjusted totals get it plus one.
            Date maxVersion = new Date();
            if (toBeDeleted.size() > 0) {
                for (Budget budgetDeleted : toBeDeleted) {
                    // Operation type 2 marks the row as deleted, but the row is updated and not
                    // removed from the table.
                    budgetDeleted.setOperationType(2);
                    budgetDeleted.setVersion(maxVersion.getTime());
                    budgetDeleted.setUpdateTime(maxVersion);
                    budgetDao.update(budgetDeleted);
                    // Removes the budget from the caller's list so the second phase below ignores
                    // it. This relies on Budget's equals, which the Set and remove both use.
                    budgets.remove(budgetDeleted);
                }
            }
            if (toBeDeleted2.size() > 0) {
                for (Budget budgetDeleted2 : toBeDeleted2) {
                    budgetDeleted2.setOperationType(2);
                    budgetDeleted2.setVersion(maxVersion.getTime());
                    budgetDeleted2.setUpdateTime(maxVersion);
                    budgetDao.update(budgetDeleted2);
                    budgets.remove(budgetDeleted2);
                }
            }
            Budget weekBudget = null;
            Budget monthBudget = null;
            Budget yearBudget = null;
            // If several "all" budgets of one type survive, the last one in list order is chosen,
            // and only that one is adjusted.
            for (Budget budget : budgets) {
                if (isAllBillType(budget)) {
                    if (budget.getType() == 0) {
                        weekBudget = budget;
                    } else if (budget.getType() == 1) {
                        monthBudget = budget;
                    } else if (budget.getType() == 2) {
                        yearBudget = budget;
                    }
                }
            }
            if (weekBudget != null)
                adjustBudgetMoney(weekBudget, budgets,
                        budgetDao, maxVersion.getTime());
            if (monthBudget != null)
                adjustBudgetMoney(monthBudget, budgets,
                        budgetDao, maxVersion.getTime());
            if (yearBudget != null)
                adjustBudgetMoney(yearBudget, budgets,
                        budgetDao, maxVersion.getTime());
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sums the budgets of the same type and the exact same start and end dates that are not "all".
     * The "all" budget is raised only if that sum is larger than it. Example: an "all" budget of
     * 500 with category budgets of 300 and 400 becomes 700, while 200 and 100 leave it at 500.
     */
    private void adjustBudgetMoney(Budget budget, List<Budget> budgets,
            Dao<Budget, String> budgetDao,
            long version) {
        try {
            Date budgetStartDate = budget.getStartDate();
            Date budgetEndDate = budget.getEndDate();
            int budgetType = budget.getType();
            double budgetMoney = budget.getBudgetMoney();
            double sum = 0;
            for (Budget b : budgets) {
                if (b.getType() != budgetType) {
                    continue;
                }
                if (isAllBillType(b)) {
                    continue;
                }
                // Dates must match exactly here, unlike isOverlapping, so category budgets that
                // only partly overlap the "all" budget add nothing to the sum.
                if (!b.getStartDate().equals(budgetStartDate))
                    continue;
                if (!b.getEndDate().equals(budgetEndDate))
                    continue;
                sum = sum + b.getBudgetMoney();
            }
            if (sum > budgetMoney) {
                budget.setBudgetMoney(sum);
                // Operation type 1 and a version one above the deletion stamp mark this row as
                // updated later than the rows soft-deleted in the same pass.
                budget.setOperationType(1);
                budget.setVersion(version + 1);
                budget.setUpdateTime(new Date());
                budgetDao.update(budget);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private boolean isOverlapping(Budget budgetI, Budget budgetJ) {
        if (budgetI.getType() == budgetJ.getType()) {
            //使budgetI为起始日期不晚于budgetJ的预算
            if (budgetI.getStartDate().getTime() > budgetJ
                    .getStartDate().getTime()) {
                // Only the local references are swapped; the caller's variables and order are not
                // affected.
                Budget budget = budgetI;
                budgetI = budgetJ;
                budgetJ = budget;
            }
            Date startDateI = budgetI.getStartDate();
            Date endDateI = budgetI.getEndDate();
            Date startDateJ = budgetJ.getStartDate();
            Date endDateJ = budgetJ.getEndDate();
            if ((startDateJ.getTime() >= startDateI.getTime() && startDateJ
                    .getTime() <= endDateI.getTime())
                    || (endDateI.getTime() >= startDateJ.getTime() && endDateI
                    .getTime() <= endDateJ.getTime()))
                return true;
        }
        return false;
    }

    /**
     * A bill type equal to "all" marks a budget that covers every category. Any other value,
     * including an empty string, is treated as a single category.
     */
    private boolean isAllBillType(Budget budget) {
        return budget.getBillType().equals("all");
    }

    /**
     * Pairs a derived budget with the start date of its period, since the derived Budget itself
     * carries no dates. Instances are created in emitPeriods and read directly by insertPeriod.
     */
    static class BudgetPeriod {
        Budget budget;
        Date startDate;

        public BudgetPeriod(Budget budget, Date startDate) {
            this.budget = budget;
            this.startDate = startDate;
        }
    }
}
