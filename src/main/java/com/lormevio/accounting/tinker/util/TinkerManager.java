package com.lormevio.accounting.tinker.util;

import android.os.SystemClock;
import android.util.Log;

import com.tencent.tinker.lib.tinker.TinkerApplicationHelper;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tencent.tinker.lib.util.UpgradePatchRetry;
import com.tencent.tinker.loader.app.ApplicationLike;

/**
 * Holds the application delegate and installs Tinker for it once.
 */
public class TinkerManager {
    private static final String TAG = "TinkerManager";
    /**
     * A crash this soon after start, with a patch loaded, is blamed on the patch.
     */
    private static final long QUICK_CRASH_ELAPSE = 10 * 1000;

    private static ApplicationLike applicationLike;
    private static Thread.UncaughtExceptionHandler crashProtectHandler;
    private static boolean installed;

    public static void setApplicationLike(ApplicationLike appLike) {
        applicationLike = appLike;
    }

    /**
     * A crash within QUICK_CRASH_ELAPSE of start while a patch is loaded removes the patch, so the
     * next start runs the base apk; the crash then goes on to the previous handler.
     */
    public static void initCrashProtect() {
        if (crashProtectHandler != null) {
            return;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        crashProtectHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                if (applicationLike != null && TinkerApplicationHelper.isTinkerLoadSuccess(applicationLike)
                        && SystemClock.elapsedRealtime() - applicationLike.getApplicationStartElapsedTime() < QUICK_CRASH_ELAPSE) {
                    Log.e(TAG, "quick crash with a loaded patch, cleaning the patch", ex);
                    TinkerApplicationHelper.cleanPatch(applicationLike);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(crashProtectHandler);
    }

    public static void setUpgradeRetryEnable(boolean enable) {
        UpgradePatchRetry.getInstance(applicationLike.getApplication()).setRetryEnable(enable);
    }

    /**
     * Installs Tinker with its default reporters and patch service; later calls do nothing.
     */
    public static void installTinker(ApplicationLike appLike) {
        if (installed) {
            Log.w(TAG, "install tinker, but has installed, ignore");
            return;
        }
        TinkerInstaller.install(appLike);
        installed = true;
    }
}
