/*
 * Reads and writes member charge rows for sync. getMemberChargesSince emits, as one list, the rows
 * joined to a user's charges whose version is above a given value. mergeMemberCharges folds a
 * downloaded list into the local table inside one transaction, and deleteMemberCharges removes the
 * rows tied to a user's members. Merging holds the MemberCharge class lock and replaces a charge's
 * member rows as a group, not row by row.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;

import rx.Observable;
import rx.Subscriber;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.MemberChargeSync;
import com.lormevio.accounting.service.SyncVersionService;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class MemberChargeSyncImpl implements MemberChargeSync {

    Logger logger = new Logger();

    SyncVersionService versionProvider;

    public MemberChargeSyncImpl(SyncVersionService versionProvider) {
        this.versionProvider = versionProvider;
    }

    @Override
    public Observable<List<MemberCharge>> getMemberChargesSince(Context context, final User user, final long version) {
        // The application context is kept so the deferred query does not hold on to the caller's
        // context. The query runs only when the Observable is subscribed.
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<MemberCharge>>() {
            @Override
            public void call(Subscriber<? super List<MemberCharge>> subscriber) {
                queryMemberCharges(subscriber);
            }

            public void queryMemberCharges(Subscriber<? super List<MemberCharge>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<UserCharge, String> userChargeBuilder = helper.getUserChargeDao().queryBuilder();
                    QueryBuilder<MemberCharge, String> memberChargeBuilder = helper.getMemberChargeDao().queryBuilder();
                    // The user filter sits on the joined charge builder, so the left join limits
                    // member charges to this user's charges. Rows must also have a version above
                    // the one given and a non-null charge id, joined by and(2).
                    userChargeBuilder.where().eq("cuserid", user.getUserId());
                    memberChargeBuilder.leftJoin(userChargeBuilder);
                    memberChargeBuilder.where().gt("iversion", version).isNotNull("ichargeid").and(2);
                    subscriber.onNext(memberChargeBuilder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.error("getSyncMemberCharge failed", e);
                    subscriber.onError(e);
                }
            }

        });
    }

    @Override
    public boolean mergeMemberCharges(Context context, final List<MemberCharge> charges, final long lastVersion, final long newVersion) {
        // A null or empty list counts as a successful merge and touches nothing, not even
        // versions.
        if (charges == null || charges.size() == 0) return true;
        final Context appContext = context.getApplicationContext();
        synchronized (MemberCharge.class) {
            final DBHelper helper = DBHelper.getInstance(appContext);
            try {
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<MemberCharge, String> memberChargeDao = helper.getMemberChargeDao();
                        UpdateBuilder<MemberCharge, String> updateBuilder = memberChargeDao.updateBuilder();
                        // Local rows changed since the last sync (version above lastVersion) move
                        // past the new server version so the next upload still sends them. For
                        // lastVersion 5 and newVersion 9, rows at 6 and 7 become 10.
                        updateBuilder.updateColumnValue("iversion", newVersion + 1);
                        updateBuilder.where().gt("iversion", lastVersion);
                        updateBuilder.update();
                        QueryBuilder<MemberCharge, String> queryBuilder = memberChargeDao.queryBuilder();
                        DeleteBuilder<MemberCharge, String> deleteBuilder = memberChargeDao.deleteBuilder();

                        String lastChargeId = null;
                        long lastUpdateTime = -1;
                        String currentId = null;
                        int operationType = 0;
                        // The loop expects the rows of one charge to be adjacent. The local lookup
                        // and the possible delete happen only when the charge id differs from the
                        // previous row's.
                        for (MemberCharge charge : charges) {
                            charge.restoreForeignId();
                            currentId = charge.getUserCharge().getChargeId();

                            if (!currentId.equals(lastChargeId)) {
                                queryBuilder.where().eq("ichargeid", currentId);

                                MemberCharge last = queryBuilder.queryForFirst();
                                // With no local rows for this charge, operationType 1 makes every
                                // incoming row of the group be created.
                                if (last == null) {
                                    operationType = 1;
                                    lastChargeId = currentId;
                                } else {
                                    lastChargeId = last.getUserCharge().getChargeId();
                                    lastUpdateTime = last.getUpdateTime().getTime();
                                    // When the incoming row is newer than the first local row,
                                    // every local row of the charge is deleted so the group is
                                    // rebuilt from the incoming list. For example, local time 100
                                    // with incoming 200 deletes and then recreates, while incoming
                                    // 50 keeps the local rows and creates nothing.
                                    if (charge.getUpdateTime().getTime() > lastUpdateTime) {
                                        // 传入的数据较新时，先删除本地该笔记录的全部成员分摊
                                        deleteBuilder.where().eq("ichargeid", currentId);
                                        deleteBuilder.delete();
                                    }
                                    operationType = 0;
                                }
                            }

                            // A row is created if its charge had no local rows, or if its update
                            // time is later than the stored lastUpdateTime of its charge.
                            if (operationType != 0 ||
                                    (currentId.equals(lastChargeId) && charge.getUpdateTime().getTime() > lastUpdateTime)) {

                                memberChargeDao.create(charge);
                            }
                        }

                        logger.d("mergeMemberCharge check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                // A failure rolls back the transaction, and the method then returns false.
                logger.error("mergeMemberCharge failed", e);
            }
            return false;
        }
    }

    @Override
    public int deleteMemberCharges(Context context, User user) throws SQLException {
        DBHelper helper = DBHelper.getInstance(context);
        // Deletes member charges by member rather than by charge, using the members the user owns,
        // and returns the count that executeRaw reports.
        return helper.getMemberChargeDao().executeRaw("delete from bk_member_charge where cmemberid in (select cmemberid from bk_member where cuserid = ?);", user.getUserId());
    }
}
