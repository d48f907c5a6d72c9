/*
 * Android application delegate, run through Tinker's ApplicationLike, that builds process-wide
 * singletons at startup and hands them out through static getters. onBaseContextAttached installs
 * multidex, creates the main-thread handler and installs Tinker. onCreate then builds a worker
 * pool wrapped as an RxJava Scheduler, starts the analytics, push and customer-service SDKs on it,
 * and builds the shared OkHttp client and Picasso. It also sets up skins and sharing, and
 * schedules a domain probe. Static fields are filled only in these two callbacks, so getters such
 * as getAppContext or workerScheduler return null before them. A cached current user drives
 * debounced background sync.
 */
package com.lormevio.accounting.jz;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.util.Log;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;

import com.lormevio.accounting.DevTools;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ForegroundTracker;
import com.lormevio.accounting.util.DomainProbe;
import com.lormevio.accounting.util.JzThreadFactory;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.RxBus;
import com.lormevio.accounting.util.ServerConfig;
import com.lormevio.accounting.util.SkinConfig;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.tinker.util.TinkerLogger;
import com.lormevio.accounting.tinker.util.TinkerManager;
import com.lormevio.push.PushManager;
import com.meiqia.core.callback.OnInitCallback;
import com.meiqia.meiqiasdk.util.MQConfig;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.squareup.picasso.Picasso;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.loader.app.ApplicationLike;
import com.youyu.yysharelib.ShareManager;
import com.youyu.yystat.StatAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class JZApp extends ApplicationLike {
    /**
     * Delay in milliseconds (30 000) before initDomainConfig runs its domain probe on the main
     * handler.
     */
    private static final long DC_DELAYED_TIME = 30 * 1000;
    /**
     * Read and write timeout, in milliseconds, of the shared OkHttp client.
     */
    private static final int TIME_OUT = 30000;
    /**
     * Application context set in onCreate; getCurrentUser passes it to
     * SyncService.loadOrCreateUser.
     */
    private static Context mContext;
    /**
     * Created in onBaseContextAttached, so it already exists when onCreate posts the domain probe
     * and when doDelaySync posts sync runs.
     */
    private static Handler sUIHandler;
    private static Scheduler workerScheduler;
    private static RxBus eventBus = new RxBus();
    /**
     * Held only in this static field, set and read through setPendingUri and getPendingUri.
     */
    private static Uri mPendingUri;
    private static RefWatcher refWatcher;
    /**
     * Shared client, built once by initOkHttp; volatile so other threads see the value that
     * initOkHttp or setOkHttpclient stored.
     */
    private static volatile OkHttpClient sOkHttpClient;
    /**
     * Volatile so the double-checked lazy load in getCurrentUser reads a fully published user.
     */
    private static volatile User sCurrentUser;
    /**
     * Created once and then reused, so removeCallbacks in doDelaySync can cancel an earlier post
     * of the same instance.
     */
    private static Runnable mDelaySyncRun;
    /**
     * One shared ledger instance; setCurrentUser overwrites its books id and user each time it
     * assigns it to a user that has none.
     */
    public static final BooksType DEFAULT_BOOKS_TYPE=new BooksType("0","日常账本","#7fb04f",0,new User("0"),new Date(),new Date(),0,0,"bk_moren",0);
    private Logger mLogger = new Logger();

    public JZApp(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag, long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }

    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // Runs before anything else here, so classes from secondary dex files can be loaded by the
        // code that follows.
        MultiDex.install(base);
        sUIHandler = new Handler(Looper.getMainLooper());
        // Tinker setup: register this delegate, enable crash protection and upgrade retry, set the
        // logger, then install.
        TinkerManager.setApplicationLike(this);
        TinkerManager.initCrashProtect();
        TinkerManager.setUpgradeRetryEnable(true);
        TinkerInstaller.setLogIml(new TinkerLogger());
        TinkerManager.installTinker(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        refWatcher = LeakCanary.install(getApplication());
        mContext = getApplication();
        int cpuCount = Runtime.getRuntime().availableProcessors();
        // Core size 2, maximum cpuCount + 1 (9 on 8 cores), and a 20 ms keep-alive for threads
        // above the core size. ThreadPoolExecutor adds threads beyond the core only when the queue
        // refuses a task, and an unbounded LinkedBlockingQueue never refuses one.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(2, cpuCount + 1, 20,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new JzThreadFactory(10));
        // Must be assigned before initUmeng, openPush and initMq, which subscribe on
        // workerScheduler().
        workerScheduler = rx.schedulers.Schedulers.from(executor);

        initUmeng();
        initOkHttp();
        openPush();
        // Debug builds on API 10 and above only. Every thread-policy violation except disk reads
        // is detected, along with every VM-policy violation.
        if (AppConfig.DEBUG && Build.VERSION.SDK_INT > 9) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .permitDiskReads()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .build());
        }
        ForegroundTracker.register(getApplication());

        initSkin();
        // DevTools starts only for the dev flavor.
        if ("dev".equals(BaseBuildInfo.FLAVOR)) {
            DevTools.init(getApplication());
        }
        initDomainConfig();
        initMq();

        ShareManager.init(BaseBuildInfo.PACKAGE_NAME, AppConfig.WX_APP_ID, AppConfig.WX_APP_SECRET,
                AppConfig.QQ_APP_ID, AppConfig.QQ_APP_KEY);
    }

    private void initMq() {
        // The SDK initializes on a worker thread. The catch keeps exceptions inside call, because
        // subscribe() without an error handler would turn one into an
        // OnErrorNotImplementedException.
        Observable.create(new Observable.OnSubscribe<Void>() {

            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    MQConfig.init(getAppContext(), "YOUR_MEIQIA_APP_KEY", new OnInitCallback() {
                        @Override
                        public void onSuccess(String clientId) {
                            // 初始化成功
                            mLogger.info("meiqia init success");
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            // 初始化失败
                            mLogger.info("meiqia init failure");
                        }
                    });
                    // These flags are set right after init is requested; the callbacks above only
                    // log the result.
                    MQConfig.isShowClientAvatar = true;
                    com.meiqia.core.MQManager.setDebugMode(AppConfig.DEBUG);
                } catch (Exception e) {
                    mLogger.info("meiqia init failure", e);
                }
            }
        }).subscribeOn(workerScheduler()).subscribe();

    }

    /**
     * Reads the app key and channel from AppUtils.ChannelInfo on a worker thread and starts
     * analytics with them. Any failure is logged and startup goes on.
     */
    private void initUmeng() {
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    AppUtils.ChannelInfo info = AppUtils.getChannelInfo(getAppContext());
                    com.umeng.analytics.MobclickAgent.startWithConfigure(new com.umeng.analytics.MobclickAgent.UMAnalyticsConfig(getAppContext(), info.getAppKey(), info.getChannel()));
                } catch (Exception e) {
                    mLogger.error("initUmeng failed!", e);
                }
            }
        }).subscribeOn(workerScheduler()).subscribe();
    }

    private void initOkHttp() {
        // A second call logs a stack trace and keeps the existing client; this also avoids a
        // second Picasso.setSingletonInstance, which Picasso rejects.
        if (sOkHttpClient != null) {
            Log.e("initOkHttp twice ???", "", new RuntimeException(""));
        } else {
            // Prefers internal cache storage and falls back to external storage. If both are null,
            // the client is built with no HTTP cache.
            File cacheDir = getAppContext().getCacheDir();
            if (cacheDir == null) {
                cacheDir = getAppContext().getExternalCacheDir();
            }
            if (cacheDir != null) {
                cacheDir = new File(cacheDir, "httpCache");
            }
            final Logger httpLogger = new Logger("jz_http");
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .readTimeout(TIME_OUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(TIME_OUT, TimeUnit.MILLISECONDS)
                    .addNetworkInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            Request origin = chain.request();
                            // As a network interceptor, this measures each network round trip;
                            // responses served from cache never pass through here.
                            long requestTimeMills = System.currentTimeMillis();
                            // Every request gets the version, Tinker id, patch id and flavor
                            // headers. The flavor is URL-encoded so that a non-ASCII value is
                            // still a legal OkHttp header value.
                            Request request = origin.newBuilder()
                                    .addHeader("appVersion", BaseBuildInfo.VERSION_NAME)
                                    .addHeader("tinker_id", BaseBuildInfo.TINKER_ID)
                                    .addHeader("patch_id", AppConfig.PATCH_ID)
                                    .addHeader("flavor", URLEncoder.encode(BaseBuildInfo.FLAVOR, "utf-8"))
                                    .build();

                            Response response = chain.proceed(request);
                            long deltaTime = System.currentTimeMillis() - requestTimeMills;
                            // failed requests (other than 304) are logged as errors
                            if (!response.isSuccessful() && response.code() != 304) {
                                httpLogger.error("Status_Code=%d, time=%dms, url=%s\n", response.code(), deltaTime, request.url());
                            } else {
                                // contentLength is -1 when the body length is unknown.
                                httpLogger.info("Status_Code=%d, time=%dms, url=%s, contentLength=%d", response.code(), deltaTime, request.url(), response.body().contentLength());
                            }
                            return response;
                        }
                    })
                    .cache(cacheDir == null ? null : new okhttp3.Cache(cacheDir, HTTP_RESPONSE_DISK_CACHE_MAX_SIZE));

            // Picasso uses the client built before the certificate is pinned
            OkHttpClient picassoClient = builder.build();

            // setSslFactory changes and returns this same builder, and build() copies the
            // builder's settings, so picassoClient keeps the default trust while sOkHttpClient
            // gets the raw-resource certificate.
            sOkHttpClient = setSslFactory(builder).build();

            Picasso.setSingletonInstance(new Picasso.Builder(getApplication())
                    .downloader(new com.jakewharton.picasso.OkHttp3Downloader(picassoClient))
                    .build());
        }
    }

    /**
     * Configures the push manager in order (debug flag, app id and key, channel) and registers
     * last, all on a worker thread; failures are only logged.
     */
    private void openPush() {
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    PushManager.getInstance(getAppContext()).setDebug(AppConfig.PUSH_DEBUG);
                    PushManager.getInstance(getAppContext()).setAppIdAndKey("YOUR_PUSH_APP_ID", "YOUR_PUSH_APP_KEY");
                    PushManager.getInstance(getAppContext()).setChannel(AppConfig.PUSH_CHANNEL);
                    PushManager.getInstance(getAppContext()).register();
                } catch (Exception e) {
                    mLogger.error("openPush failed!", e);
                }
            }
        }).subscribeOn(workerScheduler()).subscribe();
    }

    /**
     * Initializes the skin manager first, then adds the entries from SkinConfig to its skin map.
     */
    private void initSkin() {
        com.skin.loader.SkinManager.getInstance().init(getApplication());
        com.skin.loader.SkinManager.getInstance().getSkinMap().putAll(SkinConfig.getSkinMap());
    }

    /**
     * Parses one X.509 certificate from R.raw.andjz into an empty key store, builds trust managers
     * that accept chains ending at that certificate, and installs a TLS socket factory on the
     * builder. If any step throws, the error is logged and the builder comes back without these
     * changes.
     */
    private OkHttpClient.Builder setSslFactory(OkHttpClient.Builder builder) {
        try {
            InputStream cert = getApplication().getResources().openRawResource(R.raw.andjz);
            Certificate ca;
            try {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                ca = certificateFactory.generateCertificate(cert);
            } finally {
                // Closed in finally so the resource stream is released even when parsing fails.
                cert.close();
            }
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null) creates an empty key store, which is then given the single "ca" entry.
            keyStore.load(null);
            keyStore.setCertificateEntry("ca", ca);
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
            // The default TrustManagerFactory algorithm yields an X509TrustManager first, which
            // OkHttp needs next to the socket factory.
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0]);
        } catch (Exception e) {
            Log.e("JZApp", e.toString());
        }
        return builder;
    }

    /**
     * Returns the watcher LeakCanary returned in onCreate; the context argument is not read.
     */
    public static RefWatcher getRefWatcher(Context context) {
        return refWatcher;
    }

    public static OkHttpClient getOkHttpClient() {
        return sOkHttpClient;
    }

    /**
     * Replaces only the shared client; Picasso keeps the client it was built with in initOkHttp.
     */
    @Deprecated
    public static void setOkHttpclient(OkHttpClient okHttpClient) {
        sOkHttpClient = okHttpClient;
    }

    /**
     * Returns the cached user without loading one, so the result is null until a user has been
     * set.
     */
    public static User getCurrentUserNoGenerate() {
        return sCurrentUser;
    }

    /**
     * Double-checked lazy load under the class lock. sCurrentUser is read again after subscribe
     * returns, so the first call returns the loaded user only when loadOrCreateUser emits on the
     * calling thread; otherwise it can return null.
     */
    public static User getCurrentUser() {
        if (sCurrentUser == null) {
            synchronized (JZApp.class) {
                if (sCurrentUser == null) {
                    SyncService.loadOrCreateUser(mContext).subscribe(new rx.functions.Action1<User>() {
                        @Override
                        public void call(User user) {
                            setCurrentUser(user);
                        }
                    });

                }
            }
        }

        return sCurrentUser;
    }

    /**
     * For a non-null user with no ledger, or whose ledger has no user, a ledger is supplied. If
     * the user has the same id as the current one, the current ledger carries over. Otherwise, if
     * the user's extra data has no current ledger, DEFAULT_BOOKS_TYPE is assigned with its books
     * id set to the user id. For example, reloading user "A" keeps A's ledger, while switching to
     * "B" with no ledger gives B the default with books id "B".
     */
    public static void setCurrentUser(User currentUser) {
        if (currentUser != null && (currentUser.getBooksType() == null || currentUser.getBooksType().getUser() == null)) {
            if (sCurrentUser != null && currentUser.getUserId().equals(sCurrentUser.getUserId())) {
                currentUser.getUserExtra().setCurBooksType(sCurrentUser.getBooksType());
            } else {
                if (currentUser.getUserExtra() == null || currentUser.getUserExtra().getCurBooksType() == null) {
                    DEFAULT_BOOKS_TYPE.setBooksId(currentUser.getUserId());
                    DEFAULT_BOOKS_TYPE.setUser(currentUser);
                    currentUser.getUserExtra().setCurBooksType(DEFAULT_BOOKS_TYPE);
                }
            }
        }
        // Passing null clears the statistics user id when the user is cleared.
        StatAgent.setUserId(getAppContext(), currentUser == null ? null : currentUser.getUserId(), null);

        // Stored last, so readers see the user only after its ledger has been filled in.
        sCurrentUser = currentUser;
    }

    public static RxBus getEBus() {
        return eventBus;
    }

    public static Handler getDefaultUIHandler() {
        return sUIHandler;
    }

    public static Context getAppContext() {
        return mContext;
    }

    /**
     * Debounces sync for registered users only. Each call cancels the pending run and posts it
     * again 5000 ms later, so calls at 0 s, 2 s and 4 s cause one sync at 9 s. The runnable reads
     * sCurrentUser when it runs, not when it is posted.
     */
    public static void doDelaySync() {
        if (getCurrentUser().isUserRegistered()) {
            if (mDelaySyncRun == null) {
                synchronized (JZApp.class) {
                    if (mDelaySyncRun == null) {
                        mDelaySyncRun = new Runnable() {
                            @Override
                            public void run() {
                                SyncService.startSync(getAppContext(), false,sCurrentUser .getUserId());
                            }
                        };
                    }
                }
            }
            sUIHandler.removeCallbacks(mDelaySyncRun);
            sUIHandler.postDelayed(mDelaySyncRun, 5000);
        }
    }

    public static Scheduler workerScheduler() {
        return workerScheduler;
    }

    /**
     * Subscribes and unsubscribes on the worker pool and delivers items on the Android main
     * thread; use it with compose().
     */
    public static <T> Observable.Transformer<T, T> workerThreadChange() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> tObservable) {
                return tObservable
                        .subscribeOn(workerScheduler())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .unsubscribeOn(workerScheduler());
            }
        };
    }

    public static Uri getPendingUri() {
        return mPendingUri;
    }

    public static void setPendingUri(Uri pendingUri) {
        mPendingUri = pendingUri;
    }

    /**
     * 60 × 1024 × 1024 = 62 914 560 bytes of disk cache for HTTP responses.
     */
    private static final int HTTP_RESPONSE_DISK_CACHE_MAX_SIZE = 60 * 1024 * 1024;

    /**
     * After DC_DELAYED_TIME, probes the "/trade/start.go" path from the main handler. On success
     * the returned domain is saved through ServerConfig.saveDomain; on failure the error is only
     * logged.
     */
    private void initDomainConfig() {
        sUIHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DomainProbe.fetchDomain("/trade/start.go", new DomainProbe.DomainCallback() {
                    @Override
                    public void onSuccess(String newDomain) {
                        mLogger.info("udpate domain:" + newDomain);
                        ServerConfig.saveDomain(newDomain);
                    }

                    @Override
                    public void onFailure(String error) {
                        mLogger.error("updateError:" + error);
                    }
                });
            }
        }, DC_DELAYED_TIME);
    }
}
