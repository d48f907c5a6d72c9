/*
 * Declares the local user contract as Observables: the default user, a new user, lookups by id or
 * phone, saving, listing, a login check and replacing a user's id. The sync pair is getSyncUsers
 * and the synchronous mergeUserList.
 */
package com.lormevio.accounting.service;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lormevio.accounting.db.User;

import java.util.List;

import rx.Observable;

/**
 * Local users. Implemented by sync2/LocalUserRepository.
 */
public interface UserRepository {

    Observable<User> getDefaultUser(Context context);

    Observable<User> generateNewUser(Context context);

    Observable<User> getUserById(Context context, String uid);

    Observable<User> getUserByPhone(Context context, String phoneNum);

    Observable<Void> saveUser(Context context, @NonNull User user);

    Observable<List<User>> getSyncUsers(Context context, User user, long numberOfBaseVersion);

    /**
     * Unlike the other merge methods, it takes no version range.
     */
    boolean mergeUserList(Context context, List<User> syncUserList);

    Observable<Boolean> hasLoginUser(Context context);

    Observable<List<User>> getAllUsers(Context context);

    Observable<User> replaceUserId(Context context, User fromUser, String toUserId);
}
