/*
 * Shows the skins whose archives are already in the skin directory in a three-column grid, and
 * provides static routines that keep those archives up to date. The screen reads the cached
 * skinList.json and requests the list from the server at the same time. Two shared flags decide
 * which result is applied. Both paths end in loadSkins, which checks each entry against the disk
 * and passes only the present ones to the adapter. The static applyToolbarSkin runs once per build
 * version and re-queues downloads. applyBackground must run off the main thread and re-downloads
 * each skin whose archive already exists.
 */
package com.lormevio.accounting.jz;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SkinManageAdapter;
import com.lormevio.accounting.event.SkinChangeEvent;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.data.ThemeConfigResult;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OkHttpUtils;
import com.lormevio.accounting.util.ResponseCallback;
import com.lormevio.accounting.util.ServerConfig;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.skin.loader.SkinManager;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SkinManageActivity extends BaseActivity {

    /**
     * Sets hasDownload and savePos on the passed entries in place, then hands the adapter a new
     * list that holds only the downloaded ones; the subscription is registered with
     * addSubscription.
     */
    private void loadSkins(final List<SkinDetailData> skins){
        addSubscription(Observable.create(new Observable.OnSubscribe<List<SkinDetailData>>() {
            @Override
            public void call(Subscriber<? super List<SkinDetailData>> subscriber) {
                for(SkinDetailData sd: skins){
                    // The file name comes from the skin URL through
                    // DownloadService.getCacheFileName, the same naming the update paths below
                    // use. An entry counts as downloaded only when a plain file with that name
                    // exists, so a directory with that name does not count.
                    String archiveName = DownloadService.getCacheFileName(sd.getUrl());
                    File skinFile = new File(AppUtils.getSkinDir(SkinManageActivity.this), archiveName);
                    sd.setHasDownload(skinFile.exists() && skinFile.isFile());
                    // savePos is set even for entries with no archive on disk, but the map step
                    // below drops those entries.
                    sd.setSavePos(skinFile.getAbsolutePath());
                }
                subscriber.onNext(skins);
                subscriber.onCompleted();
            }
        }).map(new Func1<List<SkinDetailData>, List<SkinDetailData>>() {
            @Override
            public List<SkinDetailData> call(List<SkinDetailData> skinList) {
                // For example, five skins with two archives on disk give a two-element list. An
                // empty result leaves the adapter with no items, and the SkinChangeEvent handler
                // in onCreate finishes the screen in that case.
                List<SkinDetailData> filtered = new ArrayList<>();
                for(SkinDetailData sd: skinList){
                    if(sd.isHasDownload()){
                        filtered.add(sd);
                    }
                }
                return filtered;
            }
        }).compose(JZApp.workerThreadChange()).subscribe(new Action1<List<SkinDetailData>>() {
            @Override
            public void call(List<SkinDetailData> skinDetailDatas) {
                adapter.setSkins(skinDetailDatas);
            }
        }));
    }

    /**
     * Assigned in onCreate before the first load; every loadSkins result writes into it.
     */
    SkinManageAdapter adapter;

    /**
     * Despite its name, this starts two loads of the skin list: the cache file on the io
     * scheduler, and a POST to THEMES_URL. A network success is always applied, so it replaces a
     * list that came from the cache first. A cache result is dropped once the network list has
     * arrived.
     */
    private void unsubscribeAll(){
        final File cacheFile = new File(getCacheDir(), "skinList.json");
        // Shared by the cache observer and the network callback, so each side can see whether the
        // other has already delivered.
        final AtomicBoolean netLoaded = new AtomicBoolean(false);
        final AtomicBoolean cacheLoaded = new AtomicBoolean(false);
        Observable.create(new Observable.OnSubscribe<ThemeConfigResult>() {
            @Override
            public void call(Subscriber<? super ThemeConfigResult> subscriber) {
                // With no cache file, null is emitted instead of an error. onNext still counts
                // that as a finished cache load, which also suppresses the network-failure toast.
                if(cacheFile.exists() && cacheFile.isFile()){
                    FileInputStream fileInputStream = null;
                    try {
                        fileInputStream = new FileInputStream(cacheFile);
                        ThemeConfigResult result = new Gson().fromJson(new InputStreamReader(fileInputStream),
                                ThemeConfigResult.class);
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    } catch (FileNotFoundException e){
                        subscriber.onError(new NullPointerException("no cache file found!"));
                    } finally {
                        AppUtils.closeQuietly(fileInputStream);
                    }
                } else {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ThemeConfigResult>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                helper.error("loadSkinList from cache failed!", e);
            }

            @Override
            public void onNext(ThemeConfigResult themeList) {
                // Stops an older cached list from overwriting a network list that was already
                // shown.
                if(netLoaded.get()){
                    // 网络加载已完成，无需处理
                    return;
                }
                cacheLoaded.set(true);
                if(themeList != null){
                    List<SkinDetailData> list = themeList.getResults().getSkins();
                    loadSkins(list);
                }
            }
        });

        // The form carries the build's release version as its only field.
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("releaseVersion", BaseBuildInfo.RELEASE_VERSION);
        OkHttpUtils.enqueue(this, ServerConfig.THEMES_URL, builder,
                new ResponseCallback<ThemeConfigResult>() {
                    @Override
                    public ThemeConfigResult parseResponse(ResponseBody response) throws Exception {
                        return new Gson().fromJson(new InputStreamReader(response.byteStream()), ThemeConfigResult.class);
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        // The network failure is shown only when the cache path has not marked
                        // itself loaded, so a screen already filled from cache shows no toast.
                        if(!cacheLoaded.get()){
                            // 缓存未完成，仅提示网络访问失败！
                            showToast("读取皮肤列表失败！\n" + exception.getMessage());
                            helper.error("loadSkinList from net failed!", exception);
                        }
                    }

                    @Override
                    public void onSuccess(ThemeConfigResult result) {
                        // A result id other than 1 is treated as a server failure, and its name is
                        // logged as the description. netLoaded stays false, so a later cache
                        // result can still fill the screen.
                        if(result.getId() != 1){
                            helper.error("loadSkinList from net failed! desc=%s", result.getName());
                            return;
                        }
                        // Set before loadSkins so that a cache result arriving afterwards is
                        // ignored.
                        netLoaded.set(true);
                        SkinListActivity.cacheSkinList(getApplicationContext(),  result);
                        List<SkinDetailData> list = result.getResults().getSkins();
                        // 加载完成后更新皮肤版本号
                        AppUtils.putPreference(getContext(), "SP_SKIN_VERSION", result.getResults().getVersion());
                        loadSkins(list);
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_manage);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        RecyclerView skinItemRecyclerView = (RecyclerView) findViewById(R.id.skin_items);
        // The grid has three columns.
        skinItemRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // Converted from dp to px once and captured by the decoration. Each item is inset by this
        // amount on all four sides, so neighbouring items end up 20dp apart.
        final int padding = AppUtils.dip2px(SkinManageActivity.this, 10);
        skinItemRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(padding, padding, padding, padding);
            }
        });
        adapter = new SkinManageAdapter(this);
        skinItemRecyclerView.setAdapter(adapter);
        // 监听皮肤列表改变事件
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                // Any SkinChangeEvent that finds the adapter empty closes the screen.
                if(o instanceof SkinChangeEvent){
                    // 若无可用皮肤了，直接finish被退
                    if(adapter.getItemCount() == 0){
                        finish();
                    }
                } else if(o instanceof DownloadService.ProgressEvent){
                    DownloadService.ProgressEvent event = (DownloadService.ProgressEvent) o;
                    // A ProgressEvent with status 1 reloads both the cache and the network list.
                    // Other statuses are ignored.
                    if(event.status == 1){
                        unsubscribeAll();
                    }
                }
            }
        }, new Action1<Throwable>() {
            // Bus errors are swallowed. In RxJava an error still ends this subscription, so no
            // later events are handled.
            @Override
            public void call(Throwable throwable) {

            }
        }));
        // The first load runs only after the adapter is assigned, because loadSkins writes into
        // it.
        unsubscribeAll();
    }

    /**
     * This hook and isSkinEnabled both return false, so this screen reports skinning as off to
     * BaseActivity.
     */
    @Override
    protected boolean isToolbarSkinEnabled() {
        return false;
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        // The toolbar is handed straight to the AppCompat delegate. The up arrow and the title
        // colour are set only when an action bar results.
        getDelegate().setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.text_primary));
        }
    }

    /**
     * 检查皮肤更新，每个版本仅调用一次！
     */
    public static void applyToolbarSkin() {
        // Uses the application context because this runs from other screens and keeps working on
        // the io scheduler after the caller returns.
        final Context context = JZApp.getAppContext();
        // The flag defaults to true and is cleared before any async work, so the reset and
        // re-download run at most once per BUILD_VERSION, even if the work fails.
        String skinApplyed = "SKIN_" + BaseBuildInfo.BUILD_VERSION;
        if(AppUtils.getSpBoolean(context, skinApplyed, true)){
            // The current skin package is read before restoreDefaultSkin, so the archive that
            // matches it can still be found later.
            final String currentSkin = SkinManager.getInstance().getCurrentSkinPackage();
            SkinManager.getInstance().restoreDefaultSkin();
            AppUtils.putSpValue(context, skinApplyed, false);
            // The default of -1 means no archive on disk matched the current skin, so no download
            // gets the apply callback.
            final AtomicInteger defaultSkinIdHolder = new AtomicInteger(-1);
            final AtomicBoolean syncAllHolder = new AtomicBoolean(true);

            Observable.create(new Observable.OnSubscribe<ThemeConfigResult>() {
                @Override
                public void call(Subscriber<? super ThemeConfigResult> subscriber) {
                    boolean wifi = AppUtils.isWifiConnected(context);
                    boolean autoSyncOn = AppUtils.isAutoSyncEnabled(context);
                    String syncAllNetPref = AppUtils.getPreference(JZApp.getAppContext(), "SP_KEY_SYNC_ALL_NET");
                    // syncAll is true when auto-sync is on, or when the preference exists and is
                    // not "true". For example, with auto-sync off, "false" gives true, while
                    // "true" or a missing value gives false.
                    syncAllHolder.set(autoSyncOn || (syncAllNetPref != null && !"true".equals(syncAllNetPref)));
                    File cacheFile = new File(context.getCacheDir(), "skinList.json");
                    // The list is read only on Wi-Fi with a cache file present. Otherwise null
                    // flows through map to onNext, which still empties the skin directory but
                    // queues nothing.
                    if(wifi && cacheFile.exists() && cacheFile.isFile()){
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(cacheFile);
                            ThemeConfigResult skinList = new Gson().fromJson(new InputStreamReader(fis),
                                    ThemeConfigResult.class);
                            subscriber.onNext(skinList);
                        } catch (FileNotFoundException e) {
                            subscriber.onError(e);
                        } finally {
                            AppUtils.closeQuietly(fis);
                        }
                        subscriber.onCompleted();
                    } else {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                }
            }).map(new Func1<ThemeConfigResult, List<Integer>>() {
                @Override
                public List<Integer> call(ThemeConfigResult themeList) {
                    if(themeList == null){
                        // 仅wifi下才自动更新
                        return null;
                    }
                    // Maps archive file name to skin id. If two skins share a file name, the later
                    // id wins.
                    Map<String, Integer> map = new HashMap<>();
                    for(SkinDetailData detail: themeList.getResults().getSkins()){
                        map.put(DownloadService.getCacheFileName(detail.getUrl()), detail.getId());
                    }
                    File themeDir = AppUtils.getSkinDir(JZApp.getAppContext());
                    if(themeDir != null && themeDir.exists() && themeDir.isDirectory()){
                        List<Integer> needDownload = new ArrayList<>(map.size());
                        // The current skin is placed at index 0 and the others are appended only
                        // when syncAll is true. For example, files a, b and c with b current give
                        // [b, a, c], or just [b] without syncAll. Files not in the list are
                        // ignored.
                        for(File f: themeDir.listFiles()){
                            if(map.containsKey(f.getName())){
                                // Each matching archive is parsed with PackageManager to compare
                                // its package name against the current skin.
                                if(!TextUtils.isEmpty(currentSkin) && currentSkin.equals(getArchivePackageName(context, f))){
                                    // 当前使用的皮肤，默认优先下载
                                    needDownload.add(0, map.get(f.getName()));
                                    // 当前用户默认皮肤Id
                                    defaultSkinIdHolder.set(map.get(f.getName()));
                                } else if(syncAllHolder.get()){
                                    // 其他皮肤仅在允许全部下载时补下载
                                    needDownload.add(map.get(f.getName()));
                                }
                            }
                        }
                        return needDownload;
                    } else {
                        return null;
                    }
                }
            }).subscribeOn(Schedulers.io()).subscribe(new Subscriber<List<Integer>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    new Logger().error("checkSkinUpdate failed!", e);
                    // Even after a failure the skin directory is emptied.
                    clearSkinDir();
                }

                @Override
                public void onNext(List<Integer> downloadList) {
                    // The id list was built from the files on disk, and only then are all files
                    // deleted, so every kept skin is fetched fresh.
                    clearSkinDir();
                    if(downloadList != null && downloadList.size() > 0){
                        reDownloadSkins(JZApp.getAppContext(), downloadList, defaultSkinIdHolder.get());
                    }
                }

                private void clearSkinDir(){
                    File skinDir = AppUtils.getSkinDir(JZApp.getAppContext());
                    if(skinDir != null && skinDir.exists() && skinDir.isDirectory()){
                        for(File f: skinDir.listFiles()){
                            f.delete();
                        }
                    }
                }
            });
        }
    }

    /**
     * 获取指定PackageName
     * @param context 上下文
     * @param file 要解析的安装包
     * @return String 包名
     */
    private static String getArchivePackageName(Context context, File file) {
        // Returns null when PackageManager cannot parse the archive.
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
        return packageInfo != null? packageInfo.packageName:null;
    }

    private static void reDownloadSkins(final Context context, final List<Integer> downloadList,
                                        final int defaultSkinId) {
        // Only skin ids were collected, so the server list is requested again to get their URLs.
        if(downloadList != null){
            new Logger().info("reDownloadAllSkins， 默认皮肤Id=%d, 已下载皮肤Ids=%s", defaultSkinId, Arrays.toString(downloadList.toArray()));
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("releaseVersion", BaseBuildInfo.RELEASE_VERSION);
            OkHttpUtils.enqueue(context, ServerConfig.THEMES_URL, builder,
                    new ResponseCallback<ThemeConfigResult>() {
                @Override
                public ThemeConfigResult parseResponse(ResponseBody response) throws Exception {
                    return new Gson().fromJson(new InputStreamReader(response.byteStream()), ThemeConfigResult.class);
                }

                @Override
                public void onFailure(Exception exception) {

                }

                @Override
                public void onSuccess(ThemeConfigResult result) {
                    if(result.getId() != 1){
                        new Logger().error("loadSkinList from net failed! desc=%s", result.getName());
                        return;
                    }
                    AppUtils.putPreference(JZApp.getAppContext(), "SP_SKIN_VERSION", result.getResults().getVersion());
                    SkinListActivity.cacheSkinList(context, result);
                    List<SkinDetailData> list = result.getResults().getSkins();
                    // Downloads are queued in the server list's order. Only whether an id is in
                    // downloadList matters, not its position there.
                    if(downloadList.size() > 0){
                        // The target is the app's external files directory named "skins".
                        File skinDir = context.getExternalFilesDir("skins");
                        for(SkinDetailData sd: list){
                            if(downloadList.contains(sd.getId())){
                                DownloadService.DownloadTask dt = new DownloadService.DownloadTask(sd.getUrl())
                                        .setTargetDir(skinDir)
                                        .setShowNotification(true)
                                        .setFileName(sd.getName() + "皮肤");
                                // Only the download whose id equals defaultSkinId gets a callback,
                                // which applies the skin through SkinManager once the file
                                // arrives.
                                if(sd.getId() == defaultSkinId){
                                    dt.setCallback(new DownloadService.DownloadCallback() {
                                        @Override
                                        public void onDownloaded(File file) {
                                            SkinManager.getInstance().loadSkin(file.getAbsolutePath(), null);
                                        }
                                    });
                                }
                                DownloadService.enqueueDownload(context, dt);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 自动检查并更新本地缓存的皮肤
     */
    public static void applyBackground(){
        // The request below uses blocking execute, so calling this on the main thread throws at
        // once.
        if(Looper.getMainLooper() == Looper.myLooper()){
            throw new RuntimeException("不能在UI线程调用此方法");
        }
        // Nothing happens unless auto-sync is enabled.
        if(!AppUtils.isAutoSyncEnabled(JZApp.getAppContext())){
            return;
        }
        FormBody.Builder params = new FormBody.Builder();
        params.add("releaseVersion", BaseBuildInfo.RELEASE_VERSION);
        final Logger logger = new Logger("SKIN_UPDATE");
        Request request = new Request.Builder().url(ServerConfig.THEMES_URL).post(params.build()).build();
        Response response = null;
        try {
            // The timer covers only the execute call, not the body parsing.
            final long startTime = System.currentTimeMillis();
            response = JZApp.getOkHttpClient().newCall(request).execute();
            if(!response.isSuccessful()){
                logger.error("get skin list failed! resCode=" + response.code());
                return;
            }
            long time = System.currentTimeMillis() - startTime;
            // For example, 2300ms cancels the update and 1999ms proceeds.
            if(time >= 2000){
                // 请求网络皮肤列表耗时大于2s的请求，均认为网络不佳，取消皮肤更新
                logger.error("网络状态不佳，取消更新皮肤文件->获取皮肤列表耗时%dms", time);
                return;
            }
            // The body stream is parsed directly, and the response is closed in the finally block.
            ThemeConfigResult result = new Gson().fromJson(new InputStreamReader(response.body().byteStream()), ThemeConfigResult.class);
            if(result.getId() != 1){
                logger.error("result code=%d, desc=%s", result.getId(), result.getName());
                return;
            }
            List<SkinDetailData> list = result.getResults().getSkins();
            // 加载完成后更新皮肤版本号
            AppUtils.putPreference(JZApp.getAppContext(), "SP_SKIN_VERSION", result.getResults().getVersion());
            // 皮肤检查规则：下载的文件能解析出包名才可用
            DownloadService.FileChecker checker = new DownloadService.FileChecker() {
                @Override
                public boolean check(File targetFile) {
                    if(targetFile == null || !targetFile.isFile() || !targetFile.exists()){
                        return false;
                    }
                    try {
                        PackageInfo packageInfo = JZApp.getAppContext().getPackageManager().getPackageArchiveInfo(targetFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        return !(packageInfo == null || TextUtils.isEmpty(packageInfo.packageName));
                    } catch (Exception e){
                        logger.error("check file failed!", e);
                    }
                    return false;
                }
            };
            for(SkinDetailData sd: list){
                String archiveName = DownloadService.getCacheFileName(sd.getUrl());
                File skinFile = new File(AppUtils.getSkinDir(JZApp.getAppContext()), archiveName);
                // Only skins whose archive is already on disk are downloaded again, into the same
                // directory and with the checker attached.
                if(skinFile.exists() || skinFile.isFile()){
                    // 更新皮肤文件
                    DownloadService.DownloadTask dt = new DownloadService.DownloadTask(sd.getUrl())
                            .setTargetDir(AppUtils.getSkinDir(JZApp.getAppContext()))
                            .setFileName(sd.getName() + "皮肤")
                            .setShowNotification(true)
                            .setChecker(checker);
                    DownloadService.enqueueDownload(JZApp.getAppContext(), dt);
                }
            }
        } catch (Exception e){
            // Any failure, including parse errors and null dereferences, is only logged.
            logger.error("autoCheckAndUpdateDownloadedSkins failed!", e);
        } finally {
            AppUtils.closeQuietly(response);
        }
    }

}
