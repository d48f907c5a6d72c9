/*
 * Runs the app's background account and sync work, one Intent at a time, on the IntentService
 * worker thread. Small static starters put an action and an optional user id into an Intent.
 * onHandleIntent makes sure a current user exists, resolves the target user and dispatches on the
 * action. A full sync gathers the user's records changed since the last sync version into one JSON
 * file, zips it, posts it to the sync endpoint, unzips the server reply and merges each entity
 * list back into the local database. Re-pull drops local data and merges a server reply to a
 * user-only upload; clean-all asks the server to reset and rebuilds local data under a new random
 * user id. Results go out as events on the app event bus.
 */
package com.lormevio.accounting.sync;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.Observable;
import rx.Subscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.SyncJsonObject;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.GenerateDefaultUserData;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.AccountErrorEvent;
import com.lormevio.accounting.event.CleanAllDataEvent;
import com.lormevio.accounting.event.RepullAllDataEvent;
import com.lormevio.accounting.event.SyncStartEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.event.CurrentUserChangedEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.SyncVersionService;
import com.lormevio.accounting.service.UserRepository;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.tinker.service.CheckTinkerPatchService;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ServerConfig;
import com.lormevio.accounting.util.ZipUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.youyu.yystat.StatisticsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Intent-driven service that owns login state changes and the upload/download/merge cycle; every
 * public entry point is a static helper that builds an Intent for onHandleIntent, so callers never
 * touch instances.
 */
public class SyncService extends IntentService {

    /**
     * Action strings that onHandleIntent compares with equals to pick a branch; an Intent whose
     * action matches none of them still loads the user but does no work beyond the remind check.
     */
    private static final String ACTION_DO_LOGOUT = "DO_LOGOUT";
    private static final String ACTION_CHECK_USER = "CHECK_USER";
    private static final String ACTION_CHECK_FOR_SYNC = "CHECK_FOR_SYNC";
    private static final String ACTION_FORCE_SYNC = "FORCE_SYNC";
    private static final String ACTION_REPULL_ALL_DATA = "REPULL_ALL_DATA";
    private static final String ACTION_CLEAN_ALL_DATA = "CLEAN_ALL_DATA";
    private static final String ACTION_MERGE_NO_LOGIN_USER_DATA = "MERGE_NO_LOGIN_USER_DATA";
    /**
     * Extra key for the user id; when it is missing or empty, loadUser falls back to the app's
     * current user.
     */
    private static final String EXTRA_USER_ID = "PARAM_USER_ID";

    /**
     * Suffix used both to name generated sync files and to pick the JSON entry out of the server's
     * zip; the zip name is derived by replacing it with ".zip".
     */
    private static final String JSON_SUFFIX = ".json";

    private Logger logger;
    /**
     * Static so getSyncUserId can read it without an instance; performSync writes the user id here
     * and onHandleIntent resets it to null after its subscribe call returns.
     */
    private static String syncUserId = null;

    /**
     * IntentService needs a worker thread name; the logger is created per instance and shared by
     * all the anonymous subscribers below.
     */
    public SyncService() {
        super("SyncService");
        logger = new Logger();
    }

