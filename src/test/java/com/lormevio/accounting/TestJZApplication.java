package com.lormevio.accounting;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.server.StandInServer;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.tinker.app.JZApplication;
import com.lormevio.accounting.tinker.util.TinkerManager;
import com.lormevio.accounting.util.ForegroundTracker;
import com.lormevio.accounting.util.ServerConfig;
import com.lormevio.accounting.util.RxBus;
import com.tencent.tinker.lib.tinker.Tinker;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * The manifest's Application for tests: Robolectric keeps one class loader for many tests, so the
 * singletons that a phone would lose with its process are cleared before each test's app starts. The app reaches
 * the stand-in server of stubs/server through its own domain setting, written here before the app starts.
 */
public class TestJZApplication extends JZApplication {

    private static StandInServer standIn;
    private static File standInDir;
    private static String noServerUrl;

    /**
     * Where the app's network jobs go in a sandbox without the stand-in: a free port of this machine where nothing
     * listens, so that they fail as on a phone without a connection.
     */
    private static synchronized String noServerUrl() throws Exception {
        if (noServerUrl == null) {
            try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
                noServerUrl = "https://127.0.0.1:" + socket.getLocalPort();
            }
        }
        return noServerUrl;
    }

    /**
     * The stand-in server, started once for the test JVM on a free port of this machine by the server tests, which
     * run in a sandbox of their own (ServerConfig fixes its URLs when first loaded, and a sandbox keeps them across
     * test classes; the other tests meet no server). It serves a copy of stubs/server whose files/skin/green.skin
     * (the skin 清新绿 of content.json) is a skin package of the test resources.
     */
    public static synchronized StandInServer standIn() throws Exception {
        if (standIn == null) {
            File dir = Files.createTempDirectory("standin").toFile();
            for (String name : new String[]{"localhost.p12", "content.json"}) {
                Files.copy(new File("stubs/server", name).toPath(), new File(dir, name).toPath());
            }
            File skin = new File(dir, "files/skin/green.skin");
            skin.getParentFile().mkdirs();
            try (InputStream in = TestJZApplication.class.getResourceAsStream("/com/skin/loader/skin_blue.apk")) {
                Files.copy(in, skin.toPath());
            }
            StandInServer server = new StandInServer(dir, null);
            server.start(0);
            standInDir = dir;
            standIn = server;
        }
        return standIn;
    }

    /** The stand-in's directory: content.json and the files/ it stores. */
    public static File standInDir() throws Exception {
        standIn();
        return standInDir;
    }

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
        // the app's server: the stand-in where this sandbox has it
        try {
            PreferenceManager.getDefaultSharedPreferences(base).edit()
                    .putString(ServerConfig.DOMAIN_CONFIG_KEY, standIn != null ? standIn.getBaseUrl() : noServerUrl()).commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
