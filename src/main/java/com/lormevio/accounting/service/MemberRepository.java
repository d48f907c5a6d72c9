/*
 * Declares the member contract. Its sync trio is a read for a version, a synchronous merge and a
 * per-user delete that can throw SQLException. Alongside these are Rx reads and edits, where
 * removeMember and restoreMember are separate calls and getActiveMembers is a separate query from
 * getMembersByUser.
 */
package com.lormevio.accounting.service;

import android.content.Context;

import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;

import java.sql.SQLException;
import java.util.List;

import rx.Observable;

/**
 * Members. Implemented by sync2/MemberSyncImpl.
 */
public interface MemberRepository {

    Observable<List<Member>> getMembersSince(Context context, User user, long version);

    boolean mergeMembers(Context context, List<Member> members, long lastVersion, long newVersion);

    int deleteMembers(Context context, User user) throws SQLException;

    Observable<List<Member>> getMembersByUser(Context context, User user);

    Observable<List<Member>> getActiveMembers(Context context, User user);

    Observable<Member> getMemberById(Context context, String id);

    Observable<Integer> removeMember(Context context, Member member);

    Observable<Integer> addMember(Context context, Member member);

    Observable<Integer> restoreMember(Context context, Member member);

    Observable<Integer> updateMemberOrders(Context context, List<Member> members);
}
