/*
 * Stores and syncs a user's members through ORMLite, with reads wrapped in Observables and writes
 * stamped with a sync version. getMembersSince and mergeMembers form the sync pair: they move
 * members with a version above a mark out of and into the local table, and the merge runs in one
 * transaction under the Member class lock. Edits made in the app (remove, add, restore, reorder)
 * first fetch the user's last version from the version service. Each then saves the row with that
 * version plus one, operation type 1 (or 0 for a new member from addMember) and the current time,
 * so the next getMembersSince picks it up. Database failures in these edits become
 * RuntimeExceptions, which map passes to the subscriber as errors.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;
import android.text.TextUtils;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.MemberRepository;
import com.lormevio.accounting.service.SyncVersionService;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class MemberSyncImpl implements MemberRepository {

    private Logger logger = new Logger();
    /**
     * Supplies the last sync version per user; each local edit writes that value plus one.
     */
    private SyncVersionService versionProvider;

    public MemberSyncImpl(SyncVersionService provider) {
        versionProvider = provider;
    }

    /**
     * 获取指定用户指定版本后的所有已更新的成员信息
     */
    @Override
    public Observable<List<Member>> getMembersSince(Context context, final User user, final long version) {
        // The query is deferred until subscription and runs on the subscribing thread, using the
        // application context.
        final Context appContext = context.getApplicationContext();

        return Observable.create(new Observable.OnSubscribe<List<Member>>() {
            @Override
            public void call(Subscriber<? super List<Member>> subscriber) {
                queryMembers(subscriber);
            }

            public void queryMembers(Subscriber<? super List<Member>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<Member, String> builder = helper.getMemberDao().queryBuilder();
                    // Selects this user's rows with a version strictly above the given one, so
                    // passing the last synced version leaves out rows already sent.
                    builder.where().gt("iversion", version).eq("cuserid", user.getUserId()).and(2);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncMember failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * 将获取到的成员信息合并到本地数据库中
     * @return true-合并成功,false-合并失败
     */
    @Override
    public boolean mergeMembers(Context context, final List<Member> members, final long lastVersion, final long newVersion) {
        if (members == null || members.size() == 0) return true;
        final Context appContext = context.getApplicationContext();
        // The class lock makes merges in this process run one at a time. The transaction makes the
        // version bump and the per-member writes succeed or roll back together.
        synchronized (Member.class) {
            final DBHelper helper = DBHelper.getInstance(appContext);
            try {
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<Member, String> memberDao = helper.getMemberDao();
                        UpdateBuilder<Member, String> builder = memberDao.updateBuilder();
                        // Local members edited since lastVersion get version newVersion + 1, so
                        // they stay above the downloaded set and are still uploaded next time.
                        builder.updateColumnValue("iversion", newVersion + 1);
                        builder.where().gt("iversion", lastVersion);
                        builder.update();

                        for (Member member : members) {
                            member.restoreForeignId();
                            Member localMember = memberDao.queryForId(member.getMemberId());
                            if (localMember == null) {
                                memberDao.create(member);
                                continue;
                            }

                            // A local row with operation type 2 is kept as it is, whatever the
                            // incoming row holds.
                            if (localMember.getOperationType() == 2) {
                                continue;
                            }

                            // An incoming row of type 2 always overwrites the local one. Otherwise
                            // the later update time wins, and equal times keep the local row.
                            if (member.getOperationType() == 2) {
                                memberDao.update(member);
                            } else if (localMember.getUpdateTime().getTime() < member.getUpdateTime().getTime()) {
                                memberDao.update(member);
                            }
                        }
                        logger.d("mergeMember check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                // Any failure rolls back and returns false; only a null or empty list skips the
                // table and returns true.
                logger.error("mergeMember failed", e);
            }
            return false;
        }
    }

    @Override
    public int deleteMembers(Context context, User user) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        DeleteBuilder<Member, String> deleteBuilder = helper.getMemberDao().deleteBuilder();
        // Hard delete of every member of the user, returning the number of rows removed.
        deleteBuilder.where().eq("cuserid", user.getUserId());
        return deleteBuilder.delete();
    }

    /**
     * 获取指定用户的所有成员列表
     */
    @Override
    public Observable<List<Member>> getMembersByUser(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Member>>() {
            @Override
            public void call(Subscriber<? super List<Member>> subscriber) {
                queryMembersByUser(subscriber);
            }

            public void queryMembersByUser(Subscriber<? super List<Member>> subscriber) {
                try {
                    QueryBuilder<Member, String> builder = DBHelper.getInstance(appContext).getMemberDao().queryBuilder();
                    builder.where().eq("cuserid", user);
                    // Sorted by iorder, then by add date when orders are equal, both ascending.
                    builder.orderBy("iorder", true).orderBy("cadddate", true);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * 获取指定用户的激活成员列表
     */
    @Override
    public Observable<List<Member>> getActiveMembers(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Member>>() {
            @Override
            public void call(Subscriber<? super List<Member>> subscriber) {
                queryActiveMembers(subscriber);
            }

            public void queryActiveMembers(Subscriber<? super List<Member>> subscriber) {
                try {
                    QueryBuilder<Member, String> builder = DBHelper.getInstance(appContext).getMemberDao().queryBuilder();
                    // Active means istate 1. removeMember sets it to 0, and addMember or
                    // restoreMember set it back to 1.
                    builder.where().eq("cuserid", user).eq("istate", 1).and(2);
                    builder.orderBy("iorder", true).orderBy("cadddate", true);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * 通过 id 获取对应的成员，id为空或成员不存在时返回null
     */
    @Override
    public Observable<Member> getMemberById(Context context, final String id) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Member>() {
            @Override
            public void call(Subscriber<? super Member> subscriber) {
                queryMemberById(subscriber);
            }

            public void queryMemberById(Subscriber<? super Member> subscriber) {
                try {
                    // A null or empty id emits null instead of querying. A missing row also comes
                    // back as null from queryForId, so subscribers must handle null.
                    if (TextUtils.isEmpty(id)) {
                        subscriber.onNext(null);
                    } else {
                        subscriber.onNext(DBHelper.getInstance(appContext).getMemberDao().queryForId(id));
                    }
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * 移除指定的成员
     * @return 受影响行数0-执行失败
     */
    @Override
    public Observable<Integer> removeMember(Context context, final Member member) {
        final Context appContext = context.getApplicationContext();
        // The default member's id is the user id followed by "-0", so user "u1" gives "u1-0". That
        // member, like a null one, is refused by emitting 0 without asking the version service.
        if (member == null || member.getMemberId().equals(member.getUser().getUserId() + "-0")) {
            logger.error("移除默认成员");
            return Observable.just(0);
        }

        return versionProvider.getLastVersion(appContext, member.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                return markMemberRemoved(version);
            }

            public Integer markMemberRemoved(Long version) {
                // Removal is soft: the row stays with state 0 and a new version so the change
                // syncs. The count from update is emitted.
                long newVersion = version + 1;
                member.setState(0);
                member.setUpdateTime(new Date());
                member.setOperationType(1);
                member.setVersion(newVersion);
                try {
                    return DBHelper.getInstance(appContext).getMemberDao().update(member);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * 添加成员，如果已经存在同名的成员则将其状态设置为激活,如果激活状态的成员中有同名的成员将添加失败.
     */
    @Override
    public Observable<Integer> addMember(Context context, final Member member) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, member.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                return insertMember(version);
            }

            public Integer insertMember(Long version) {
                try {
                    long newVersion = version + 1;
                    Dao<Member, String> memberDao = DBHelper.getInstance(appContext).getMemberDao();
                    QueryBuilder<Member, String> builder = memberDao.queryBuilder();
                    // The lookup is by user and name, not by id, so a removed member with the same
                    // name is reused instead of creating a second row.
                    builder.where().eq("cuserid", member.getUser().getUserId())
                            .eq("cname", member.getName()).and(2);
                    Member old = builder.queryForFirst();
                    // With no member of that name, a new row is created with add date, version,
                    // time and operation type 0, and the count from create is emitted.
                    if (old == null) {
                        member.setAddDate(new Date());
                        member.setVersion(newVersion);
                        member.setUpdateTime(new Date());
                        member.setOperationType(0);
                        return memberDao.create(member);
                    } else {
                        // An active member with the same name makes the Observable fail. An
                        // inactive one is reactivated in place, and the passed member object is
                        // not saved.
                        if (old.getState() == 1) {
                            throw new RuntimeException("不能添加同名成员");
                        }

                        old.setState(1);
                        old.setVersion(newVersion);
                        old.setUpdateTime(new Date());
                        old.setOperationType(1);
                        return memberDao.update(old);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * 恢复成员，这个成员可以是状态为删除的成员。但恢复前需要检查同名成员，如果用户中已经有同名的激活成员或同名的删除成员将恢复失败。
     */
    @Override
    public Observable<Integer> restoreMember(Context context, final Member member) {
        final Context appContext = context.getApplicationContext();

        return versionProvider.getLastVersion(appContext, member.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                return restoreDeletedMember(version);
            }

            public Integer restoreDeletedMember(Long version) {
                long newVersion = version + 1;
                try {
                    Dao<Member, String> memberDao = DBHelper.getInstance(appContext).getMemberDao();
                    QueryBuilder<Member, String> builder = memberDao.queryBuilder();
                    // Any other member of this user with the same name blocks the restore, whether
                    // active or not. The member's own row is excluded by its id.
                    builder.where().eq("cuserid", member.getUser().getUserId())
                            .eq("cname", member.getName()).ne("cmemberid", member.getMemberId()).and(3);

                    Member old = builder.queryForFirst();
                    if (old != null) {
                        if (old.getState() == 1) {
                            throw new RuntimeException("已存在同名成员");
                        } else {
                            throw new RuntimeException("已添加过同名成员，恢复请添加成员");
                        }
                    }

                    // The passed member is written in full through update, so its other fields
                    // also replace the stored values.
                    member.setState(1);
                    member.setUpdateTime(new Date());
                    member.setOperationType(1);
                    member.setVersion(newVersion);
                    return memberDao.update(member);
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public Observable<Integer> updateMemberOrders(Context context, final List<Member> members) {
        final Context appContext = context.getApplicationContext();
        // A null or empty list emits 0. Otherwise the first member's user supplies the version for
        // every member in the list.
        if (members == null || members.size() == 0) return Observable.just(0);

        return versionProvider.getLastVersion(appContext, members.get(0).getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                return applyMemberOrders(version);
            }

            public Integer applyMemberOrders(final Long version) {
                final DBHelper instance = DBHelper.getInstance(appContext);
                try {
                    return TransactionManager.callInTransaction(instance.getConnectionSource(), new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            Date current = new Date();
                            Dao<Member, String> memberDao = instance.getMemberDao();
                            Member local;
                            // Only the order is copied from each passed member onto its stored
                            // row, with one shared timestamp and version. Ids not found are
                            // skipped, but they still count in the emitted size.
                            for (Member member : members) {
                                local = memberDao.queryForId(member.getMemberId());
                                if (local != null) {
                                    local.setUpdateTime(current);
                                    local.setOperationType(1);
                                    local.setVersion(version + 1);
                                    local.setOrder(member.getOrder());

                                    memberDao.update(local);
                                }
                            }
                            return members.size();
                        }
                    });
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
