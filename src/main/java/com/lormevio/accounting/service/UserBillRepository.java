/*
 * Declares the contract for bill types and a user's bills within a book. Several list variants
 * differ by an int bill type, a BooksType and, for listMergedBills, an existedOnly flag. Sync runs
 * through getSyncUserBills and getSyncBillTypes with synchronous merges, and deleteAllUserBills
 * lets SQLException reach the caller.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import rx.Observable;

/**
 * Bill types and user bills. Implemented by sync2/LocalUserBillRepository.
 */
public interface UserBillRepository {

    Observable<List<UserBill>> listBillsByType(Context context, User user, int type, BooksType booksType);

    Observable<List<UserBill>> listBillsOfBooks(Context context, User user, BooksType booksType, int billsType);

    Observable<List<UserBill>> listMergedBills(Context context, User user, int billsType, BooksType books, boolean existedOnly);

    /**
     * Emits Void, so a subscriber learns only completion or error, not a row count.
     */
    Observable<Void> removeUserBill(Context context, UserBill userBill);

    Observable<Integer> addUserBill(Context context, UserBill userBill);

    Observable<Integer> addCustomUserBill(Context context, UserBill userBill, boolean addFromAll);

    Observable<Integer> getMaxOrder(Context context, User user);

    /**
     * Each element is a String array whose layout is fixed by the implementation.
     */
    Observable<List<String[]>> getBudgetBillNames(Context context, User user);

    Observable<List<UserBill>> getSyncUserBills(Context context, User user, long version);

    Observable<List<BillType>> getSyncBillTypes(Context context, User user, long version);

    boolean mergeUserBillList(Context context, List<UserBill> userBills, long oldVersion, long newVersion);

    boolean mergeBillTypes(Context context, List<BillType> billTypes, long oldVersion, long newVersion);

    int deleteAllUserBills(Context context, User user) throws SQLException;

    Observable<Integer> saveUserBills(Context context, List<UserBill> userBills);

    /**
     * Accepts any Collection, while saveUserBills needs a List.
     */
    Observable<Integer> deleteUserBills(Context context, Collection<UserBill> userBills);

    Observable<List<BillType>> getBillTypesById(Context context, List<String> billTypeIds);
}
