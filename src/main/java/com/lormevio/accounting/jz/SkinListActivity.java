/*
 * Lists available skins in a three-column grid, loading the list from a JSON cache file and from
 * the server at the same time. unsubscribeAll picks between the offline placeholder and the
 * content, reads skinList.json from the cache directory on an IO thread, and posts a request to
 * THEMES_URL. Two AtomicBooleans settle which source wins: the cached list is shown only if the
 * network result has not arrived yet, and the network error toast is skipped once the cache path
 * has run. Both sources go through showSkins, which marks entries whose files exist as downloaded,
 * puts the default skin first and hands the list to SkinDownloadAdapter. An app-bus subscription
 * keeps the adapter current, applies a skin when its download finishes, and closes the screen on
 * SkinChangedEvent.
 */
package com.lormevio.accounting.jz;

import okhttp3.ResponseBody;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SkinDownloadAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.event.SkinChangeEvent;
import com.lormevio.accounting.event.SkinChangedEvent;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.data.ThemeConfigResult;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Identifiable;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.OkHttpUtils;
import com.lormevio.accounting.util.ResponseCallback;
import com.lormevio.accounting.util.ServerConfig;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.skin.loader.SkinManager;
import com.skin.loader.callback.SkinApplyCallback;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

public class SkinListActivity extends BaseActivity {