    /**
     * Queues a plain check: onHandleIntent still ensures a current user, starts the patch check
     * and, once the user loads, the remind check, but no sync branch matches this action.
     */
    public static void startCheckUser(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_CHECK_USER);
        context.startService(intent);
    }

    /**
     * Queues a logout without a user id, so logoutUser receives whatever JZApp reports as the
     * current user when the intent is handled.
     */
    public static void startLogout(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_DO_LOGOUT);
        context.startService(intent);
    }

    /**
     * Queues a full re-pull for the given user; an empty id resolves to the current user in
     * loadUser.
     */
    public static void startRepullAllData(Context context, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_REPULL_ALL_DATA);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startService(intent);
    }

    /**
     * Queues a clean-all for the given user, which ends with that user's local data replaced under
     * a freshly generated id.
     */
    public static void startCleanAllData(Context context, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_CLEAN_ALL_DATA);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startService(intent);
    }

    /**
     * fromUser picks the forced branch, which uploads images and syncs on any network; false picks
     * the checked branch, which obeys the all-network preference and Wi-Fi state in isSyncAllNet.
     */
    public static void startSync(Context context, boolean fromUser, String userId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(fromUser ? ACTION_FORCE_SYNC : ACTION_CHECK_FOR_SYNC);
        intent.putExtra(EXTRA_USER_ID, userId);
        context.startService(intent);
    }

    /**
     * The id passed is the old not-logged-in user's id, so loadUser resolves that user and the
     * merge helper works from it; a successful merge is followed by a sync of the same user.
     */
    public static void startMergeNoLoginUserData(Context context, String oldUserId) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_MERGE_NO_LOGIN_USER_DATA);
        intent.putExtra(EXTRA_USER_ID, oldUserId);
        context.startService(intent);
    }

    /**
     * Ensures a current user first so that loadUser's fallback to JZApp.getCurrentUser has
     * something to return, then starts the patch check and dispatches on the action once the
     * target user is emitted. The remind check runs in onCompleted, so it is skipped when loading
     * the user fails.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        ensureCurrentUser();
        // Started on every handled intent, whatever the action.
        startService(new Intent(getApplicationContext(), CheckTinkerPatchService.class));
        // Every branch below runs inside onNext on the user that loadUser emits.
        loadUser(intent.getStringExtra(EXTRA_USER_ID)).subscribe(new Subscriber<User>() {
            @Override
            public void onCompleted() {
                AccountRemindService.startCheckRemind(getApplicationContext());
            }

            @Override
            public void onError(Throwable e) {
                logger.error("syncService onHandleIntent error!", e);
            }

            @Override
            public void onNext(User user) {
                // Check-for-sync always refreshes auto configs, budgets and scheduled transfers
                // locally; image upload and the network sync happen only when isSyncAllNet allows
                // them.
                if (ACTION_CHECK_FOR_SYNC.equals(intent.getAction())) {
                    boolean isSyncAllNet = isSyncAllNet();
                    if (isSyncAllNet) {
                        ImageSyncService.startUploadImage(getApplicationContext());
                    }
                    new AutoConfigSync().sync(getApplicationContext(), user);
                    BudgetChecker.renewBudgets(getApplicationContext(), user);
                    AutoTransferHelper.addTransferRecords(getApplicationContext(), user);
                    if (isSyncAllNet) {
                        performSync(user);
                    }
                } else if (ACTION_FORCE_SYNC.equals(intent.getAction())) {
                    ImageSyncService.startUploadImage(getApplicationContext());
                    new AutoConfigSync().sync(getApplicationContext(), user);
                    BudgetChecker.renewBudgets(getApplicationContext(), user);
                    AutoTransferHelper.addTransferRecords(getApplicationContext(), user);
                    performSync(user);
                } else if (ACTION_DO_LOGOUT.equals(intent.getAction())) {
                    logoutUser(user);
                } else if (ACTION_REPULL_ALL_DATA.equals(intent.getAction())) {
                    rePullAllData(user);
                } else if (ACTION_CLEAN_ALL_DATA.equals(intent.getAction())) {
                    cleanAllData(user);
                } else if (ACTION_MERGE_NO_LOGIN_USER_DATA.equals(intent.getAction())) {
                    // performSync runs only when mergeNoLoginUserData reports true; on false
                    // nothing is synced for this intent.
                    UserAccountMergeHelper helper = new UserAccountMergeHelper(getApplicationContext());
                    if (helper.mergeNoLoginUserData(user)) {
                        performSync(user);
                    }
                }
            }
        });
        // Clears the flag set by performSync, so getSyncUserId reports null between handled
        // intents.
        syncUserId = null;
    }

    /**
     * Empty or null id means "use the current user" and returns that user at once; otherwise the
     * repository lookup decides what is emitted.
     */
    private Observable<User> loadUser(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return Observable.just(JZApp.getCurrentUser());
        } else {
            UserRepository userRepository = DataManager.getInstance().getUserService();
            return userRepository.getUserById(getApplicationContext(), userId);
        }
    }

    /**
     * Reads a string preference and writes "true" on first use, so a fresh install syncs on any
     * network. Example: stored "false" with no Wi-Fi gives false || false, which is false, while
     * stored "false" on Wi-Fi gives true.
     */
    private boolean isSyncAllNet() {
        String flag = AppUtils.getPreference(this, "SP_KEY_SYNC_ALL_NET");
        if (TextUtils.isEmpty(flag)) {
            flag = "true";
            AppUtils.putPreference(this, "SP_KEY_SYNC_ALL_NET", flag);
        }
        // Boolean.valueOf treats anything other than a case-insensitive "true" as false, so a
        // corrupted value behaves like "false".
        return Boolean.valueOf(flag) || AppUtils.isWifiConnected(this);
    }

    /**
     * For a registered user, switches the app to the device's default user, creating one if none
     * exists, and registers a sync account for it. Then it clears the stored login preferences,
     * announces the change and runs performSync on the user being logged out.
     */
    private void logoutUser(final User user) {
        if (user.isUserRegistered()) {
            final UserRepository userRepository = DataManager.getInstance().getUserService();
            // getDefaultUser may emit null; the flatMap turns that into generateNewUser so onNext
            // normally receives a real user.
            userRepository.getDefaultUser(this).flatMap(new Func1<User, Observable<User>>() {
                @Override
                public Observable<User> call(User user) {
                    if (user == null) {
                        return userRepository.generateNewUser(getApplicationContext());
                    }
                    return Observable.just(user);
                }
            }).subscribe(new Subscriber<User>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    logger.error("退出登录失败！", e);
                }

                @Override
                public void onNext(User user) {
                    // A null here means generateNewUser itself produced nothing; the exception
                    // thrown in onNext is routed by RxJava to onError, which only logs it.
                    if (user == null) {
                        throw new RuntimeException("无法创建新用户！");
                    }
                    addSyncAccount(getApplicationContext(), user);
                    JZApp.setCurrentUser(user);
                }
            });
        }
        // Cleared for registered and unregistered users alike, so the next loadOrCreateUser finds
        // no stored user id.
        AppUtils.putPreference(getApplicationContext(), "userId", null);
        AppUtils.putPreference(getApplicationContext(), "appId", null);
        AppUtils.putPreference(getApplicationContext(), "accessToken", null);
        // Both events carry JZApp's current user, which is the default user set above when the
        // default-user chain completed synchronously.
        JZApp.getEBus().post(new UserChangedEvent(JZApp.getCurrentUser()));
        JZApp.getEBus().post(new CurrentUserChangedEvent(JZApp.getCurrentUser()));
        // Runs on the user being logged out; for an unregistered user performSync posts an
        // AccountErrorEvent and returns without contacting the server.
        performSync(user);
        AccountRemindService.startCheckRemind(getApplicationContext());
        SignatureService.startSignature(this);
    }

    /**
     * Creates or loads a user only when JZApp has none, without forcing JZApp to generate one
     * itself; failure is raised as a RuntimeException from onError.
     */
    private void ensureCurrentUser() {
        User currentUser = JZApp.getCurrentUserNoGenerate();
        if (currentUser == null) {
            // Sets the user before posting the event, so listeners reading JZApp.getCurrentUser
            // see the new one.
            loadOrCreateUser(this).subscribe(new Subscriber<User>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    throw new RuntimeException("无法创建用户！", e);
                }

                @Override
                public void onNext(User user) {
                    if (user == null) {
                        throw new RuntimeException("无法创建用户！");
                    }
                    JZApp.setCurrentUser(user);
                    JZApp.getEBus().post(new CurrentUserChangedEvent(user));
                }
            });
        }
    }

    /**
     * Tries three sources in order: the user id stored under "userId", then the repository's
     * default user, then a newly generated user that also gets a sync account. Each flatMap passes
     * a non-null user straight through, so a later step runs only when the earlier one gave null.
     */
    public static Observable<User> loadOrCreateUser(Context context) {
        String userId = AppUtils.getPreference(context, "userId");
        final UserRepository userRepository = DataManager.getInstance().getUserService();
        final Context appContext = context.getApplicationContext();
        // first() keeps the first user emitted and completes; if the chain emits nothing, first()
        // fails with NoSuchElementException instead of completing empty.
        return userRepository.getUserById(appContext, userId)
                .flatMap(new Func1<User, Observable<User>>() {
                    @Override
                    public Observable<User> call(User user) {
                        if (user != null) {
                            return Observable.just(user);
                        }
                        return userRepository.getDefaultUser(appContext);
                    }
                }).flatMap(new Func1<User, Observable<User>>() {
                    @Override
                    public Observable<User> call(User user) {
                        if (user != null) {
                            return Observable.just(user);
                        }
                        // Only newly generated users get a sync account here; users found by id or
                        // as the default are assumed to have one already.
                        return userRepository.generateNewUser(appContext).map(new Func1<User, User>() {
                            @Override
                            public User call(User user) {
                                addSyncAccount(appContext, user);
                                return user;
                            }
                        });
                    }
                }).first();
    }

    /**
     * Registers an Android account for the user with the app's content provider authority and
     * turns on automatic sync every ServerConfig.ONE_HOUR_SECONDS seconds.
     */
    public static void addSyncAccount(Context context, User user) {
        final String authority = context.getResources().getString(R.string.provider_authority);
        Account account = com.lormevio.accounting.sync.AuthenticatorService.getAccount(context, user);
        AccountManager accountManager = (AccountManager) context.getSystemService(ACCOUNT_SERVICE);
        // addAccountExplicitly returns false when the account already exists or cannot be added,
        // so the periodic sync and syncable settings are applied only on first registration.
        if (accountManager.addAccountExplicitly(account, null, null)) {
            ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, ServerConfig.ONE_HOUR_SECONDS);
            ContentResolver.setIsSyncable(account, authority, 1);
            ContentResolver.setSyncAutomatically(account, authority, true);
        }
    }

    /**
     * Full sync for a registered user: marks the user as syncing, clears stale sync records after
     * an app upgrade, then chains last sync version lookup, syncUserData, a user bill upgrade
     * check and finally local data fix-ups plus change events.
     */
    private void performSync(final User user) {
        // Unregistered users get an AccountErrorEvent with code 0 and no network traffic.
        if (!user.isUserRegistered()) {
            JZApp.getEBus().post(new AccountErrorEvent(user, 0, "未登录用户无法使用同步！"));
            return;
        }
        // Set before any work so getSyncUserId reports this user for the rest of the intent.
        syncUserId = user.getUserId();
        JZApp.getEBus().post(new SyncStartEvent(user));
        // When the stored version name differs from the running build, every sync record row is
        // deleted so the next sync starts from scratch. The version is written in finally, so a
        // failed delete is not retried on the next sync.
        if (!BaseBuildInfo.VERSION_NAME.equals(AppUtils.getPreference(getApplicationContext(), "SP_LAST_VERSION"))) {
            try {
                DBHelper.getInstance(getApplicationContext()).getSyncDao().deleteBuilder().delete();
            } catch (SQLException exp) {
                logger.error("after upgrade, clear Sync record failed!", exp);
            } finally {
                AppUtils.putPreference(getApplicationContext(), "SP_LAST_VERSION", BaseBuildInfo.VERSION_NAME);
            }
        }

        // The last successful sync version is passed into syncUserData as the lower bound for
        // records to upload.
        DataManager.getInstance().getVersionService().getLastSyncSucTime(getApplicationContext(), user.getUserId())
                .flatMap(new Func1<Long, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Long syncVersion) {
                        logger.info("SyncService start sync " +
                                        "\nsyncVersion->%d" +
                                        "\nuser->%s" +
                                        "\nversionCode->%d" +
                                        "\nversionName->%s" +
                                        "\nbuildType->%s" +
                                        "\nflavor->%s" +
                                        "\ndomain->%s",
                                syncVersion, user.toString(), BaseBuildInfo.VERSION_CODE, BaseBuildInfo.VERSION_NAME,
                                BaseBuildInfo.BUILD_TYPE, BaseBuildInfo.FLAVOR, ServerConfig.getBaseUrl());
                        return syncUserData(user, syncVersion);
                    }
                }).map(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean aBoolean) {
                // Runs after a merge and before onNext, so the upgrade check sees the merged data;
                // an SQLException is rethrown unchecked so it ends in onError.
                try {
                    GenerateDefaultUserData.checkUpgradeV8UserBill(DBHelper.getInstance(getApplicationContext()), user);
                    return aBoolean;
                } catch (SQLException exp) {
                    throw new RuntimeException(exp);
                }
            }
        }).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                // The not-logged-in merge check runs whether the sync completes or fails.
                UserAccountMergeHelper helper = new UserAccountMergeHelper(getApplicationContext());
                helper.checkUnLoginMerge(user);
            }

            @Override
            public void onError(Throwable e) {
                UserAccountMergeHelper helper = new UserAccountMergeHelper(getApplicationContext());
                helper.checkUnLoginMerge(user);
                logger.error("sync failed with unCatch exception", e);
                StatisticsUtils.onEvent(getApplicationContext(), "sync_failed", e.getMessage());
                // Server-reported failures keep their server code in the event; other failures use
                // code 0 with the exception message.
                if (e instanceof SyncServerException) {
                    JZApp.getEBus().post(new AccountErrorEvent(user, ((SyncServerException) e).code, e.getMessage()));
                } else {
                    JZApp.getEBus().post(new AccountErrorEvent(user, 0, e.getMessage()));
                }
            }

            @Override
            public void onNext(Boolean status) {
                // Post-merge fix-ups run for both true and false results, since a partial merge
                // can still have written rows.
                setupUserData(user);
                // false from mergeSyncFile means some merge step failed; it is reported as an
                // AccountErrorEvent with code 0 and an empty message.
                if (status) {
                    JZApp.getEBus().post(new UserChangedEvent(user));
                } else {
                    JZApp.getEBus().post(new AccountErrorEvent(user, 0, ""));
                }
                // CurrentUserChangedEvent is posted only when the synced user is still the app's
                // current user, since the user could have changed during the sync.
                if (user.getUserId().equals(JZApp.getCurrentUser().getUserId())) {
                    JZApp.getEBus().post(new CurrentUserChangedEvent(JZApp.getCurrentUser()));
                }
            }
        });
    }

    /**
     * Re-applies auto configs and runs the database fix-up and upgrade routines on the merged
     * data; they run in this fixed order, and a maintainer adding a new step should keep dependent
     * fixes after the data they read.
     */
    private void setupUserData(User user) {

        new AutoConfigSync().sync(getApplicationContext(), user);
        GenerateDefaultUserData.setupUserChargeClientDate(DBHelper.getInstance(getApplicationContext()));
        GenerateDefaultUserData.updateV8LoanOwedCharge(DBHelper.getInstance(getApplicationContext()));
        GenerateDefaultUserData.updateV8LoanOwedAccountColor(DBHelper.getInstance(getApplicationContext()));
        GenerateDefaultUserData.updateV8LoanOwedChargeItem(DBHelper.getInstance(getApplicationContext()));
        GenerateDefaultUserData.fixOldTransferCharge(getApplicationContext(), user);
        GenerateDefaultUserData.checkAndAmendTransferCharge();
        GenerateDefaultUserData.setupUserChargeDetailTime(DBHelper.getInstance(getApplicationContext()));
        GenerateDefaultUserData.fixOldBkAaDelete(getApplicationContext());
        GenerateDefaultUserData.fixLownChargeDelete(getApplicationContext());
        GenerateDefaultUserData.upgradeV12FundAccountData(getApplicationContext());
    }

    /**
     * Upload cycle in five steps: build the JSON file, record the attempt, zip it, post it and
     * save the reply, unzip the reply, then merge it. One timestamp is taken up front and reused
     * as the sync record value, the upload header and the merge timestamp, so all three agree.
     */
    private Observable<Boolean> syncUserData(final User user, final long lastSyncVersion) {
        final long timestamp = System.currentTimeMillis();
        return generateSyncFile(user, lastSyncVersion)
                //检查同步文件并添加同步记录
                .map(new Func1<File, File>() {
                    @Override
                    public File call(File file) {
                        // A missing or non-regular file stops the chain through onError before
                        // anything is recorded or uploaded.
                        if (file == null || !file.isFile()) {
                            logger.error("generateSyncFile result is empty file");
                            throw new RuntimeException("generateSyncFile failed!");
                        }
                        // Writes a sync record at the start with flag 1; a zero return is only
                        // logged and the upload continues. The successful merge later writes its
                        // own record with the server's version and flag 0.
                        if (DataManager.getInstance().getVersionService().addSyncRecord(getApplicationContext(), user, timestamp, 1) == 0) {
                            logger.error("添加同步记录失败！");
                        }
                        return file;
                    }
                })
                // 压缩同步文件
                .map(new Func1<File, File>() {
                    @Override
                    public File call(File file) {
                        // The zip path is the JSON path with the suffix swapped: sync_<time>.json
                        // becomes sync_<time>.zip in the same cache directory.
                        File zipFile = new File(file.getAbsolutePath().replace(JSON_SUFFIX, ".zip"));
                        try {
                            ZipUtils.compress(zipFile, "同步文件", file);
                            if (!AppConfig.DEBUG) {
                                //如果是debug模式,不删除json文件
                                file.delete();
                            }
                        } catch (IOException e) {
                            logger.error("zip sync file failed!");
                            throw new RuntimeException("zip sync file failed!");
                        }
                        return zipFile;
                    }
                })
                //上传压缩包
                .map(new Func1<File, File>() {
                    @Override
                    public File call(File file) {
                        // The local upload zip is deleted once the server reply has been saved,
                        // whether or not it will parse.
                        File serverFile = uploadSyncFile(user, timestamp, lastSyncVersion, file);
                        file.delete();//删除上传文件
                        return serverFile;
                    }
                }).map(new Func1<File, File>() {
                    @Override
                    public File call(File file) {
                        // The server zip is deleted after extraction; the result is the extracted
                        // JSON file, or null when none was found, which mergeSyncFile turns into
                        // an error.
                        File serverZip = unzipServerFile(file);
                        file.delete();//删除服务器压缩包
                        return serverZip;
                    }
                }).flatMap(new Func1<File, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(File serverFile) {
                        // false for isRePullData keeps local rows and merges the server changes on
                        // top of them.
                        return mergeSyncFile(serverFile, user, timestamp, false);
                    }
                });
    }

    /**
     * Posts the zip as a multipart "file" part with identity and signature headers, streams the
     * whole response body into cache/server.zip and returns that file. IO failures become
     * RuntimeException so the Rx chain ends in onError.
     */
    private File uploadSyncFile(User user, long timestamp, long iversion, File zipFile) {
        long beginTime = System.currentTimeMillis();
        String imei = AppUtils.getImei(getApplicationContext());
        if (TextUtils.isEmpty(imei)) {
            imei = "";
        }
        // The md5Code header carries the zip's digest; a null digest is sent as an empty header
        // value.
        String md5 = ZipUtils.md5(zipFile);
        String source = AppUtils.getChannel(this);
        // The signature is the MD5 of the concatenated user id, IMEI (empty when unavailable),
        // timestamp, channel source, last sync version and a fixed suffix, in exactly that order;
        // changing the order or any header value breaks the match on the server.
        String sign = AppUtils.md5(user.getUserId() + imei + timestamp + source + iversion + "YOUR_SYNC_SIGN_SALT", false);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        MediaType mediaType = MediaType.parse("application/zip");
        RequestBody body = RequestBody.create(mediaType, zipFile);
        String fileName = zipFile.getName();
        MultipartBody multipartBody = builder.addFormDataPart("file", fileName, body)
                .build();
        Request request = new Request.Builder()
                .url(ServerConfig.SYNC_DATA_URL)
                .addHeader("cuserid", user.getUserId())
                .addHeader("imei", imei)
                .addHeader("timestamp", String.valueOf(timestamp))
                .addHeader("source", source)
                .addHeader("iversion", String.valueOf(iversion))
                .addHeader("md5Code", md5 == null ? "" : md5)
                .addHeader("sign", sign)
                .post(multipartBody)
                .build();
        InputStream inputStream = null;
        FileOutputStream ops = null;
        try {
            // Runs the call synchronously on the service's worker thread; the response is read
            // whatever its HTTP status.
            Response response = JZApp.getOkHttpClient()
                    .newCall(request)
                    .execute();
            inputStream = response.body().byteStream();
            // A fixed name in the cache directory, opened without append, so each upload
            // overwrites the previous reply.
            File serverFile = new File(getCacheDir(), "server.zip");
            ops = new FileOutputStream(serverFile, false);
            // Copies in 1 KB chunks until read returns -1; for example a 2,500 byte reply takes
            // chunks of 1024, 1024 and 452 bytes.
            byte[] buff = new byte[1024];
            int len;
            while ((len = inputStream.read(buff, 0, 1024)) != -1) {
                ops.write(buff, 0, len);
            }
            ops.flush();
            AppUtils.closeQuietly(inputStream);
            AppUtils.closeQuietly(ops);
            return serverFile;
        } catch (IOException e) {
            logger.error("sync execute call failed", e);
            throw new RuntimeException(e);
        } finally {
            // The streams are closed here as well as after the copy, so they are released when the
            // copy throws midway.
            AppUtils.closeQuietly(inputStream);
            AppUtils.closeQuietly(ops);
            long endTime = System.currentTimeMillis();
            logger.d("server execute cost time %dms", endTime - beginTime);
        }
    }

    /**
     * Extracts the server zip into cache/unZipDir, emptying files left there by a previous run
     * first. It returns the first regular file ending in .json and deletes the non-JSON entries it
     * meets before that one.
     */
    private File unzipServerFile(File serverZip) {
        File unZipDir = new File(getCacheDir(), "unZipDir");
        // Only direct children are deleted when the folder is reused, so stale JSON from a
        // previous reply cannot be picked up.
        if (!unZipDir.isDirectory()) {
            unZipDir.mkdirs();
        } else {
            // 重复使用解压文件夹，需要删除文件夹内之前解压产生的文件
            File[] unZipFiles = unZipDir.listFiles();
            for (File item : unZipFiles) {
                item.delete();
            }
        }
        File jsonFile;
        try {
            ZipUtils.unzip(serverZip, unZipDir);
            // listFiles order is not defined, so with several JSON entries in the zip any one of
            // them may be returned.
            File[] fileList = unZipDir.listFiles();
            for (File file : fileList) {
                // Entries that are directories or lack the suffix are removed as the loop passes
                // them.
                if (!file.isFile() || !file.getName().endsWith(JSON_SUFFIX)) {
                    file.delete();
                } else {
                    jsonFile = file;
                    return jsonFile;
                }
            }
            logger.error("Could't find *%s file from server zip file. No json file ?", JSON_SUFFIX);
            return null;
        } catch (Throwable e) {
            logger.error("unZip server file failed!");
            try {
                // Reads the reply's first line as text so a plain error body from the server shows
                // up in the log; failures of this read are ignored.
                BufferedReader reader = new BufferedReader(new FileReader(serverZip));
                String msg = reader.readLine();
                logger.error("server file first line msg ->%s", msg);
                AppUtils.closeQuietly(reader);
            } catch (Exception ignore) {
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects every entity type changed since lastSyncVersion for the user into one
     * SyncJsonObject, links foreign keys, and writes it as JSON to a timestamped cache file.
     */
    private Observable<File> generateSyncFile(final User user, final long lastSyncVersion) {
        DataManager manager = DataManager.getInstance();
        final Context context = getApplicationContext();
        // zipWith pairs the n-th emission of each query, so the object is built once every query
        // has emitted its list; the Func2 steps fill one field each and pass the same object
        // along.
        return manager.getUserService().getSyncUsers(context, user, lastSyncVersion)
                .zipWith(manager.getBillService().getSyncUserBills(context, user, lastSyncVersion), new Func2<List<User>, List<UserBill>, SyncJsonObject>() {
                    @Override
                    public SyncJsonObject call(List<User> users, List<UserBill> userBills) {
                        SyncJsonObject json = new SyncJsonObject();
                        json.setUsers(users);
                        json.setUserBills(userBills);
                        return json;
                    }
                })
                .zipWith(manager.getBillService().getSyncBillTypes(context, user, lastSyncVersion), new Func2<SyncJsonObject, List<BillType>, SyncJsonObject>() {
                    @Override
                    public SyncJsonObject call(SyncJsonObject syncJsonObject, List<BillType> items) {
                        syncJsonObject.setBillTypes(items);
                        return syncJsonObject;
                    }
                })
                .zipWith(manager.getFundAccountService().getSyncFundAccount(context, user, lastSyncVersion), new Func2<SyncJsonObject, List<FundAccount>, SyncJsonObject>() {
                    @Override
                    public SyncJsonObject call(SyncJsonObject syncJsonObject, List<FundAccount> items) {
                        syncJsonObject.setFundAccounts(items);
                        return syncJsonObject;
                    }
                })
                .zipWith(manager.getUserChargeService().loadChargesByTime(context, user, lastSyncVersion), new Func2<SyncJsonObject, List<UserCharge>, SyncJsonObject>() {
                    @Override
                    public SyncJsonObject call(SyncJsonObject syncJsonObject, List<UserCharge> items) {
                        syncJsonObject.setUserCharges(items);
                        return syncJsonObject;
                    }
                })
                .zipWith(manager.getAutoConfigService().getAutoConfigListSince(context, user, lastSyncVersion), new Func2<SyncJsonObject, List<AutoConfig>, SyncJsonObject>() {
                    @Override
                    public SyncJsonObject call(SyncJsonObject syncJsonObject, List<AutoConfig> items) {
                        syncJsonObject.setAutoConfigs(items);
                        return syncJsonObject;
                    }
                })
                .zipWith(manager.getBudgetService().getSyncBudgets(context, user, lastSyncVersion), new Func2<SyncJsonObject, List<Budget>, SyncJsonObject>() {
                    @Override
                    public SyncJsonObject call(SyncJsonObject syncJsonObject, List<Budget> items) {
                        syncJsonObject.setBudgets(items);
                        return syncJsonObject;
                    }
                })
                .zipWith(manager.getBooksTypeService().getSyncBooksTypes(context, user, lastSyncVersion), new Func2<SyncJsonObject, List<BooksType>, SyncJsonObject>() {
                    @Override
                    public SyncJsonObject call(SyncJsonObject syncJsonObject, List<BooksType> items) {
                        syncJsonObject.setBooksTypes(items);
                        return syncJsonObject;
                    }
                })
                .zipWith(manager.getMemberService().getMembersSince(context, user, lastSyncVersion), new Func2<SyncJsonObject, List<Member>, SyncJsonObject>() {
                    @Override
                    public SyncJsonObject call(SyncJsonObject syncJsonObject, List<Member> items) {
                        syncJsonObject.setMembers(items);
                        return syncJsonObject;
                    }
                })
                .zipWith(manager.getMemberChargeService().getMemberChargesSince(context, user, lastSyncVersion), new Func2<SyncJsonObject, List<MemberCharge>, SyncJsonObject>() {
                    @Override
                    public SyncJsonObject call(SyncJsonObject syncJsonObject, List<MemberCharge> items) {
                        syncJsonObject.setMemberCharges(items);
                        return syncJsonObject;
                    }
                })
                .zipWith(manager.getRemindService().getRemindsSince(context, user, lastSyncVersion), new Func2<SyncJsonObject, List<Remind>, SyncJsonObject>() {
                    @Override
                    public SyncJsonObject call(SyncJsonObject syncJsonObject, List<Remind> items) {
                        syncJsonObject.setReminds(items);
                        return syncJsonObject;
                    }
                }).zipWith(manager.getCreditExtraService().queryCreditExtras(context, user, lastSyncVersion), new Func2<SyncJsonObject, List<CreditExtra>, SyncJsonObject>() {
                    @Override
                    public SyncJsonObject call(SyncJsonObject syncJsonObject, List<CreditExtra> items) {
                        syncJsonObject.setCreditExtras(items);
                        return syncJsonObject;
                    }
                }).zipWith(manager.getLoanOwedService().getSyncLoanOweds(context, user, lastSyncVersion), new Func2<SyncJsonObject, List<LoanOwed>, SyncJsonObject>() {
                    @Override
                    public SyncJsonObject call(SyncJsonObject syncJsonObject, List<LoanOwed> items) {
                        syncJsonObject.setLoans(items);
                        return syncJsonObject;
                    }
                }).zipWith(manager.getCreditRepaymentService().getSyncCreditRepayments(context, user, lastSyncVersion), new Func2<SyncJsonObject, List<CreditRepayment>, SyncJsonObject>() {
                    @Override
                    public SyncJsonObject call(SyncJsonObject syncJsonObject, List<CreditRepayment> items) {
                        syncJsonObject.setCreditRepayments(items);
                        return syncJsonObject;
                    }
                }).zipWith(manager.getTransferCycleService().getSyncTransferCycles(context, user, lastSyncVersion), new Func2<SyncJsonObject, List<TransferCycle>, SyncJsonObject>() {
                    @Override
                    public SyncJsonObject call(SyncJsonObject syncJsonObject, List<TransferCycle> items) {
                        syncJsonObject.setTransferCycles(items);
                        return syncJsonObject;
                    }
                })
                .map(new Func1<SyncJsonObject, SyncJsonObject>() {
                    @Override
                    public SyncJsonObject call(SyncJsonObject syncJsonObject) {
                        // Foreign keys are linked only after every list has been set, since links
                        // can cross entity types.
                        syncJsonObject.linkForeignKeys();
                        return syncJsonObject;
                    }
                })
                .map(new Func1<SyncJsonObject, File>() {
                    @Override
                    public File call(SyncJsonObject syncJsonObject) {
                        // The file name has one-second resolution and the writer overwrites, so
                        // two syncs within the same second reuse one file name.
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
                        String fileName = "sync_" + format.format(new Date()) + JSON_SUFFIX;
                        logger.d("sync json ->%s", syncJsonObject);
                        FileWriter fileWriter = null;
                        try {
                            File file = new File(getCacheDir(), fileName);
                            fileWriter = new FileWriter(file,false);
                            // The date pattern must match the one used when parsing the server
                            // reply in mergeSyncFile, so dates round-trip in the same text format.
                            GsonBuilder builder = new GsonBuilder();
                            builder.setDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            Gson gson = builder.create();
                            gson.toJson(syncJsonObject, fileWriter);
                            fileWriter.flush();
                            return file;
                        } catch (IOException e) {
                            throw new RuntimeException("生成json文件失败！", e);
                        } finally {
                            AppUtils.closeQuietly(fileWriter);
                        }
                    }
                });
    }

    /**
     * Parses the server JSON, checks the result code, optionally drops local data for a re-pull,
     * then merges each entity list and reports true only when every merge succeeded. On success it
     * records the server's sync version and adds default charge members.
     */
    private Observable<Boolean> mergeSyncFile(final File serverFile, final User user, final long timestamp, final boolean isRePullData) {
        return Observable.create(new Observable.OnSubscribe<SyncJsonObject>() {
            @Override
            public void call(Subscriber<? super SyncJsonObject> subscriber) {
                FileReader fileReader = null;
                try {
                    // A null file comes from unzipServerFile finding no JSON entry and is surfaced
                    // as an error rather than a crash.
                    if (serverFile == null) {
                        subscriber.onError(new RuntimeException("null json file"));
                        return;
                    }
                    GsonBuilder builder = new GsonBuilder();
                    builder.setDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    Gson gson = builder.create();
                    fileReader = new FileReader(serverFile);
                    SyncJsonObject jsonObjectResult;
                    try {
                        // A malformed reply is caught separately so the error can carry the text
                        // the reader still yields, attached to the message in debug builds.
                        jsonObjectResult = gson.fromJson(fileReader, SyncJsonObject.class);
                    } catch (JsonSyntaxException jsonExp) {
                        char[] buff = new char[1024];
                        StringBuilder builder1 = new StringBuilder();
                        try {
                            int len;
                            while ((len = fileReader.read(buff)) != -1) {
                                builder1.append(buff, 0, len);
                            }
                        } catch (IOException ignore) {
                        }
                        subscriber.onError(new IllegalStateException("数据无法解析" + (AppConfig.DEBUG ? "->\n" + builder1 : "")));
                        return;
                    }
                    // Any code other than 1 is a server-side failure and becomes a
                    // SyncServerException carrying that code and description.
                    if (jsonObjectResult.getCode() != 1) {
                        logger.error("mergeData failed! server code = %d, desc = %s", jsonObjectResult.getCode(), jsonObjectResult.getDesc());
                        // For -2000 the re-upload check is started first, then this sync still
                        // fails with the server code.
                        if (jsonObjectResult.getCode() == -2000) {
                            checkAndReUploadAllData(user);
                        }
                        subscriber.onError(new SyncServerException(jsonObjectResult.getCode(), jsonObjectResult.getDesc()));
                    } else {
                        subscriber.onNext(jsonObjectResult);
                        subscriber.onCompleted();
                    }
                } catch (FileNotFoundException e) {
                    logger.error("mergeData failed! No json file ?", e);
                    subscriber.onError(e);
                } catch (Throwable throwable) {
                    subscriber.onError(throwable);
                } finally {
                    AppUtils.closeQuietly(fileReader);
                }
            }
        }).map(new Func1<SyncJsonObject, SyncJsonObject>() {
            @Override
            public SyncJsonObject call(SyncJsonObject syncJsonObject) {
                // Re-pull drops all local data for the user after a good reply has been parsed, so
                // a failed or rejected reply leaves local data untouched.
                if (isRePullData) {
                    dropUserData(user);
                }
                return syncJsonObject;
            }
        }).map(new Func1<SyncJsonObject, Boolean>() {
            @Override
            public Boolean call(SyncJsonObject syncJsonObject) {
                // Uses non-short-circuit &= so every merge step runs even after one fails; for
                // example if mergeBudgets returns false, the later merges still run and the method
                // returns false without recording a sync version.
                boolean status = true;
                DataManager manager = DataManager.getInstance();
                UserRepository userRepository = manager.getUserService();
                userRepository.mergeUserList(getApplicationContext(), syncJsonObject.getUsers());
                // The version the server returns with this reply; each merge stamps rows with it
                // and it becomes the new sync record on success.
                long nextSyncVersion = syncJsonObject.getSyncVersion();
                // Reference data such as bill types, books types and fund accounts are merged
                // before the charges that point at them.
                status &= manager.getBillService().mergeBillTypes(getApplicationContext(), syncJsonObject.getBillTypes(), timestamp, nextSyncVersion);
                status &= manager.getBillService().mergeUserBillList(getApplicationContext(), syncJsonObject.getUserBills(), timestamp, nextSyncVersion);
                status &= manager.getBooksTypeService().mergeBooksTypes(getApplicationContext(), syncJsonObject.getBooksTypes(), timestamp, nextSyncVersion);
                // Fund account success is kept on its own because charges and member charges are
                // merged only when it is true.
                boolean fundAccountMerge = manager.getFundAccountService().mergeFundAccount(getApplicationContext(), syncJsonObject.getFundAccounts(), timestamp, nextSyncVersion);
                status &= fundAccountMerge;
                status &= manager.getAutoConfigService().mergeAutoConfigs(getApplicationContext(), syncJsonObject.getAutoConfigs(), timestamp, nextSyncVersion);
                status &= manager.getBudgetService().mergeBudgets(getApplicationContext(), syncJsonObject.getBudgets(), timestamp, nextSyncVersion);
                status &= manager.getMemberService().mergeMembers(getApplicationContext(), syncJsonObject.getMembers(), timestamp, nextSyncVersion);
                status &= manager.getRemindService().mergeReminds(getApplicationContext(), syncJsonObject.getReminds(), timestamp, nextSyncVersion);
                status &= manager.getCreditExtraService().mergeCreditExtras(getApplicationContext(), syncJsonObject.getCreditExtras(), timestamp, nextSyncVersion);
                status &= manager.getLoanOwedService().mergeLoanOweds(getApplicationContext(), syncJsonObject.getLoans(), timestamp, nextSyncVersion);
                status &= manager.getCreditRepaymentService().mergeCreditRepayments(getApplicationContext(), syncJsonObject.getCreditRepayments(), timestamp, nextSyncVersion);
                status &= manager.getTransferCycleService().mergeTransferCycle(getApplicationContext(), syncJsonObject.getTransferCycles(), timestamp, nextSyncVersion);
                // If fund accounts failed, both charge merges are skipped and the method returns
                // false, leaving the last sync record unchanged.
                if (fundAccountMerge) {
                    status &= manager.getUserChargeService().mergeUserCharges(getApplicationContext(), syncJsonObject.getUserCharges(), timestamp, nextSyncVersion);
                    status &= manager.getMemberChargeService().mergeMemberCharges(getApplicationContext(), syncJsonObject.getMemberCharges(), timestamp, nextSyncVersion);
                    // The sync record is written only when all merges succeeded, so a partial
                    // merge is retried from the old version next time.
                    if (status) {
                        manager.getVersionService().addSyncRecord(getApplicationContext(), user, nextSyncVersion, 0);
                        return true;
                    }
                }
                return false;
            }
        }).doOnNext(new Action1<Boolean>() {
            @Override
            public void call(Boolean status) {
                // Default charge members are added only after a fully successful merge; the count
                // is logged when greater than zero.
                if (status) {
                    DataManager.getInstance().getUserChargeService().addDefaultChargeMembers(getApplicationContext(), user).subscribe(new Action1<Integer>() {
                        @Override
                        public void call(Integer count) {
                            if (count > 0) {
                                logger.d("添加流水成员数：%d条", count);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Deletes every synced entity type for the user and returns the total rows removed. An
     * SQLException returns 0, and rows deleted before the failing call stay deleted.
     */
    private int dropUserData(User user) {
        int count = 0;
        DataManager dataManager = DataManager.getInstance();
        // Member charges are removed before members, and the other deletions follow in a fixed
        // order.
        try {
            count += dataManager.getBillService().deleteAllUserBills(getApplicationContext(), user);
            count += dataManager.getBooksTypeService().deleteUserBooksTypes(getApplicationContext(), user);
            count += dataManager.getFundAccountService().deleteUserFundAccounts(getApplicationContext(), user);
            count += dataManager.getAutoConfigService().deleteUserAutoConfigs(getApplicationContext(), user);
            count += dataManager.getBudgetService().deleteUserBudgets(getApplicationContext(), user);
            count += dataManager.getMemberChargeService().deleteMemberCharges(getApplicationContext(), user);
            count += dataManager.getMemberService().deleteMembers(getApplicationContext(), user);
            count += dataManager.getUserChargeService().deleteUserCharges(getApplicationContext(), user);
            count += dataManager.getRemindService().deleteUserReminds(getApplicationContext(), user);
            count += dataManager.getLoanOwedService().deleteUserLoanOweds(getApplicationContext(), user);
            count += dataManager.getCreditExtraService().deleteUserCreditExtras(getApplicationContext(), user);
            count += dataManager.getCreditRepaymentService().deleteUserCreditRepayments(getApplicationContext(), user);
            count += dataManager.getTransferCycleService().deleteUserTransferCycles(getApplicationContext(), user);
        } catch (SQLException exp) {
            logger.error("drop dropUserPrimaryData failed!", exp);
            return 0;
        }
        logger.d("drop dropUserData count->" + count);
        return count;
    }

    /**
     * 服务器返回-2000时调用：若用户已同步过，则把用户所有数据重新加入同步记录，有新增记录时强制重新同步
     */
    private void checkAndReUploadAllData(final User user) {
        // The last successful sync version decides whether a reset is worthwhile.
        final SyncVersionService versionSource = DataManager.getInstance().getVersionService();
        versionSource.getLastSyncSucTime(getApplicationContext(), user.getUserId())
                .filter(new Func1<Long, Boolean>() {
                    @Override
                    public Boolean call(Long aLong) {
                        return aLong > 0;
                    }
                })
                .flatMap(new Func1<Long, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(Long aLong) {
                        return versionSource.resetSyncVersions(getApplicationContext(), user);
                    }
                }).subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.error("checkAndTryReUploadAllData failed！", e);
            }

            @Override
            public void onNext(Integer integer) {
                // A positive count queues a forced sync of the same user as a new intent, which
                // runs after the current one finishes.
                if (integer > 0) {
                    logger.error("强制重新同步所有数据！");
                    SyncService.startSync(getApplicationContext(), true, user.getUserId());
                }
            }
        });
    }

    /**
     * Re-pulls everything for a registered user. It uploads a file holding only the user record
     * with version 0, so the reply carries the full server state, then merges it with isRePullData
     * true so local rows are dropped first. The outcome goes out as RepullAllDataEvent: 1 for
     * success, 0 or the server code otherwise.
     */
    private void rePullAllData(final User user) {
        if (!user.isUserRegistered()) {
            JZApp.getEBus().post(new RepullAllDataEvent(0, "未登录用户无法重新拉取数据！"));
            return;
        }
        // One timestamp shared by the sync record, upload header and merge, as in syncUserData.
        final long timestamp = System.currentTimeMillis();
        Observable.create(new Observable.OnSubscribe<File>() {
            @Override
            public void call(Subscriber<? super File> subscriber) {
                SyncJsonObject json = new SyncJsonObject();
                // Only the user list is filled; the other lists are left unset, so no local
                // changes are sent.
                json.setUsers(Arrays.asList(user));
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
                String fileName = "sync_" + format.format(new Date()) + JSON_SUFFIX;
                FileWriter fileWriter = null;
                try {
                    File file = new File(getCacheDir(), fileName);
                    fileWriter = new FileWriter(file,false);
                    GsonBuilder builder = new GsonBuilder();
                    builder.setDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    Gson gson = builder.create();
                    gson.toJson(json, fileWriter);
                    fileWriter.flush();
                    subscriber.onNext(file);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                } finally {
                    AppUtils.closeQuietly(fileWriter);
                }
            }
        }).map(new Func1<File, File>() {
            @Override
            public File call(File file) {
                if (file == null || !file.isFile()) {
                    logger.error("generateSyncFile result is empty file");
                    throw new RuntimeException("generateSyncFile failed!");
                }
                // Records the attempt with flag 1 before upload, mirroring syncUserData.
                if (DataManager.getInstance().getVersionService().addSyncRecord(getApplicationContext(), user, timestamp, 1) == 0) {
                    logger.error("添加同步记录失败！");
                }
                return file;
            }
        }).map(new Func1<File, File>() {
            @Override
            public File call(File file) {
                File zipFile = new File(file.getAbsolutePath().replace(JSON_SUFFIX, ".zip"));
                try {
                    ZipUtils.compress(zipFile, "同步文件", file);
                    if (!AppConfig.DEBUG) {
                        //如果是debug模式，则不删除json文件
                        file.delete();
                    }
                } catch (IOException e) {
                    logger.error("zip sync file failed!");
                    throw new RuntimeException("zip sync file failed!");
                }
                return zipFile;
            }
        }).map(new Func1<File, File>() {
            @Override
            public File call(File file) {
                // Version 0 is sent as iversion and is part of the signature.
                return uploadSyncFile(user, timestamp, 0, file);
            }
        }).map(new Func1<File, File>() {
            @Override
            public File call(File file) {
                File serverZip = unzipServerFile(file);
                file.delete();//删除服务器压缩包
                return serverZip;
            }
        }).flatMap(new Func1<File, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(File serverFile) {
                // true makes mergeSyncFile drop the user's local data before merging the reply.
                return mergeSyncFile(serverFile, user, timestamp, true);
            }
        }).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                logger.error("rePullAllData failed", e);
                if (e instanceof SyncServerException) {
                    JZApp.getEBus().post(new RepullAllDataEvent(((SyncServerException) e).code, e.getMessage()));
                } else {
                    JZApp.getEBus().post(new RepullAllDataEvent(0, e.getMessage()));
                }
            }

            @Override
            public void onNext(Boolean aBoolean) {
                if (aBoolean) {
                    logger.d("rePullAllData success");
                    JZApp.getEBus().post(new UserChangedEvent(user));
                } else {
                    logger.d("rePullAllData failed");
                }
                // Sent after the optional UserChangedEvent, with code 1 on success and 0 when a
                // merge step failed.
                JZApp.getEBus().post(new RepullAllDataEvent(aBoolean ? 1 : 0, ""));
            }
        });
    }

    /**
     * Resets the user's data: a registered user's server data is reset through INIT_USER_DATA_URL
     * first, then local data is dropped, the user's id is replaced with a random UUID and default
     * data is added. Finally the new id is stored as current and a sync starts.
     */
    private void cleanAllData(final User user) {
        // Generated before the request so the same id is sent to the server and later passed to
        // replaceUserId.
        final String cuserId = UUID.randomUUID().toString();
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    // Unregistered users skip the server and go straight to the local reset.
                    if (!user.isUserRegistered()) {
                        subscriber.onNext(true);
                        subscriber.onCompleted();
                        return;
                    }
                    Request request = new Request.Builder()
                            .url(ServerConfig.INIT_USER_DATA_URL)
                            .post(new FormBody.Builder()
                                    .add("oldUserId", user.getUserId())
                                    .add("cuserId", cuserId)
                                    .build())
                            .build();
                    Response response = JZApp.getOkHttpClient()
                            .newCall(request)
                            .execute();
                    // A non-2xx status fails with the HTTP code and body text; a 2xx body is read
                    // as JSON and its "code" decides success.
                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(response.body().string());
                        int code = json.optInt("code");
                        String desc = json.optString("desc");
                        // Only code 1 continues; any other value, including 0 when the field is
                        // absent, fails with that code and description.
                        if (code == 1) {
                            subscriber.onNext(true);
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(new SyncServerException(code, desc));
                        }
                    } else {
                        subscriber.onError(new RuntimeException("request cleanAllData failed! ->code：" + response.code() +
                                "; body：" + response.body().string()));
                    }
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).map(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean aBoolean) {
                // The delete count is only logged; a failure inside dropUserData returns 0 and the
                // chain still continues.
                int deleteCount = dropUserData(user);
                logger.d("cleanAllData delete count -> " + deleteCount);
                return true;
            }
        }).flatMap(new Func1<Boolean, Observable<User>>() {
            @Override
            public Observable<User> call(Boolean status) {
                // The repository emits the user under its new id; the following steps and onNext
                // work on that emitted user.
                return DataManager.getInstance().getUserService()
                        .replaceUserId(getApplicationContext(), user, cuserId);
            }
        }).map(new Func1<User, User>() {
            @Override
            public User call(User currentUser) {
                try {
                    // Any failure adding default data is rethrown unchecked so the chain ends in
                    // onError with code 0.
                    GenerateDefaultUserData.addDefaultData(getApplicationContext(), currentUser);
                } catch (Exception exp) {
                    throw new RuntimeException(exp);
                }
                return currentUser;
            }
        })
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        // Sent after onNext, so performSync for the new user runs before listeners
                        // hear of success.
                        JZApp.getEBus().post(new CleanAllDataEvent(1, null));
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof SyncServerException) {
                            JZApp.getEBus().post(new CleanAllDataEvent(((SyncServerException) e).code, e.getMessage()));
                            logger.error("cleanAllData failed!->code=" + ((SyncServerException) e).code, e);
                        } else {
                            JZApp.getEBus().post(new CleanAllDataEvent(0, e.getMessage()));
                            logger.error("cleanAllData failed!", e);
                        }
                    }

                    @Override
                    public void onNext(User user) {
                        // Stores the new id under "userId" so loadOrCreateUser finds this user on
                        // later starts.
                        AppUtils.putPreference(getApplicationContext(), "userId", user.getUserId());
                        JZApp.setCurrentUser(user);
                        JZApp.getEBus().post(new UserChangedEvent(user));
                        JZApp.getEBus().post(new CurrentUserChangedEvent(user));
                        // Starts a full sync for the new user inside the same intent.
                        performSync(user);
                    }
                });
    }

    /**
     * Id of the user whose sync is under way in the current intent, or null when no intent is
     * being handled.
     */
    public static String getSyncUserId() {
        return syncUserId;
    }

    /**
     * Carries the server's result code with its description so subscribers can put the code into
     * AccountErrorEvent, RepullAllDataEvent or CleanAllDataEvent.
     */
    static class SyncServerException extends Exception {
        int code;

        SyncServerException(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

}
