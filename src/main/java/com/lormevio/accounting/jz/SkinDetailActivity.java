/*
 * Shows one skin's details (thumbnail, name, size, description and a horizontal preview strip) and
 * lets the user download or apply that skin. onCreate reads SkinDetailData from the intent and
 * computes inUse by comparing the skin's save path with SkinManager's current skin path. It then
 * builds the views, binds the data and sets the button text, and finally subscribes to
 * DownloadService progress events for this skin's URL. A click on the download button either
 * applies an already downloaded skin or queues a download; a click on the progress bar calls
 * DownloadService.claimTask. Applying a skin posts SkinChangedEvent on the app bus and finishes
 * the activity.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SkinDownloadAdapter;
import com.lormevio.accounting.adapter.SkinPreviewAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.event.SkinChangedEvent;
import com.lormevio.accounting.data.SkinDetailData;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageTransforms;
import com.lormevio.accounting.ui.CHProgressBar;
import com.skin.loader.SkinManager;
import com.skin.loader.callback.SkinApplyCallback;
import com.squareup.picasso.Picasso;

import java.io.File;

import junit.framework.Assert;

public class SkinDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Key written by createIntent and read back in onCreate; the SkinDetailData travels as a
     * Parcelable extra.
     */
    static final String PARAM_SKIN_DETAIL_DATA_KEY = "PARAM_SKIN_DETAIL_DATA";

    private View rootView;
    private SkinDetailData skinData;
    private SkinPreviewAdapter previewAdapter;

    /**
     * True when the displayed skin is the one SkinManager currently has applied; recomputed in
     * onSkinChanged and read by refreshButtons and refreshStatusText.
     */
    private boolean inUse;

    public static Intent createIntent(Context context, SkinDetailData sdd) {
        // Rejects nulls at the caller so the failure shows where the intent is built rather than
        // later in onCreate.
        if (context == null || sdd == null) throw new IllegalArgumentException("context or sdd is null!");
        Intent intent = new Intent(context, SkinDetailActivity.class);
        intent.putExtra(PARAM_SKIN_DETAIL_DATA_KEY, sdd);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skin_detail);
        skinData = getIntent().getParcelableExtra(PARAM_SKIN_DETAIL_DATA_KEY);
        if (skinData == null) throw new IllegalArgumentException("未传入 PARAM_SKIN_DETAIL_DATA 参数");
        // skinData must be read first: applyBackground reads it and may fill in savePos, which
        // refreshButtons later turns into a File.
        inUse = applyBackground();
        // Sets rootView, which bindData, refreshButtons and updateDownloadState all pass to
        // ViewFinder.findCachedView, so this must run before them.
        unsubscribeAll();
        bindData(skinData);
        refreshButtons();
        // Registers the download progress subscription last, once every view it updates is in
        // place.
        applyToolbarSkin();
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
    protected void onDestroy() {
        if (previewAdapter != null) previewAdapter.release();
        super.onDestroy();
    }

    private void applyToolbarSkin() {
        addSubscription(JZApp.getEBus().toObservable(DownloadService.ProgressEvent.class).subscribe(new Action1<DownloadService.ProgressEvent>() {
            @Override
            public void call(DownloadService.ProgressEvent progressEvent) {
                // Events for other URLs are ignored, so downloads of other skins leave this screen
                // untouched.
                if (skinData.getUrl().equals(progressEvent.task.getUrl())) {
                    switch (progressEvent.status) {
                        // Status 0 shows the progress bar; status 1 sets hasDownload, restores the
                        // button and applies the skin at once; statuses 2 and 3 return to the
                        // button, whose text then depends on hasDownload.
                        case 0:
                            updateDownloadState(true, progressEvent.progress);
                            break;
                        case 1:
                            skinData.setHasDownload(true);
                            updateDownloadState(false, 1f);
                            applySkin();
                            break;
                        case 2:
                        case 3:
                            updateDownloadState(false, progressEvent.progress);
                            break;
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

            }
        }));
    }

    private boolean applyBackground() {
        if (skinData == null) return false;
        SkinManager sm = SkinManager.getInstance();
        // The default skin (id 0) counts as in use whenever SkinManager has no external skin
        // loaded; every other case compares file paths.
        if (skinData.getId() == 0 && !sm.isExternalSkin()) {
            return true;
        } else {
            String savePos = skinData.getSavePos();
            // With no savePos, the path is derived from the URL's cache file name inside the skin
            // directory and stored back, so any skin with a non-zero id leaves here with a
            // non-empty savePos.
            if (TextUtils.isEmpty(savePos)) {
                String name = DownloadService.getCacheFileName(skinData.getUrl());
                savePos = new File(AppUtils.getSkinDir(this), name).getAbsolutePath();
                skinData.setSavePos(savePos);
            }
            return savePos.equals(sm.getSkinPath());
        }
    }

    /**
     * @param inDownload 是否正在下载
     * @param progress   download progress
     */
    private void updateDownloadState(boolean inDownload, float progress) {
        TextView button = ViewFinder.findCachedView(rootView, R.id.skin_download);
        CHProgressBar progressBar = ViewFinder.findCachedView(rootView, R.id.skin_progress);
        if (inDownload) {
            // A negative progress means the download is not yet running: onClick passes -1 right
            // after queueing, so the bar spins indeterminately until the first real progress
            // event.
            if (progress >= 0) {
                // 处于下载状态
                button.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                progressBar.setIndeterminate(false);
            } else {
                // 可能在排队等待下载
                button.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
            }
        } else {
            // Outside a download, hasDownload decides between an apply button with a refreshed
            // status text and a download button.
            if (skinData.isHasDownload()) {
                button.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                button.setText("启用");
                refreshStatusText();
            } else {
                button.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                button.setText("下载");
            }
        }
    }

    private void unsubscribeAll() {
        rootView = findViewById(R.id.rootView);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        RecyclerView previewView = (RecyclerView) findViewById(R.id.skin_preview_images);
        Assert.assertNotNull(previewView);
        // A horizontal list; each side gets 5dp, so neighbouring images sit 10dp apart with 5dp at
        // each end.
        previewView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        previewAdapter = new SkinPreviewAdapter(this);
        previewAdapter.setImages(skinData.getImages());
        previewView.setAdapter(previewAdapter);
        final int spacing = AppUtils.dip2px(this, 5);
        previewView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = spacing;
                outRect.right = spacing;
            }
        });

        // Both views share this activity's onClick, which tells them apart by view id.
        findViewById(R.id.skin_progress).setOnClickListener(this);
        findViewById(R.id.skin_download).setOnClickListener(this);
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        // Hands the toolbar to the AppCompat delegate, then enables the up arrow and sets the
        // title colour; refreshButtons calls it again.
        getDelegate().setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.text_primary));
        }
    }

    @Override
    public void onSkinChanged() {
        // inUse is recomputed before refreshButtons reads it.
        inUse = applyBackground();
        super.onSkinChanged();
        refreshButtons();
    }

    private void refreshButtons() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        TextView button = ViewFinder.findCachedView(rootView, R.id.skin_download);
        // While in use, both the button and the progress bar are disabled, so neither click path
        // can run.
        if (inUse) {
            button.setText("使用中");
            button.setEnabled(false);
            ViewFinder.findCachedView(rootView, R.id.skin_progress).setEnabled(false);
        } else {
            // getId() is checked first, so the default skin never reaches the File check; a
            // non-default skin shows download only when its file is absent.
            if (skinData.getId() != 0 && !new File(skinData.getSavePos()).exists()) {
                button.setText("下载");
            } else {
                button.setText("启用");
            }
        }
        refreshStatusText();
    }

    private void refreshStatusText() {
        TextView statusView = ViewFinder.findCachedView(rootView, R.id.skin_status);
        if (inUse) {
            statusView.setText("使用中");
        } else {
            statusView.setText(skinData.isHasDownload() ? "已下载" : "免费");
        }
    }

    public void bindData(SkinDetailData skinData) {
        ImageView previewView = ViewFinder.findCachedView(rootView, R.id.skin_preview);
        int radius = AppUtils.dip2px(this, 10);
        // Picasso loads the thumbnail with a placeholder, fits it to the view and rounds its
        // corners by 10dp.
        Picasso.with(this).load(Uri.parse(skinData.getThumbUrl())).placeholder(R.drawable.bg_skin_image_placeholder).fit().transform(new ImageTransforms.RoundCornerTransformation(radius)).into(previewView);
        ((TextView) ViewFinder.findCachedView(rootView, R.id.skin_name)).setText(skinData.getName());
        ((TextView) ViewFinder.findCachedView(rootView, R.id.skin_size)).setText(skinData.getSize());
        ((TextView) ViewFinder.findCachedView(rootView, R.id.skin_desc)).setText(skinData.getDesc());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skin_download:
                // A downloaded skin is applied directly; otherwise a download is queued only when
                // the network is available.
                if (skinData.isHasDownload()) {
                    applySkin();
                } else {
                    if (AppUtils.isNetworkAvailable(this)) {
                        // The task saves to the app's external "skins" directory, names the file
                        // after the skin name, and shows a notification.
                        DownloadService.enqueueDownload(this, new DownloadService.DownloadTask(skinData.getUrl()).setTargetDir(getExternalFilesDir("skins")).setFileName(skinData.getName() + "皮肤").setShowNotification(true));
                        updateDownloadState(true, -1);
                    } else {
                        showToast("请检查网络连接...");
                    }
                }
                break;
            case R.id.skin_progress:
                // A tap on the progress bar passes the URL to claimTask and resets the UI to the
                // button with progress 0.
                DownloadService.claimTask(skinData.getUrl());
                updateDownloadState(false, 0);
                break;
        }
    }

    private void applySkin() {
        // The report is sent before the hasDownload check, so it runs even when nothing is
        // applied.
        SkinDownloadAdapter.reportSkinOpen(skinData);
        if (skinData.isHasDownload()) {
            // The default skin is restored synchronously and the screen closes at once; other
            // skins load asynchronously and the screen closes only in onSuccess, while onError
            // shows a toast and leaves it open.
            if (skinData.getId() == 0) {
                SkinManager.getInstance().restoreDefaultSkin();
                refreshStatusText();
                JZApp.getEBus().post(new SkinChangedEvent());
                finish();
            } else {
                SkinManager.getInstance().loadSkin(skinData.getSavePos(), new SkinApplyCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onError(Exception e) {
                        Toast.makeText(JZApp.getAppContext(), "皮肤启用失败", Toast.LENGTH_SHORT).show();
                        helper.d("apply skin failed!", e);
                    }

                    @Override
                    public void onSuccess() {
                        JZApp.getEBus().post(new SkinChangedEvent());
                        finish();
                    }
                });
            }
        }
    }
}
