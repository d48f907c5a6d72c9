/*
 * Stores and syncs a user's reminders through ORMLite. getRemindsSince and mergeReminds carry
 * reminders with a version above a mark out of and into the local table, and the merge runs in one
 * transaction. saveRemind, setRemindState and deleteRemind stamp a local edit with the user's last
 * version plus one, operation type 1 or 2, and the current time, so the next sync picks it up.
 * Writes other than deleteUserReminds synchronize on the Remind class, so merges and edits in this
 * process do not interleave. updateLastRemindDate changes only the last remind date and leaves
 * version and operation type alone.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;

import rx.Observable;
import rx.Subscriber;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.RemindSync;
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

public class RemindSyncImpl implements RemindSync {

    private Logger logger = new Logger();
    /**
     * Supplies the user's last version; each local edit saves that value plus one.
     */
    private SyncVersionService versionProvider;

    public RemindSyncImpl(SyncVersionService versionProvider) {
        this.versionProvider = versionProvider;
    }

    /**
     * 获取指定用户指定版本后的提醒信息
     * @param version 起始版本，只返回版本大于它的提醒
     */
    @Override
    public Observable<List<Remind>> getRemindsSince(Context context, final User user, final long version) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Remind>>() {
            @Override
            public void call(Subscriber<? super List<Remind>> subscriber) {
                queryRemindsSince(subscriber);
            }

            public void queryRemindsSince(Subscriber<? super List<Remind>> subscriber) {
                DBHelper helper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<Remind, String> builder = helper.getRemindDao().queryBuilder();
                    // Emits, in one list, the user's reminders with a version strictly above the
                    // given one.
                    builder.where().gt("iversion", version).eq("cuserid", user.getUserId()).and(2);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * 合并提醒
     */
    @Override
    public boolean mergeReminds(Context context, final List<Remind> reminds, final long lastVersion, final long newVersion) {
        // A null or empty list is a successful no-op.
        if (reminds == null || reminds.size() == 0) return true;
        final Context appContext = context.getApplicationContext();
        synchronized (Remind.class) {
            final DBHelper helper = DBHelper.getInstance(appContext);
            try {
                return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Dao<Remind, String> remindDao = helper.getRemindDao();
                        UpdateBuilder<Remind, String> builder = remindDao.updateBuilder();
                        // Locally changed reminders (version above lastVersion) move to newVersion
                        // + 1 so they stay pending for the next upload.
                        builder.updateColumnValue("iversion", newVersion + 1);
                        builder.where().gt("iversion", lastVersion);
                        builder.update();

                        Remind localRemind = null;
                        for (Remind remind : reminds) {
                            remind.restoreForeignId();
                            localRemind = remindDao.queryForId(remind.getRemindId());
                            if (localRemind == null) {
                                remindDao.create(remind);
                                continue;
                            }

                            // A local reminder with operation type 2, the value deleteRemind
                            // writes, is never overwritten by the merge.
                            if (localRemind.getOperationType() == 2) {
                                continue;
                            }

                            // An incoming row of type 2 replaces the local one outright. Any other
                            // incoming row replaces it only when its update time is later.
                            if (remind.getOperationType() == 2) {
                                remindDao.update(remind);
                            } else if (localRemind.getUpdateTime().getTime() < remind.getUpdateTime().getTime()) {
                                // The local last remind date is copied onto the incoming row
                                // before writing, so a sync leaves that date unchanged.
                                remind.setLastRemindDate(localRemind.getLastRemindDate());
                                remindDao.update(remind);//同步时保留本地的上次提醒时间
                            }
                        }
                        logger.d("mergeRemind check OperationType of add success");
                        return true;
                    }
                });
            } catch (SQLException e) {
                // A failure rolls back the transaction and returns false.
                logger.error("mergeRemind failed", e);
            }
            return false;
        }
    }

    /**
     * 获取用户的所有提醒列表
     */
    @Override
    public Observable<List<Remind>> getReminds(Context context, final User user) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<Remind>>() {
            @Override
            public void call(Subscriber<? super List<Remind>> subscriber) {
                queryReminds(subscriber);
            }

            public void queryReminds(Subscriber<? super List<Remind>> subscriber) {
                try {
                    QueryBuilder<Remind, String> builder = DBHelper.getInstance(appContext).getRemindDao().queryBuilder();
                    // No operation type filter is applied, so rows that deleteRemind marked with
                    // type 2 are included.
                    builder.where().eq("cuserid", user);
                    subscriber.onNext(builder.query());
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // Exceptions.throwOrReport rethrows fatal errors and sends all others to
                    // onError.
                    Exceptions.throwOrReport(e, subscriber);
                }
            }
        });
    }

    /**
     * 根据 id 获取提醒信息
     */
    @Override
    public Observable<Remind> getRemindById(Context context, final String id) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Remind>() {
            @Override
            public void call(Subscriber<? super Remind> subscriber) {
                queryRemindById(subscriber);
            }

            public void queryRemindById(Subscriber<? super Remind> subscriber) {
                try {
                    // An id with no matching row emits null.
                    subscriber.onNext(DBHelper.getInstance(appContext).getRemindDao().queryForId(id));
                    subscriber.onCompleted();
                } catch (Exception e) {
                    Exceptions.throwOrReport(e, subscriber);
                }
            }
        });
    }

    /**
     * 更新最后提醒日期
     */
    @Override
    public Observable<Integer> updateLastRemindDate(Context context, final String id, final Date date) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                doUpdateLastRemindDate(subscriber);
            }

            public void doUpdateLastRemindDate(Subscriber<? super Integer> subscriber) {
                try {
                    int result = 0;
                    // The read and the write happen under the Remind lock, so a merge or save in
                    // this process cannot replace the row between them. If the reminder is
                    // missing, 0 is emitted.
                    synchronized (Remind.class) {
                        Dao<Remind, String> remindDao = DBHelper.getInstance(appContext).getRemindDao();
                        Remind remind = remindDao.queryForId(id);
                        if (remind != null) {
                            // Version and operation type stay as they are, so this edit alone does
                            // not make the reminder appear in getRemindsSince.
                            remind.setLastRemindDate(date);
                            result = remindDao.update(remind);
                        }
                    }
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    Exceptions.throwOrReport(e, subscriber);
                }
            }
        });
    }

    /**
     * 添加或更新提醒
     */
    @Override
    public Observable<Integer> saveRemind(Context context, final Remind remind) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, remind.getUser().getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                return saveRemindWithVersion(version);
            }

            public Integer saveRemindWithVersion(Long version) {
                // The last remind date is cleared so the saved reminder starts with none.
                // Operation type is 1 for new and existing reminders alike.
                remind.setUpdateTime(new Date());
                remind.setOperationType(1);
                remind.setLastRemindDate(null);
                remind.setVersion(version + 1);
                try {
                    DBHelper instance = DBHelper.getInstance(appContext);
                    Dao<Remind, String> remindDao = instance.getRemindDao();
                    synchronized (Remind.class) {
                        // Whether the id exists decides between update and create; the emitted
                        // value is the affected row count.
                        if (remindDao.queryForId(remind.getRemindId()) != null) {
                            remind.setLastRemindDate(null);
                            return remindDao.update(remind);
                        }
                        return remindDao.create(remind);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * 更新提醒的开关状态
     * @param open 是否开启提醒
     * @return 已处理受影响的行数
     */
    @Override
    public Observable<Integer> setRemindState(Context context, final User user, final String id, final boolean open) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, user.getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                return applyRemindState(version);
            }

            public Integer applyRemindState(Long version) {
                try {
                    Dao<Remind, String> remindDao = DBHelper.getInstance(appContext).getRemindDao();
                    synchronized (Remind.class) {
                        Remind remind = remindDao.queryForId(id);
                        // A missing reminder emits 0. Otherwise the state becomes 1 for open and 0
                        // for closed.
                        if (remind != null) {
                            remind.setUpdateTime(new Date());
                            remind.setOperationType(1);
                            remind.setVersion(version + 1);
                            remind.setState(open ? 1 : 0);
                            return remindDao.update(remind);
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return 0;
            }
        });
    }

    /**
     * 删除指定的提醒
     * @return 已删除的行数
     */
    @Override
    public Observable<Integer> deleteRemind(Context context, final User user, final Remind remind) {
        final Context appContext = context.getApplicationContext();
        return versionProvider.getLastVersion(appContext, user.getUserId()).map(new Func1<Long, Integer>() {
            @Override
            public Integer call(Long version) {
                return applyRemindDelete(version);
            }

            public Integer applyRemindDelete(Long version) {
                synchronized (Remind.class) {
                    DBHelper instance = DBHelper.getInstance(appContext);
                    try {
                        Dao<Remind, String> dao = instance.getRemindDao();
                        // Deletion is soft: the row stays with operation type 2 and a new version,
                        // so it syncs and mergeReminds keeps it.
                        remind.setOperationType(2);
                        remind.setVersion(version + 1);
                        remind.setUpdateTime(new Date());
                        return dao.update(remind);
                    } catch (SQLException e) {
                        logger.error("delete remind failed->" + remind, e);
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    /**
     * 删除用户的所有提醒
     * @return 已删除的行数，失败时返回-1
     */
    @Override
    public int deleteUserReminds(Context context, User user) {
        try {
            // Hard delete of every reminder of the user, returning the row count. On failure it
            // prints the stack trace and returns -1.
            DeleteBuilder<Remind, String> builder = DBHelper.getInstance(context).getRemindDao().deleteBuilder();
            builder.where().eq("cuserid", user.getUserId());
            return builder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return -1;
    }

}
