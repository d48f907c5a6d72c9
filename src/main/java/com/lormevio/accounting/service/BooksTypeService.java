/*
 * Declares operations on BooksType records: lookup by id, per-user and preset lists, save, delete,
 * ordering and sync. Every method returns an RxJava Observable except two. mergeBooksTypes returns
 * a boolean and takes an old and a new version. deleteUserBooksTypes returns a count and may throw
 * SQLException.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.List;

import rx.Observable;

/**
 * Account books. Implemented by sync2/BooksTypeRepository.
 */
public interface BooksTypeService {

    Observable<BooksType> getBooksTypeById(Context context, String booksTypeId);

    Observable<List<BooksType>> getUserBooksTypes(Context context, User user);

    Observable<Integer> saveBooksType(Context context, BooksType booksType);

    Observable<Integer> deleteBooksType(Context context, BooksType booksType);

    /**
     * Takes a list and a charges flag, where deleteBooksType takes a single books type.
     */
    Observable<Integer> markBooksTypesDeleted(Context context, User user, List<BooksType> booksTypes, boolean deleteCharges);

    Observable<List<BooksType>> getSyncBooksTypes(Context context, User user, long version);

    boolean mergeBooksTypes(Context context, List<BooksType> booksTypes, long oldVersion, long version);

    int deleteUserBooksTypes(Context context, User user) throws SQLException;

    Observable<List<BooksType>> getPresetBooksTypes(Context context);

    Observable<Integer> updateBooksTypesOrder(Context context, List<BooksType> booksTypes);
}
