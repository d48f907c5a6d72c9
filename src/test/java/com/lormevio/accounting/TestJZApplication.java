package com.lormevio.accounting;

import android.content.Context;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.tinker.app.JZApplication;
import com.lormevio.accounting.tinker.util.TinkerManager;
import com.lormevio.accounting.util.ForegroundTracker;
import com.lormevio.accounting.util.RxBus;
import com.tencent.tinker.lib.tinker.Tinker;

import java.lang.reflect.Field;

/**
 * The manifest's Application for tests: Robolectric keeps one class loader for many tests, so the
 * singletons that a phone would lose with its process are cleared before each test's app starts.
 */
public class TestJZApplication extends JZApplication {

    @Override
    protected void attachBaseContext(Context base) {
        setStatic(Tinker.class, "sInstance", null);
        setStatic(Tinker.class, "sInstalled", false);
        setStatic(TinkerManager.class, "installed", false);
        setStatic(DBHelper.class, "mHelper", null);
        setStatic(DataManager.class, "instance", null);
        setStatic(JZApp.class, "sCurrentUser", null);
        setStatic(JZApp.class, "eventBus", new RxBus());
        setStatic(ForegroundTracker.class, "instance", null);
        // a phone's process starts with a handler that ends the app on a crash; the app's handlers chain onto it
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                throw new IllegalStateException("the app crashed on " + thread.getName(), e);
            }
        });
        super.attachBaseContext(base);
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
