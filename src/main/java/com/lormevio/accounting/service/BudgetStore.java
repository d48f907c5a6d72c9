/*
 * Declares operations on Budget records, looked up by id, books type, a single date, or a date
 * with an int type. Every method returns an RxJava Observable except mergeBudgets, which returns a
 * boolean given a max and a base version, and deleteUserBudgets, which returns a count and may
 * throw SQLException. Parameters marked @NonNull, such as the budget in saveBudget and the user
 * and id in getBudgetById, must not be null.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import rx.Observable;

/**
 * Budgets. Implemented by sync2/BudgetRepository.
 */
public interface BudgetStore {

    Observable<Integer> saveBudget(Context context, @NonNull Budget budget);

    Observable<Budget> getBudgetById(Context context, @NonNull User user, @NonNull String budgetId);

    Observable<Integer> addFixedDateBudget(Context context, Budget budget, @NonNull Date date, boolean checkExisting);

    Observable<Integer> deleteBudget(Context context, Budget budget);

    Observable<List<Budget>> getSyncBudgets(Context context, User user, long version);

    boolean mergeBudgets(Context context, List<Budget> budgets, long maxVersion, long baseVersion);

    int deleteUserBudgets(Context context, User user) throws SQLException;

    Observable<List<Budget>> getBudgetsByBooksType(Context context, @NonNull User user, BooksType booksType);

    /**
     * Takes one date plus an int type rather than a start and an end date.
     */
    Observable<List<Budget>> getBudgetsBetweenDates(Context context, User user, Date date, int type);

    Observable<List<Budget>> getBudgetsOnDate(Context context, User user, BooksType booksType, Date date);

    Observable<Integer> updateBudget(Context context, Budget budget);

    Observable<List<Budget>> getLatestTotalBudget(Context context, User user, Date date, int type);

    Observable<List<Budget>> getLatestBudgetsByType(Context context, User user, int type, Date date, String billType);

    Observable<List<Budget>> getTotalBudgetWithDate(Context context, User user, Date date);
}
