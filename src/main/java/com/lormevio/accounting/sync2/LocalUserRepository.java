/*
 * An ORMLite-backed local store for User rows and their UserExtra rows, exposed mostly as RxJava
 * Observables. Each Observable built with create runs its query only when subscribed, then emits
 * one value and completes, or passes the SQLException to onError. A user with neither a username
 * nor a mobile number counts as the default user, and hasLoginUser looks for a row with either
 * one. Writes stamp a version and an operation type on the user, with saveUser taking the next
 * version from SyncVersionService. mergeUserList keeps the app's current user in step with merged
 * rows, and replaceUserId moves a user to a new primary key.
 */
package com.lormevio.accounting.sync2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import com.lormevio.accounting.service.SyncVersionService;
import com.lormevio.accounting.service.UserRepository;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public class LocalUserRepository implements UserRepository {

    private Logger logger = new Logger();

    /**
     * Supplies the latest stored version for a user id, which saveUser increments.
     */
    private SyncVersionService versionSource;

    public LocalUserRepository(SyncVersionService versionSource) {
        this.versionSource = versionSource;
    }

    @Override
    public Observable<User> getDefaultUser(Context context) {
        // The application context is captured so the deferred query does not hold on to the
        // caller's Context.
        Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<User, String> qb = dbHelper.getUserDao().queryBuilder();
                    // The default user is the first row with both cusername and cmobileno null.
                    qb.where().isNull("cusername").and().isNull("cmobileno");
                    // queryForFirst yields null when no row matches, and that null is emitted as
                    // the value.
                    subscriber.onNext(qb.queryForFirst());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("getDefaultUser failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<User> generateNewUser(Context context) {
        Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                // The same Date is used for add and update time, and the version starts at the
                // current time in milliseconds.
                Date date = new Date();
                final User user = new User();
                user.setUserId(UUID.randomUUID().toString());
                user.setSource(Integer.valueOf(AppUtils.getChannel(appContext)));
                user.setAddDate(date);
                user.setVersion(System.currentTimeMillis());
                // New users get operation type 0, while saveUser writes 1.
                user.setOperationType(0);
                user.setUpdateTime(date);
                user.setIMEI(AppUtils.getImei(appContext));
                UserExtra userExtra = new UserExtra(user);
                user.setUserExtra(userExtra);
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    // The user row, the default data for that user and the extra row are written
                    // one after another without a surrounding transaction; any exception goes to
                    // onError.
                    dbHelper.getUserDao().create(user);
                    GenerateDefaultUserData.addDefaultData(appContext, user);
                    dbHelper.getUserExtraDao().create(userExtra);
                    //记录生成新用户的时间
                    AppUtils.putPreference(appContext, "SP_NO_LOGIN_USER_CREATE_DATE",
                            String.valueOf(System.currentTimeMillis()));
                    subscriber.onNext(user);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    logger.d("generateNewUser failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<User> getUserById(Context context, String uid) {
        // An empty or null uid emits null at once, without touching the database.
        if (TextUtils.isEmpty(uid)) {
            return Observable.just((User) null);
        }
        Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    subscriber.onNext(queryUserWithExtra(dbHelper, uid));
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("getUserById failed, uid->" + uid, e);
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Returns null when no row has this id. The extra row is loaded by the same id only when the
     * user has none attached.
     */
    private User queryUserWithExtra(DBHelper dbHelper, String uid) throws SQLException {
        User user = dbHelper.getUserDao().queryForId(uid);
        if (user != null && user.getRawUserExtra() == null) {
            user.setUserExtra(dbHelper.getUserExtraDao().queryForId(uid));
        }
        return user;
    }

    @Override
    public Observable<User> getUserByPhone(Context context, final String phoneNum) {
        Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<User, String> qb = dbHelper.getUserDao().queryBuilder();
                    // A null phone number matches the first user without a mobile number, instead
                    // of comparing against null.
                    if (phoneNum == null) {
                        qb.where().isNull("cmobileno");
                    } else {
                        qb.where().eq("cmobileno", phoneNum);
                    }
                    subscriber.onNext(qb.queryForFirst());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("getUserByPhone failed, phoneNum->" + phoneNum, e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Void> saveUser(Context context, @NonNull final User user) {
        Context appContext = context.getApplicationContext();
        // The version is the last synced version plus one, e.g. a last version of 41 saves the
        // user with 42.
        return versionSource.getLastVersion(appContext, user.getUserId()).map(new Func1<Long, Void>() {
            @Override
            public Void call(Long aLong) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    user.setUpdateTime(new Date());
                    user.setVersion(aLong + 1);
                    user.setOperationType(1);
                    dbHelper.getUserDao().update(user);
                    if (user.getUserExtra() != null) {
                        dbHelper.getUserExtraDao().update(user.getUserExtra());
                    }
                    // Emits a single null to signal that the save finished.
                    return null;
                } catch (SQLException e) {
                    logger.d("save user msg failed ->" + String.valueOf(user), e);
                    // Wrapped because map cannot throw checked exceptions; RxJava delivers it to
                    // onError.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public Observable<List<User>> getSyncUsers(Context context, final User user, final long numberOfBaseVersion) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<User>>() {
            @Override
            public void call(Subscriber<? super List<User>> subscriber) {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                try {
                    QueryBuilder<User, String> qb = dbHelper.getUserDao().queryBuilder();
                    // Strictly greater than the base version, so rows at exactly that version are
                    // not returned.
                    qb.where().eq("cuserid", user.getUserId()).and().gt("iversion", numberOfBaseVersion);
                    subscriber.onNext(qb.query());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("getSyncUser failed", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public boolean mergeUserList(Context context, List<User> syncUserList) {
        // Nothing to merge counts as success.
        if (context == null || syncUserList == null || syncUserList.size() == 0) {
            return true;
        }
        DBHelper dbHelper = DBHelper.getInstance(context);
        try {
            Dao<User, String> userDao = dbHelper.getUserDao();
            User currentUser = JZApp.getCurrentUser();
            for (User user : syncUserList) {
                // Each incoming user gets a new UserExtra carrying only its id before its row is
                // updated.
                user.setUserExtra(new UserExtra(user.getUserId()));
                userDao.update(user);
                // If the merged row belongs to the current user, it is reloaded with its extra and
                // replaces JZApp's current user.
                if (currentUser.getUserId().equals(user.getUserId())) {
                    JZApp.setCurrentUser(queryUserWithExtra(dbHelper, user.getUserId()));
                }
            }
            return true;
        } catch (SQLException e) {
            logger.d("mergeUserList failed!", e);
            return false;
        }
    }

    @Override
    public Observable<Boolean> hasLoginUser(Context context) {
        Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    // Any row with a mobile number or a username counts as a logged-in user.
                    User loginUser = DBHelper.getInstance(appContext).getUserDao()
                            .queryBuilder().where().isNotNull("cmobileno")
                            .or().isNotNull("cusername").queryForFirst();
                    subscriber.onNext(loginUser != null);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    logger.d("check hasLoginUser failed!", e);
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<List<User>> getAllUsers(Context context) {
        Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<List<User>>() {
            @Override
            public void call(Subscriber<? super List<User>> subscriber) {
                try {
                    subscriber.onNext(DBHelper.getInstance(appContext).getUserDao().queryForAll());
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<User> replaceUserId(Context context, final User fromUser, final String toUserId) {
        final Context appContext = context.getApplicationContext();
        return Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                try {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    Dao<User, String> userDao = dbHelper.getUserDao();
                    User user = queryUserWithExtra(dbHelper, fromUser.getUserId());
                    // The user and its extra keep their loaded data but take the new id.
                    user.setUserId(toUserId);
                    Date date = new Date();
                    user.setOperationType(0);
                    user.setUpdateTime(date);
                    // The version is the current time in milliseconds plus one.
                    user.setVersion(date.getTime() + 1);
                    UserExtra userExtra = user.getUserExtra();
                    if (userExtra != null) {
                        userExtra.setUserId(toUserId);
                    } else {
                        userExtra = new UserExtra(toUserId);
                    }
                    user.setUserExtra(userExtra);

                    // The primary key changes, so the old row is deleted and a new one created,
                    // inside one transaction so that neither step is kept without the other.
                    TransactionManager.callInTransaction(userDao.getConnectionSource(), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            userDao.deleteById(fromUser.getUserId());
                            userDao.create(user);
                            return null;
                        }
                    });

                    // Extra rows pointing at the old id are moved to the new id after the
                    // transaction, as a separate update.
                    UpdateBuilder<UserExtra, String> ub = dbHelper.getUserExtraDao().updateBuilder();
                    ub.updateColumnValue("cuserid", toUserId);
                    ub.where().eq("cuserid", fromUser.getUserId());
                    ub.update();
                    subscriber.onNext(user);
                    subscriber.onCompleted();
                } catch (SQLException e) {
                    subscriber.onError(e);
                }
            }
        });
    }
}
