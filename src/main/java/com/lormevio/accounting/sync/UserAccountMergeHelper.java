/*
 * Handles merging data recorded before login into a registered user's account. checkUnLoginMerge
 * asks the version service whether the default user has rows in the merge tables beyond a version
 * threshold. If so, and if the same registered user is still current and the app is in the
 * foreground, it opens MergeNoLoginUserDataActivity unless StartActivity is showing.
 * mergeNoLoginUserData uploads the local data and posts the outcome on the event bus. After
 * success or failure it records a new offline sync version through setOfflineSyncVersion.
 */
package com.lormevio.accounting.sync;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import com.lormevio.accounting.event.MergeResultEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.MergeNoLoginUserDataActivity;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ForegroundTracker;
import com.lormevio.accounting.util.Logger;

public class UserAccountMergeHelper {

    private final Context appContext;
    private Logger logger = new Logger("UserAccountMergeHelper");

    /**
     * Keeps only the application context, which is why the activity started later needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    UserAccountMergeHelper(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * The same table list feeds both hasDataToSync and getMaxModifyDate, so adding a table here
     * changes both the check and the stored version.
     */
    static Class[] getMergeTables() {
        final Class[] mergeTables = {BooksType.class,
                Budget.class, CreditExtra.class, FundAccount.class,
                LoanOwed.class, Member.class, UserBill.class, UserCharge.class,
                Remind.class, AutoConfig.class};
        return mergeTables;
    }

    void checkUnLoginMerge(final User user) {
        User curUser = JZApp.getCurrentUser();
        // Nothing is checked unless user is the current user, is registered and the app is in the
        // foreground. handleMerged repeats this test, because any of these can change before the
        // result arrives.
        if (!curUser.getUserId().equals(user.getUserId()) || !user.isUserRegistered() || !ForegroundTracker.isInForeground())
            return;
        final long lastVer = user.getUserExtra().getOffLineSyncVer();
        String fromUserCreatDate = AppUtils.getPreference(appContext,
                "SP_NO_LOGIN_USER_CREATE_DATE");
        final long latestVersion;
        // The threshold is the larger of the stored offline sync version and the saved creation
        // time of the pre-login user, when that preference is set. For example, version 1000 and
        // preference "1500" give 1500.
        if (!TextUtils.isEmpty(fromUserCreatDate)) {
            long localMainCreateDate = Long
                    .valueOf(fromUserCreatDate);
            latestVersion = Math.max(localMainCreateDate, lastVer);
        } else
            latestVersion = lastVer;
        // The check runs on the default user from getDefaultUser, not on user, against the
        // threshold.
        DataManager.getInstance().getUserService().getDefaultUser(appContext).flatMap(new Func1<User, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(User user) {
                return DataManager.getInstance().getVersionService().hasDataToSync(appContext, user, latestVersion,
                        getMergeTables());
            }
        }).filter(new Func1<Boolean, Boolean>() {
            // Drops false results, so handleMerged runs only when there is data to merge.
            @Override
            public Boolean call(Boolean aBoolean) {
                return aBoolean;
            }
        }).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.error("checkMergeUnLoginUserMsg failed!", e);
            }

            @Override
            public void onNext(Boolean aBoolean) {
                handleMerged(aBoolean);
            }

            public void handleMerged(Boolean aBoolean) {
                User curUser = JZApp.getCurrentUser();
                if (curUser.getUserId().equals(user.getUserId())
                        && user.isUserRegistered()
                        && ForegroundTracker.isInForeground()) {
                    if (!BaseActivity.getCurrentActivity().getClass()
                            .getName().equals(StartActivity.class.getName())) {
                        Intent did = new Intent(appContext,
                                MergeNoLoginUserDataActivity.class);
                        did.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(did);
                    }
                }
            }
        });
    }

    /**
     * Returns true only when the upload was started, meaning user is registered and still current.
     * The upload's outcome arrives later as a MergeResultEvent.
     */
    boolean mergeNoLoginUserData(final User user) {
        boolean isMergeTrigger = false;
        if (!user.isUserRegistered()) {
            logger.error("mergeNoLoginUserData to a no login user!");
        } else if (!user.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
            logger.error("mergeNoLoginUserData user has changed!");
        } else {
            isMergeTrigger = true;
            DataManager.getInstance().getVersionService()
                    .uploadLocalData(appContext, user).subscribe(new Subscriber<Integer>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // On failure the version is still moved forward, and a false MergeResultEvent
                    // is posted.
                    updateToCurrentVersion(appContext, user);
                    JZApp.getEBus().post(new MergeResultEvent(false));
                    logger.error("mergeNoLoginUserData failed!", e);
                }

                @Override
                public void onNext(Integer integer) {
                    handleCount(integer);
                }

                // Each count result records the version and posts a success event. A
                // UserChangedEvent for the current user follows only when the count is above zero.
                public void handleCount(Integer integer) {
                    updateToCurrentVersion(appContext, user);
                    JZApp.getEBus().post(new MergeResultEvent(true));
                    if (integer > 0) {
                        JZApp.getEBus().post(new UserChangedEvent(JZApp.getCurrentUser()));
                    }
                }
            });
        }
        return isMergeTrigger;
    }

    /**
     * Nothing waits on this update. A saved row count of zero or less is only logged as a failure.
     */
    private void updateToCurrentVersion(Context context, final User user) {
        setOfflineSyncVersion(context, user)
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.error("setToCurrentVersion failed!", e);
                    }

                    @Override
                    public void onNext(Integer aBoolean) {
                        checkResult(aBoolean);
                    }

                    public void checkResult(Integer aBoolean) {
                        if (aBoolean <= 0)
                            logger.error("setToCurrentVersion failed!");
                    }
                });
    }

    /**
     * The new version is the later of now and the newest modify date across the merge tables. For
     * example, max date 5000 with now 4000 gives 5000. The user's UserExtra is changed in place
     * and then saved. The current user's cached UserExtra gets the same value when it belongs to
     * the same user, so the two copies agree.
     */
    public static Observable<Integer> setOfflineSyncVersion(final Context context, final User user) {
        final Context applicationContext = context.getApplicationContext();
        return DataManager.getInstance().getVersionService().getMaxModifyDate(applicationContext, user, getMergeTables()).map(new Func1<Long, UserExtra>() {
            @Override
            public UserExtra call(Long aLong) {
                return computeVersion(aLong);
            }

            public UserExtra computeVersion(Long aLong) {
                // A modify date in the future is logged in debug builds and still used as the
                // version.
                if (AppConfig.DEBUG && aLong > System.currentTimeMillis())
                    Log.w("---", "调整了系统时间，直接设置当期合并版本到调整后的时间！");
                long timeStamp = Math.max(System.currentTimeMillis(),
                        aLong);
                UserExtra pre = user.getUserExtra();
                pre.setOffLineSyncVer(timeStamp);
                User curUser = JZApp.getCurrentUser();
                if (user.getUserId().equals(curUser.getUserId())) {
                    curUser.getUserExtra().setOffLineSyncVer(
                            timeStamp);
                }
                return pre;
            }
        }).flatMap(new Func1<UserExtra, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(UserExtra userExtra) {
                return saveExtra(userExtra);
            }

            public Observable<Integer> saveExtra(UserExtra userExtra) {
                return DataManager.getInstance().getUserExtraService().saveExtra(applicationContext, userExtra);
            }
        });
    }

}
