package com.skin.loader;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.skin.loader.base.SkinBaseActivity;
import com.skin.loader.callback.SkinApplyCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the skin loader library's SkinManager (obfuscated in the app as com.e.a.d), which
 * no registry serves. Written from the app's callers.
 * <p>
 * A skin is an APK file whose resources replace the app's own resources of the same name. The
 * manager keeps the current skin (none = the default skin), saves its path in SharedPreferences
 * so it is loaded again at the next start, answers resources by name through SkinResources, and
 * calls onSkinChanged() on every live SkinBaseActivity when the skin changes.
 */
public class SkinManager {

    private static final String PREF_NAME = "skin_loader";
    private static final String KEY_SKIN_PATH = "skin_path";

    private static SkinManager instance;

    private Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SkinResources resources = new SkinResources(this);
    /**
     * Resource name the app asks for -> resource name inside the skin package. Only used while a
     * skin package is loaded; names not in the map are looked up as they are.
     */
    private final Map<String, String> skinMap = new HashMap<>();
    private final List<SkinBaseActivity> activities = new ArrayList<>();

    private String skinPath;
    private String skinPackage;
    private Resources skinResources;

    private SkinManager() {
    }

    public static synchronized SkinManager getInstance() {
        if (instance == null) {
            instance = new SkinManager();
        }
        return instance;
    }

    /**
     * Keeps the application context and loads the skin saved by the last loadSkin. A saved skin
     * that can no longer be loaded is forgotten and the default skin is used.
     */
    public void init(Application application) {
        context = application.getApplicationContext();
        String path = getPreferences().getString(KEY_SKIN_PATH, null);
        if (!TextUtils.isEmpty(path)) {
            try {
                SkinPackage skin = readSkinPackage(path);
                apply(path, skin);
            } catch (Exception e) {
                getPreferences().edit().remove(KEY_SKIN_PATH).apply();
            }
        }
    }

    public SkinResources getResources() {
        return resources;
    }

    /**
     * Reads the skin package on a worker thread. On the main thread it then becomes the current
     * skin, is saved, the activities are told and callback.onSuccess runs; a package that cannot
     * be read leaves the current skin and reports callback.onError.
     */
    public void loadSkin(final String path, final SkinApplyCallback callback) {
        if (callback != null) {
            callback.onStart();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final SkinPackage skin = readSkinPackage(path);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            apply(path, skin);
                            getPreferences().edit().putString(KEY_SKIN_PATH, path).apply();
                            notifySkinChanged();
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(e);
                            }
                        }
                    });
                }
            }
        }, "skin-loader").start();
    }

    /**
     * Drops the loaded skin package, forgets the saved path and tells the activities.
     */
    public void restoreDefaultSkin() {
        skinPath = null;
        skinPackage = null;
        skinResources = null;
        getPreferences().edit().remove(KEY_SKIN_PATH).apply();
        notifySkinChanged();
    }

    public boolean isExternalSkin() {
        return skinResources != null;
    }

    /**
     * @return the file path of the loaded skin package, null for the default skin
     */
    public String getSkinPath() {
        return skinPath;
    }

    /**
     * @return the package name of the loaded skin package, null for the default skin
     */
    public String getCurrentSkinPackage() {
        return skinPackage;
    }

    public Map<String, String> getSkinMap() {
        return skinMap;
    }

    public void attach(SkinBaseActivity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void detach(SkinBaseActivity activity) {
        activities.remove(activity);
    }

    Context getContext() {
        return context;
    }

    Resources getSkinResources() {
        return skinResources;
    }

    String getSkinPackageName() {
        return skinPackage;
    }

    private void apply(String path, SkinPackage skin) {
        skinPath = path;
        skinPackage = skin.packageName;
        skinResources = skin.resources;
    }

    private void notifySkinChanged() {
        // A copy, since an activity may finish itself from onSkinChanged.
        for (SkinBaseActivity activity : new ArrayList<>(activities)) {
            activity.onSkinChanged();
        }
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private SkinPackage readSkinPackage(String path) throws Exception {
        if (context == null) {
            throw new IllegalStateException("SkinManager.init was not called");
        }
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            throw new IllegalArgumentException("skin file not found: " + path);
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null || info.applicationInfo == null) {
            throw new IllegalArgumentException("not a skin package: " + path);
        }
        info.applicationInfo.sourceDir = path;
        info.applicationInfo.publicSourceDir = path;
        Resources res = pm.getResourcesForApplication(info.applicationInfo);
        return new SkinPackage(info.packageName, res);
    }

    private static class SkinPackage {
        final String packageName;
        final Resources resources;

        SkinPackage(String packageName, Resources resources) {
            this.packageName = packageName;
            this.resources = resources;
        }
    }
}