    private View rootView;
    private SkinDownloadAdapter skinAdapter;
    /**
     * One file name in the cache directory, shared by the reader in unsubscribeAll and the writer
     * in cacheSkinList.
     */
    public static final String CACHE_FILE_NAME="skinList.json";
    private Logger logger=new Logger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_list);
        // applyToolbarSkin assigns rootView and skinAdapter, which unsubscribeAll and the bus
        // handler both use, so it must run first.
        applyToolbarSkin();
        unsubscribeAll();
        // The untyped observable delivers every bus event; the handler sorts them with instanceof
        // checks.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {
                if (event instanceof SkinChangeEvent) { // skin change event actions
                    SkinChangeEvent sce = ((SkinChangeEvent) event);
                    // A null skin list keeps the adapter's current list; either way the manage
                    // button's visibility is rechecked.
                    if (sce.skins != null) skinAdapter.setSkins(sce.skins);
                    applyBackground();
                } else if (event instanceof DownloadService.ProgressEvent) { // skin download events
                    DownloadService.ProgressEvent progressEvent = ((DownloadService.ProgressEvent) event);
                    skinAdapter.onDownloadEvent(progressEvent);
                    // On status 1 the downloaded file at skinDir/getCacheFileName(url) is applied;
                    // on success the posted SkinChangedEvent returns to this same handler and
                    // finishes the screen.
                    if (progressEvent.status == 1) {
                        applyBackground();
                        String name = DownloadService.getCacheFileName(progressEvent.task.getUrl());
                        File file = new File(AppUtils.getSkinDir(SkinListActivity.this), name);
                        applySkinFile(file.getAbsolutePath());
                    }
                } else if (event instanceof SkinChangedEvent) { // skin changed event action
                    // Any SkinChangedEvent closes the list, including one posted when a skin is
                    // applied from SkinDetailActivity.
                    finish();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

            }
        }));
    }

    private void applyToolbarSkin() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        rootView = findViewById(R.id.rootView);
        RecyclerView skinList = (RecyclerView) findViewById(R.id.skin_lists);
        Assert.assertNotNull(skinList);
        skinList.setLayoutManager(new GridLayoutManager(this, 3));
        final int spacing = AppUtils.dip2px(this, 10);
        skinList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Each cell gets 10dp on all sides, so neighbouring cells sit 20dp apart with 10dp
                // at the grid edges.
                outRect.set(spacing, spacing, spacing, spacing);
            }
        });
        skinAdapter = new SkinDownloadAdapter(this);
        skinList.setAdapter(skinAdapter);

        // Opens SkinManageActivity; applyBackground shows this button only when at least one skin
        // is downloaded.
        findViewById(R.id.skin_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SkinListActivity.this, SkinManageActivity.class));
            }
        });
    }

    private void applySkinFile(String skinFile) {
        // Loads the skin asynchronously; success only posts SkinChangedEvent, and failure only
        // shows a toast and logs.
        SkinManager.getInstance().loadSkin(skinFile, new SkinApplyCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(JZApp.getAppContext(), "皮肤启用失败", Toast.LENGTH_SHORT).show();
                logger.d("apply skin failed!", e);
            }

            @Override
            public void onSuccess() {
                JZApp.getEBus().post(new SkinChangedEvent());
            }
        });
    }

    /**
     * Automatic skinning is off for this screen and its toolbar; setSupportActionBar sets the
     * title colour from R.color.text_primary instead.
     */
    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    @Override
    protected boolean isToolbarSkinEnabled() {
        return false;
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.text_primary));
        }
    }

    private void applyBackground() {
        // For example, with countDownloadedSkins() returning 0 the manage button is GONE; with 1
        // or more it is VISIBLE.
        ViewFinder.findCachedView(rootView, R.id.skin_manage).setVisibility(skinAdapter.countDownloadedSkins() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Left empty: skin changes are handled through the bus subscription in onCreate instead.
     */
    @Override
    public void onSkinChanged() {
    }

    private void showSkins(final List<SkinDetailData> skins) {
        // The list is built inside an Observable composed with JZApp.workerThreadChange(), and the
        // result reaches the adapter in the subscribe action.
        addSubscription(Observable.create(new Observable.OnSubscribe<List<SkinDetailData>>() {
            @Override
            public void call(Subscriber<? super List<SkinDetailData>> subscriber) {
                List<SkinDetailData> dataList = new ArrayList<>();
                if (skins != null) {
                    // The entries are copied into a new list but are the same objects, so the
                    // flags set below also change the caller's entries.
                    dataList.addAll(skins);
                    for (SkinDetailData data : dataList) {
                        String name = DownloadService.getCacheFileName(data.getUrl());
                        File file = new File(AppUtils.getSkinDir(SkinListActivity.this), name);
                        // hasDownload is true only for an existing regular file, while savePos is
                        // set either way so SkinDetailActivity has a path to check.
                        data.setHasDownload(file.exists() && file.isFile());
                        data.setSavePos(file.getAbsolutePath());
                    }
                    // The default skin is added unless the first entry already has id 0: [0, 7]
                    // stays as it is, [7, 9] becomes [default, 7, 9], and an empty list becomes
                    // [default].
                    if (dataList.size() == 0 || dataList.get(0).getId() != 0) {
                        dataList.add(0, SkinDetailData.createDefault());
                    }
                } else {
                    // A null list, as passed when the server returns no skins, shows the default
                    // skin alone.
                    dataList.add(0, SkinDetailData.createDefault());
                }
                subscriber.onNext(dataList);
                subscriber.onCompleted();
            }
        }).compose(JZApp.workerThreadChange()).subscribe(new Action1<List<SkinDetailData>>() {
            @Override
            public void call(List<SkinDetailData> skinDetailData) {
                skinAdapter.setSkins(skinDetailData);
                applyBackground();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                showToast("加载皮肤失败:" + throwable.getMessage());
            }
        }));
    }

    private void unsubscribeAll() {
        final File cacheFile = new File(getCacheDir(), CACHE_FILE_NAME);
        boolean networkConnected = AppUtils.isNetworkAvailable(this);
        // The offline placeholder appears only with no network and no cache file; with either one,
        // the content is shown.
        if (!networkConnected&&!(cacheFile.exists() && cacheFile.isFile())) {
            // 没有网络,没有缓存；显示
            ViewFinder.findCachedView(rootView, R.id.net_off).setVisibility(View.VISIBLE);
            ViewFinder.findCachedView(rootView, R.id.content).setVisibility(View.GONE);
        } else {
            ViewFinder.findCachedView(rootView, R.id.net_off).setVisibility(View.GONE);
            ViewFinder.findCachedView(rootView, R.id.content).setVisibility(View.VISIBLE);
        }
        // The no-network toast appears even when a cache file lets the content show.
        if (!networkConnected) {
            showToast("没有网络连接...");
        }
        // isNetLoaded is set once a valid network result arrives; cacheLoaded is set when the
        // cache result arrives before that.
        final AtomicBoolean isNetLoaded = new AtomicBoolean(false);
        final AtomicBoolean cacheLoaded=new AtomicBoolean(false);
        // load from cache.
        Observable.create(new Observable.OnSubscribe<ThemeConfigResult>() {
            @Override
            public void call(Subscriber<? super ThemeConfigResult> subscriber) {
                // A missing cache file emits null, which onCachedThemes passes over without
                // showing anything.
                if (cacheFile.exists() && cacheFile.isFile()) {
                    FileInputStream fis=null;
                    try {
                        fis=new FileInputStream(cacheFile);
                        ThemeConfigResult result = new Gson().fromJson(new InputStreamReader(fis), ThemeConfigResult.class);
                        subscriber.onNext(result);
                        subscriber.onCompleted();
                    } catch (FileNotFoundException e) {
                        subscriber.onError(new NullPointerException("no cache file found!"));
                    } finally {
                        AppUtils.closeQuietly(fis);
                    }
                }else{
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object themes) {
                onCachedThemes((ThemeConfigResult) themes);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                logger.d("loadSkinList from cache failed!", e);
            }

            public void onCachedThemes(ThemeConfigResult themeConfigResult) {
                // The cache result is dropped once the network list has been loaded, so stale
                // cached data never replaces fresh data.
                if (!isNetLoaded.get()) {
                    // 网络加载没有完成；显示缓存内容。
                    cacheLoaded.set(true);
                    if(themeConfigResult!=null){
                        List<SkinDetailData> skins=themeConfigResult.getResults().getSkins();
                        showSkins(skins);
                    }
                }
            }
        });
        // load from net.
        okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();
        // The request is a form body carrying releaseVersion from BaseBuildInfo.
        builder.add("releaseVersion", BaseBuildInfo.RELEASE_VERSION);
        OkHttpUtils.enqueue(this, ServerConfig.THEMES_URL, builder, new ResponseCallback() {

            @Override
            public void onSuccess(Identifiable result) {
                onThemesLoaded((ThemeConfigResult) result);
            }

            @Override
            public Identifiable parseResponse(ResponseBody response) throws Exception {
                return parseThemes(response);
            }

            public void onThemesLoaded(ThemeConfigResult themes) {
                // Only an id of 1 counts as a usable result; any other id is logged with the
                // result's name and changes nothing on screen.
                if(themes.getId()!=1){ // 不能访问；
                    logger.d("loadSkinList from net failed! desc=%s", themes.getName());
                }else{
                    // Set before the list is shown, so a cache result arriving later is ignored.
                    isNetLoaded.set(true);

                    // cache the net skin file.
                    cacheSkinList(getContext(), themes);

                    if (themes.getResults().getSkins() != null) { // new skins and old skins showed.
                        List<SkinDetailData> dataList = new ArrayList<>(themes.getResults().getSkins());
                        showSkins(dataList);
                        // The version is stored under SP_SKIN_VERSION only when the server sent a
                        // skin list.
                        AppUtils.putPreference(getContext(), "SP_SKIN_VERSION", themes.getResults().getVersion());
                    } else { // default skin showed.
                        showSkins(null);
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                // 如果缓存已经显示；则不提示网络加载失败。
                if(!cacheLoaded.get()){
                    showToast("读取皮肤列表失败！\n"+e.getMessage());
                    logger.d("loadSkinList from net failed!", e);
                }
            }

            public ThemeConfigResult parseThemes(ResponseBody response) throws Exception {
                return new Gson().fromJson(new InputStreamReader(response.byteStream()), ThemeConfigResult.class);
            }
        });
    }

    /**
     * Writes the whole ThemeConfigResult as JSON into cacheDir/skinList.json on an IO thread,
     * replacing the old content; a write error is only logged.
     */
    public static void cacheSkinList(final Context context,final ThemeConfigResult skins){
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                File cacheFile = new File(context.getCacheDir(), CACHE_FILE_NAME);
                BufferedWriter bw=null;
                try {
                    bw=new BufferedWriter(new FileWriter(cacheFile));
                    new Gson().toJson(skins, bw);
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }finally {
                    // Closes the writer on both the success and failure paths, since the finally
                    // block runs either way.
                    okhttp3.internal.Util.closeQuietly(bw);
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onNext(Object o) {
                onSaved((Boolean) o);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                new Logger().d("cache skin list file failed! ", throwable);
            }

            public void onSaved(Boolean result){

            }
        });
    }
}
