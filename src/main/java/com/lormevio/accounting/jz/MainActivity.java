/*
 * Runs the app's main screen: a four-page ViewPager with a custom tab bar, and a start-side drawer
 * that shows the user's account books in a grid, income and expense totals, and an optional
 * banner. onCreate wires the views, then loads books, totals, banner config and announcements, and
 * subscribes to the app event bus, whose events reload or restyle parts of the screen. Book edit
 * mode is shared state spread over the adapter mode, the manager label, the delete bar and the
 * banner container; it is entered from the manager button and always left through
 * exitBooksEditMode. Several prompts are layered on top: a login hint on create, an invitation
 * popup two seconds after a fresh start, and a forced-update dialog checked on every resume.
 */
package com.lormevio.accounting.jz;

import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.FormBody;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AccountBooksAdapter;
import com.lormevio.accounting.adapter.MainPagerAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.BannerData;
import com.lormevio.accounting.data.MessageData;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.AccountErrorEvent;
import com.lormevio.accounting.event.AccountEvent;
import com.lormevio.accounting.event.BannerRefreshEvent;
import com.lormevio.accounting.event.BooksChangedEvent;
import com.lormevio.accounting.event.DrawerOpenEvent;
import com.lormevio.accounting.event.ReloadDataEvent;
import com.lormevio.accounting.event.SkinChangedEvent;
import com.lormevio.accounting.event.StatusBarStyleChangedEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.ui.ColorDrawableBuilder;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ServerConfig;
import com.google.gson.Gson;
import com.skin.loader.SkinManager;
import com.skin.loader.SkinResources;
import com.squareup.picasso.Picasso;
import com.youyu.yystat.StatAgent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * One onClick switch handles every tab, drawer and banner view registered in initViews, so a new
 * clickable view needs both a setOnClickListener call there and a case here.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for AddBookTypeActivity, used both for creating and for editing a book;
     * onActivityResult reads the returned book under PARAM_BOOK_TYPE.
     */
    private static final int REQUEST_ADD_BOOK_TYPE = 0x10;

    /**
     * Request code for SyncLoadingActivity, started from onNewIntent; a RESULT_OK return shows the
     * loading dialog and posts ReloadDataEvent.
     */
    private static final int REQUEST_SYNC_LOADING = 0x11;

    private static final String PARAM_BOOK_TYPE = "PARAM_BOOK_TYPE";

    private ViewPager viewPager;
    private View pagerTitles;
    private DrawerLayout drawerLayout;
    private RecyclerView booksRecyclerView;
    private AccountBooksAdapter booksAdapter;
    /**
     * Holds the most recent data-loading dialog so a UserChangedEvent can dismiss it if it is
     * still showing.
     */
    private AlertDialog dialog;
    private MainPagerAdapter pagerAdapter;
    /**
     * Time of the last unconfirmed back press; it starts at 0, so the first press is always far
     * outside the exit window and only shows the toast.
     */
    private long lastBackPressTime;

    /**
     * Example: presses at t and t+1200 ms exit the app; a second press at t+1600 ms only shows the
     * toast again and restarts the window.
     */
    private static final int BACK_EXIT_INTERVAL_MS = 1500;

    /**
     * Banner taken from the latest banner result; the image click and exitBooksEditMode both check
     * it for null before acting.
     */
    private BannerData.BannerInfo bannerInfo;

    private TextView booksManagerText;

    /**
     * Set once the user closes the banner or a result has no usable banner; nothing in this class
     * sets it back to false, so the edit-mode code leaves the banner hidden afterwards.
     */
    private boolean bannerHidden = false; // 广告已关闭或无广告

    /**
     * Kept so refreshTabIcons can remove the previous listener before adding a new one; otherwise
     * each skin change would stack another listener holding old colours.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Assigned inside a posted runnable, so it stays null if the activity is destroyed before that
     * runnable runs; onDestroy checks for that.
     */
    private ObjectAnimator allBooksAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before initViews, because every findViewById call in
        // initViews depends on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        checkLoginHint();
        DownloadService.startCheckUpdate(this);
        SignatureService.startSignature(this);
        // On recreation the ViewPager restores its page in onRestoreInstanceState, which runs
        // after onCreate; posting defers the recolouring until after the restored page is in
        // place.
        if (savedInstanceState != null) {
            JZApp.getDefaultUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateTabTextColors();
                }
            });
        }

        // 读取账本列表
        loadBooksList();
        // 读取记账统计
        loadTotalStatistics();

        // 加载配置数据
        loadBannerData();

        // 拉取数据 公告消息
        loadMessageData();
        // 监听事件总线
        subscribeEvents();

        // Captured as final for the timer callback; only a fresh start, with no saved state, may
        // show the invitation popup.
        final boolean firstLaunch = savedInstanceState == null;

        // Fires once, two seconds after creation, on the worker scheduler; the backup upload and
        // background apply run there, and the invitation hops to the UI thread because it builds
        // views.
        addSubscription(Observable.timer(2, TimeUnit.SECONDS, JZApp.workerScheduler()).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {

                SignatureService.uploadBackup();
                SkinManageActivity.applyBackground();

                if (firstLaunch) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInvitation();
                        }
                    });
                }
            }
        }));

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing or empty "fragment" extra leaves the current page unchanged; the known values
        // select page 0 or page 2 by their index in the fragment array from initViews.
        String fragment = intent.getStringExtra("fragment");
        if (TextUtils.isEmpty(fragment))
            return;

        if (fragment.equals("accountFragment")) {
            viewPager.setCurrentItem(0);

            // Switching the page directly does not recolour the tabs, so the icons and the page
            // listener are rebuilt for the new page.
            refreshTabIcons();
        } else if (fragment.equals("fundFragment")) {
            viewPager.setCurrentItem(2);

            refreshTabIcons();
        }else if (fragment.equals("accountFragment_loading")) {
            viewPager.setCurrentItem(0);
            refreshTabIcons();
            Intent intent1  =new Intent(this, SyncLoadingActivity.class);
            // Opens the sync-progress screen for a result; its RESULT_OK branch in
            // onActivityResult tells the user that loading continues in the background.
            startActivityForResult(intent1, REQUEST_SYNC_LOADING);


        }
    }

    /**
     * Latest parsed banner config, exposed through getBannerData; it is null until the first
     * cached or network result arrives.
     */
    private BannerData bannerData;

    public BannerData getBannerData() {

        return bannerData;
    }

    /**
     * Emits up to two results: first the cached response, then, if the network is up, a fresh one,
     * so the drawer shows the cached banner at once and replaces it later. With no cache, OkHttp
     * answers FORCE_CACHE with an unsuccessful 504, readBannerData returns null, and only the
     * network result is emitted.
     */
    private void loadBannerData() {

        Observable.create(new Observable.OnSubscribe<BannerData>() {
            @Override
            public void call(Subscriber<? super  BannerData> subscriber) {
                BannerData bannerData = readBannerData(true);
                if (bannerData != null)
                    subscriber.onNext(bannerData);
                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    bannerData = readBannerData(false);
                    if (bannerData != null)
                        subscriber.onNext(bannerData);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<BannerData>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                helper.d("main-loadBannerData failed!", e);
            }

            @Override
            public void onNext(BannerData bannerData) {
                onResult(bannerData);
            }

            public void onResult(BannerData result) {
                // Each result replaces the stored data, so the network result overrides the cached
                // one, and a BannerRefreshEvent lets other views re-read getBannerData.
                bannerData = result;

                if (bannerData != null){
                    JZApp.getEBus().post(new BannerRefreshEvent());
                    // 广告
                    bannerInfo = result.getBannerInfo();
                }

                // The banner is shown only when there is info with a non-empty image URL and a
                // state other than "0"; in every other case the container is hidden and
                // bannerHidden is set.
                if (bannerInfo != null && !TextUtils.isEmpty(bannerInfo.getImageUrl()) && !"0".equals(bannerInfo.getState()))
                    loadBannerImage(bannerInfo);
                else {
                    ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                    bannerHidden = true;
                }
            }

        });

    }

    /**
     * 加载广告图片
     * @param info 广告信息
     */
    private void loadBannerImage(final BannerData.BannerInfo info) {
        // Downloads the banner bitmap with Picasso's blocking get() inside the emitter, then sizes
        // and shows it in the drawer; a failed download hides the container.
        addSubscription(Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                try {
                    String url = info.getImageUrl();
                    // Relative paths, meaning anything not starting with "http", are completed by
                    // AppUtils.completeUrl; absolute http and https URLs pass through unchanged.
                    if (!url.startsWith("http")) {
                        url = AppUtils.completeUrl(url);
                    }
                    subscriber.onNext(Picasso.with(getApplicationContext()).load(url).get());
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(JZApp.workerThreadChange()).subscribe(new Subscriber<Bitmap>() {
            @Override
            @RequiresApi(api = 19)
            public void onNext(final Bitmap bitmap) {

                ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.VISIBLE);
                final ImageView iv = (ImageView) findViewById(R.id.main_iv_banner);

                if (iv != null) {
                    // The sizing needs the view's measured width, so it waits for the next global
                    // layout; the listener removes itself first so it runs only once.
                    iv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            ViewGroup.LayoutParams lp = iv.getLayoutParams();
                            // Keeps the bitmap's aspect ratio at the view's width. Example: a
                            // 750x150 bitmap in a 1080 px wide view gives 150 * 1080 / 750 = 216
                            // px; the float cast keeps the multiplication from being done in
                            // integers.
                            lp.height = (int) ((float)bitmap.getHeight() * iv.getMeasuredWidth() / bitmap.getWidth());

                            // Only a banner taller than 60 dp gets bottom padding under the book
                            // grid, equal to its height, so the last row can scroll clear of it;
                            // the LayoutManager reports the RecyclerView's own top padding, so the
                            // top is kept while left and right become 0.
                            if (lp.height > AppUtils.dip2px(MainActivity.this, 60.0F)) {

                                final RecyclerView.LayoutManager layoutManager = booksRecyclerView.getLayoutManager();
                                booksRecyclerView.setPadding(0, layoutManager.getPaddingTop(), 0, lp.height);

                            }

                            iv.setLayoutParams(lp);

                            iv.setImageBitmap(bitmap);

                        }
                    });
                }
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                helper.d("show main banner image failed!", e);
                ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
            }
        }));
    }

    /**
     * Performs a blocking GET of the banner config, so it must run off the main thread. read=true
     * forces the cache and read=false forces the network. It returns null on an IOException or an
     * unsuccessful response.
     */
    private BannerData readBannerData(boolean read) {

        InputStream is = null;
        InputStreamReader er = null;
        BannerData data = null;

        Response response = null;
        try {
            CacheControl requestType = read?  CacheControl.FORCE_CACHE :  CacheControl.FORCE_NETWORK;

            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().get()
                    .cacheControl(requestType).url(ServerConfig.BANNER_URL);

            response = JZApp.getOkHttpClient().newCall(builder.build()).execute();

            if (response.isSuccessful()) {
                Gson gson = new Gson();
                is = response.body().byteStream();
                er = new InputStreamReader(is);
                // Gson parses the stream directly; the image prefetches below run only for network
                // results, so cached reads never trigger downloads.
                data = gson.fromJson(er, BannerData.class);

                // 联网获取时预缓存图片
                if (!read && data.getBannerInfo() != null) {
                    String url = data.getBannerInfo().getImageUrl();
                    Picasso.with(JZApp.getAppContext()).load(Uri.decode(AppUtils.completeUrl(url))).fetch();
                }

                // Each non-empty image URL in the banner item list and in the popup list is
                // fetched into Picasso's cache with fetch(), so later screens can show it without
                // waiting.
                if (!read && data.getItems().size() > 0) {
                    for (BannerData.Banner item : data.getItems()) {
                        if (!TextUtils.isEmpty(item.getImageUrl())) {
                            String url = item.getImageUrl();
                            Picasso.with(JZApp.getAppContext()).load(Uri.decode(AppUtils.completeUrl(url))).fetch();
                        }
                    }
                }

                if (!read && data.getPopups().size() > 0) {
                    for (BannerData.BannerPopup bannerPopup : data.getPopups()) {
                        if (!TextUtils.isEmpty(bannerPopup.getImageUrl())) {
                            String url = bannerPopup.getImageUrl();
                            Picasso.with(JZApp.getAppContext()).load(Uri.decode(AppUtils.completeUrl(url))).fetch();
                        }
                    }
                }
            }
        } catch (IOException e) {
            helper.d("main-readBannerData failed", e);
        } finally {
            // The stream, reader and response are released in every outcome, including parse
            // failures and unsuccessful responses.
            AppUtils.closeQuietly(is);
            AppUtils.closeQuietly(er);
            AppUtils.closeQuietly(response);
        }

        return data;
    }

    /**
     * Announcement data, filled either from the file cache or from the network callback; it stays
     * null until one of them succeeds.
     */
    private MessageData messageData;

    public MessageData getMessageData() {

        return messageData;
    }

    /**
     * 无网络时读取本地缓存的消息数据，否则从接口获取
     */

    private void loadMessageData() {
        // Only one source is used: offline reads the file cache, online fetches from the server.
        // When the network request fails, the cache is not read and messageData stays as it was.
        if (! AppUtils.isNetworkAvailable(this)){
            readCachedMessageData();
        }else {
            // 从服务器获取最新的公告数据
            fetchMessageData();
        }
    }
    /**
     * Reads the JSON that cacheMessageData writes. No scheduler is set on this stream, so the file
     * read and the callback run on the calling thread.
     */
    public void readCachedMessageData(){

        Observable.create(new Observable.OnSubscribe<MessageData>() {
            @Override
            public void call(Subscriber<? super MessageData> subscriber) {

                FileInputStream fileInputStream = null;

                try {
                    // This path must match the directory and file name used by cacheMessageData.
                    File file = new File(getCacheDir().getAbsolutePath() + File.separator + "messageCache" + File.separator + "message_list.json");
                    // A missing file emits nothing, which leaves messageData unchanged.
                    if (file.exists()) {
                        fileInputStream = new FileInputStream(file);
                        // Parse and I/O errors are caught and logged here, so the error action
                        // below never receives them.
                        subscriber.onNext(new Gson().fromJson(new InputStreamReader(fileInputStream), MessageData.class));
                    }
                } catch (Exception e) {
                    helper.d("readFileFailed->", e);
                } finally {
                    AppUtils.closeQuietly(fileInputStream);
                }
            }
        }).subscribe(new Action1<MessageData>() {
            @Override
            public void call(MessageData result) {
                onMessageLoaded(result);
            }

            public void onMessageLoaded(MessageData result) {
                messageData = result;
            }
        },  new Action1<Throwable>() {
            @Override
            public void call(Throwable error) {
                onError(error);
            }

            public void onError(Throwable error) {
                helper.d("readFileFailed", error);
            }


        });
    }
    /**
     * 从网络加载消息数据
     */
    private void fetchMessageData() {

        // Posts a form request with the newest announcement aid stored so far (default "0") and
        // page "1"; the response is handled on OkHttp's callback thread.
        if (AppUtils.isNetworkAvailable(this)) {

            String url = ServerConfig.ANNOUNCEMENT_URL;
            FormBody.Builder builder = new FormBody.Builder();

            String aid = AppUtils.getPreference(this, "SP_LATEST_MESSAGE_AID", "0");
            builder.add("aid", aid);

            //初始化请求为第一页
            builder.add("pn", "1");

            okhttp3.Request request = new okhttp3.Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(url).post(builder.build()).build();
            JZApp.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    helper.d("loadMessageData failed->", e);

                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) {

                    if (response.isSuccessful()) {

                        Gson gson = new Gson();
                        InputStream is = response.body().byteStream();
                        InputStreamReader er = new InputStreamReader(is);

                        // The parsed result replaces messageData and is written to the file cache,
                        // so a later offline start sees the same data.
                        messageData = gson.fromJson(er, MessageData.class);

                        cacheMessageData(messageData);

                        // The first announcement's aid is stored and sent as "aid" on the next
                        // request; an empty list leaves the stored value unchanged.
                        if (messageData.getResults().getAnnouncements().size() > 0) {
                            int innerMiniAid = ((MessageData.Announcement) messageData.getResults().getAnnouncements().get(0)).getAid();

                            // 缓存最新一条消息的AID至本地
                            AppUtils.putPreference(getContext(), "SP_LATEST_MESSAGE_AID", String.valueOf(innerMiniAid));
                        }

                    }

                    // The body is closed whether or not the response was successful.
                    response.body().close();
                }
            });
        }
    }

    /**
     * 将从网络拉取回来的消息缓存至本地
     * @param messageData 网络数据实例
     */
    private void cacheMessageData(MessageData messageData) {

        // A null result is not written, so the previous cache file stays.
        if (messageData == null)
            return;

        String messageDataJson = new Gson().toJson(messageData);

        BufferedWriter bufWriter = null;
        FileWriter fileWriter = null;

        try {
            File messageCacheDir = new File(getCacheDir().getAbsolutePath() + File.separator + "messageCache");
            // mkdirs creates the messageCache directory on first use; FileWriter without append
            // truncates the file, so only the latest payload is kept.
            messageCacheDir.mkdirs();
            File file = new File(messageCacheDir.getAbsolutePath() + File.separator + "message_list.json");
            if (!file.exists()) {
                file.createNewFile();
            }

            fileWriter = new FileWriter(file);
            bufWriter = new BufferedWriter(fileWriter);

            bufWriter.write(messageDataJson);
            bufWriter.flush();

        } catch (Exception e) {
            helper.d("cacheMessageData failed->", e);
        }   finally {
            AppUtils.closeQuietly(fileWriter);
            AppUtils.closeQuietly(bufWriter);
        }
    }


    /**
     * A single bus subscription dispatches on event type. Event types not listed here are ignored
     * by this activity.
     */
    private void subscribeEvents() {
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {
                if (event instanceof BooksChangedEvent) {
                    handleBooksEvent((BooksChangedEvent) event);
                } else if (event instanceof DrawerOpenEvent) {
                    drawerLayout.openDrawer(Gravity.START);
                } else if (event instanceof UserChangedEvent) {
                    // Only a real user change reloads: the loading dialog is dropped and both the
                    // book list and the totals are queried again for the current user.
                    if (((UserChangedEvent) event).changed) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // 重新加载数据
                        loadBooksList();
                        loadTotalStatistics();
                    }
                } else if (event instanceof AccountErrorEvent) {
                    AccountErrorEvent error = (AccountErrorEvent) event;
                    if (error.failed) {
                        // 用户掉线
                        if (error.code == -5555) {
                            // The code -5555 ends the session: SyncService logs out, a toast says
                            // the account info has expired, and the login screen opens.
                            SyncService.startLogout(getContext());
                            Toast.makeText(JZApp.getAppContext(), "账户信息已过期，请重新登录", Toast.LENGTH_LONG).show();

                            startActivity(LoginActivity.createIntent(getContext(), null, false, LoginActivity.PARAM_TYPE_LOGIN));
                        }
                    }

                }else if (event instanceof SkinChangedEvent){

                    // 对皮肤进行了变换
                    viewPager.setCurrentItem(0, false);
                    // After a skin change the pager jumps to page 0 without animation, and the tab
                    // colours are set directly to match.
                    updateTabTextColors();
                }else if (event instanceof AccountEvent){
                    loadTotalStatistics();
                } else if (event instanceof StatusBarStyleChangedEvent){
                    // The drawer header padding depends on whether the status bar is immersive, so
                    // it is recomputed together with the style.
                    applyStatusBarStyle();
                    updateTotalMsgPadding();
                }
            }
        }));
    }

    /**
     * Selection is a crossfade on each tab icon: the background holds the normal drawable and the
     * image holds the selected drawable, taken from the skin or from the bundled drawables. The
     * selected tab shows its image at alpha 255 and its background at 0; other tabs are the
     * reverse. The method then installs a fresh page listener that blends these values during
     * swipes.
     */
    private void refreshTabIcons() {
        // 对四个tab图标应用皮肤：选中时显示选中图片，未选中时显示背景图片
        SkinResources sr = SkinManager.getInstance().getResources();

        final int currentItem = viewPager.getCurrentItem();

        JZImageView accountIcon = (JZImageView) ViewFinder.find(pagerTitles, R.id.accounting_img);
        Drawable drawable_normal = sr.getDrawable("skin_tab_account_nor");
        Drawable drawable_pressed = sr.getDrawable("skin_tab_account_sel");
        int dafaultDrawable = R.drawable.skin_tab_account_nor;
        int dafaultDrawable2 = R.drawable.skin_tab_account_sel;
        // A skin that lacks a drawable returns null, and the bundled resource with the same name
        // is used instead.
        accountIcon.setBackgroundDrawable(drawable_normal != null ? drawable_normal : ContextCompat.getDrawable(this, dafaultDrawable));
        accountIcon.setImageDrawable(drawable_pressed != null ? drawable_pressed : ContextCompat.getDrawable(this, dafaultDrawable2));

        JZImageView formsIcon = (JZImageView) ViewFinder.find(pagerTitles, R.id.forms_img);
        Drawable formsIcon_drawable_normal = sr.getDrawable("skin_tab_form_nor");
        Drawable formsIcon_drawable_pressed = sr.getDrawable("skin_tab_form_sel");
        int defaultFormsIconDrawableId = R.drawable.skin_tab_form_nor;
        int defaultFormsIconDrawableId2 = R.drawable.skin_tab_form_sel;
        formsIcon.setBackgroundDrawable(formsIcon_drawable_normal != null ? formsIcon_drawable_normal : ContextCompat.getDrawable(this, defaultFormsIconDrawableId));
        formsIcon.setImageDrawable(formsIcon_drawable_pressed != null ? formsIcon_drawable_pressed : ContextCompat.getDrawable(this, defaultFormsIconDrawableId2));

        JZImageView fundIcon = (JZImageView) ViewFinder.find(pagerTitles, R.id.fund_img);
        Drawable fundIcon_drawable_normal = sr.getDrawable("skin_tab_funds_nor");
        Drawable fundIcon_drawable_pressed = sr.getDrawable("skin_tab_funds_sel");
        int defaultFundsIconDrawableId = R.drawable.skin_tab_funds_nor;
        int defaultFundsIconDrawableId2 = R.drawable.skin_tab_funds_sel;
        fundIcon.setBackgroundDrawable(fundIcon_drawable_normal != null ? fundIcon_drawable_normal : ContextCompat.getDrawable(this, defaultFundsIconDrawableId));
        fundIcon.setImageDrawable(fundIcon_drawable_pressed != null ? fundIcon_drawable_pressed : ContextCompat.getDrawable(this, defaultFundsIconDrawableId2));

        JZImageView meIcon = (JZImageView) ViewFinder.find(pagerTitles, R.id.me_img);
        Drawable meIcon_drawable_normal = sr.getDrawable("skin_tab_mine_nor");
        Drawable meIcon_drawable_pressed = sr.getDrawable("skin_tab_mine_sel");
        int defaultMeIconDrawableId = R.drawable.skin_tab_mine_nor;
        int defaultMeIconDrawableId2 = R.drawable.skin_tab_mine_sel;
        meIcon.setBackgroundDrawable(meIcon_drawable_normal != null ? meIcon_drawable_normal : ContextCompat.getDrawable(this, defaultMeIconDrawableId));
        meIcon.setImageDrawable(meIcon_drawable_pressed != null ? meIcon_drawable_pressed : ContextCompat.getDrawable(this, defaultMeIconDrawableId2));

        // The tab order here must match the fragment order in initViews, because indices into
        // these arrays are pager positions.
        final TextView[] tabs = new TextView[]{
                (TextView) ViewFinder.find(pagerTitles, R.id.accounting_text),
                (TextView) ViewFinder.find(pagerTitles, R.id.forms_text),
                (TextView) ViewFinder.find(pagerTitles, R.id.fund_text),
                (TextView) ViewFinder.find(pagerTitles, R.id.me_text)};

        final JZImageView[] tabIcons = {accountIcon, formsIcon, fundIcon, meIcon};

        final int tabTextNormalColor = sr.getColor("skin_color_home_tab_normal");
        final int tabTextActiveColor = sr.getColor("skin_color_home_tab_active");

        // 初始化tab选中色彩
        for (int i = 0; i < tabs.length; i ++) {
            tabs[i].setTextColor(i == currentItem ? tabTextActiveColor : tabTextNormalColor);
            final JZImageView icon = tabIcons[i];

            icon.getDrawable().setAlpha(i == currentItem ? 0xff : 0x0);

            icon.getBackground().setAlpha(i == currentItem ? 0x0 : 0xff);
        }

        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }

        // The listener captures this call's tab views and skin colours, which is why it is rebuilt
        // whenever the skin changes.
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener(){

            @Override
            public void onPageSelected(int position) {
                // Swiping to page 3 shows the gesture-password prompt while the
                // "remindOpenGesture" flag is set; showGesturePwdDialog clears the flag, so the
                // prompt appears once.
                if (position == 3 && AppUtils.getSpBoolean(MainActivity.this, "remindOpenGesture", false)){
                    showGesturePwdDialog();
                }
                pagerAdapter.onPageSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the left page of the swipe and positionOffset its progress toward
                // position + 1; the last page has no right neighbour, so it is skipped.
                if (position < tabs.length - 1) { // 中间状态
                    int pColor = AppUtils.blendColor(tabTextActiveColor, tabTextNormalColor, positionOffset);
                    int nextColor = AppUtils.blendColor(tabTextNormalColor, tabTextActiveColor, positionOffset);

                    tabs[position].setTextColor(pColor);
                    tabs[position + 1].setTextColor(nextColor);

                    // Example: an offset of 0.25 gives alpha (int)(255 * 0.75) = 191, so the left
                    // tab shows its selected image at 191 and its background at 64, and the right
                    // tab the reverse.
                    int alpha = (int) (255.0F * (1.0F - positionOffset));

                    tabIcons[position].getDrawable().setAlpha(alpha);
                    tabIcons[position].getBackground().setAlpha(0xff - alpha);

                    tabIcons[position + 1].getDrawable().setAlpha(0xff - alpha);
                    tabIcons[position + 1].getBackground().setAlpha(alpha);

                }

                pagerAdapter.onPageScrolled(position, positionOffset);

            }

        };

        viewPager.addOnPageChangeListener(pageChangeListener);

        // The adapter is told about the current page through a post, so the call runs after the
        // pending layout work in the pager's queue.
        viewPager.post(new Runnable() {

            @Override
            public void run() {

                pagerAdapter.onPageSelected(currentItem);
            }
        });


    }

    /**
     * Order matters here: pagerAdapter must exist before refreshTabIcons, because the new listener
     * and the posted runnable call it. drawerLayout must also be found before
     * updateAllBooksBackground and updateTotalMsgPadding look up views inside it.
     */
    private void initViews() {

        viewPager = (ViewPager) findViewById(R.id.pager);

        pagerTitles = findViewById(R.id.pager_titles);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // The array index is the page number that the tab clicks, onNewIntent and the page-3 check
        // rely on: 0 account, 1 forms, 2 fund, 3 mine.
        String[] fragmentArr = new String[]{
                AccountFragment.class.getName(),
                FormsFragment.class.getName(),
                FundFragment.class.getName(),
                MineFragment.class.getName()
        };

        pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager(), fragmentArr);
        // 查看所有账本
        final View allBooks = findViewById(R.id.all_books_type);

        // Posted so the view has its measured size before the pivot is set at its bottom centre.
        allBooks.post(new Runnable() {
            @Override
            public void run() {
                allBooks.setPivotX(allBooks.getWidth() / 2); // 中心点为水平中心
                allBooks.setPivotY(allBooks.getHeight()); // 中心点为底部
                // Sways the button from 0 to 8, 0, -8 and back to 0 degrees over 3 s; the linear
                // interpolator and infinite restart give a steady rocking that lasts until
                // onDestroy cancels it.
                final ObjectAnimator animator = ObjectAnimator.ofFloat(allBooks, "rotation", 0, 8f, 0, -8f, 0);
                animator.setDuration(3000);
                animator.setInterpolator(new LinearInterpolator());
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setRepeatMode(ValueAnimator.RESTART);

                allBooksAnimator = animator;
                animator.start();
            }
        });

        allBooks.setOnClickListener(this);

        findViewById(R.id.accounting_layout).setOnClickListener(this);
        findViewById(R.id.forms_layout).setOnClickListener(this);
        findViewById(R.id.fund_layout).setOnClickListener(this);
        findViewById(R.id.me_layout).setOnClickListener(this);

        booksManagerText = (TextView) findViewById(R.id.books_manager);
        booksManagerText.setOnClickListener(this);

        findViewById(R.id.books_delete).setOnClickListener(this);

        TextView booksEdit = (TextView) ViewFinder.find(drawerLayout, R.id.books_edit);
        SpannableString edit = new SpannableString("编辑（单选）");
        // The span starts at index 2, so only the bracketed part after the first two characters is
        // drawn at 15 dp; the second argument makes the size device-independent.
        edit.setSpan(new AbsoluteSizeSpan(15, true), 2, edit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        booksEdit.setText(edit);
        booksEdit.setOnClickListener(this);

        viewPager.setAdapter(pagerAdapter);
        // A limit of 3 keeps all four fragments alive, so switching tabs never recreates one.
        viewPager.setOffscreenPageLimit(3);

        refreshTabIcons();
        updateAllBooksBackground();

        // The toggle has no toolbar and no description strings; it is only registered as a drawer
        // listener.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, null, 0, 0);
        toggle.syncState();
        drawerLayout.addDrawerListener(toggle);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Analytics.onEvent(getApplicationContext(), "main_account_book", "账本首页");
            }

            @Override
            public void onDrawerClosed(View drawerView) {

                // Closing the drawer by any means leaves book edit mode, so the drawer always
                // reopens in normal mode.
                exitBooksEditMode();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        booksRecyclerView = (RecyclerView) findViewById(R.id.account_books);

        booksRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // Every item gets 10 dp on each side, so adjacent cells in the three-column grid sit 20 dp
        // apart and the outer edges get 10 dp.
        final int spacing = AppUtils.dip2px(this, 10.0F);

        booksRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                outRect.left = spacing;
                outRect.top = spacing;
                outRect.right = spacing;
                outRect.bottom = spacing;
            }
        });

        booksAdapter = new AccountBooksAdapter(booksRecyclerView);

        booksRecyclerView.setAdapter(booksAdapter);

        // The banner starts hidden and only becomes visible once loadBannerImage has a bitmap.
        ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);

        findViewById(R.id.main_banner_close).setOnClickListener(this);
        findViewById(R.id.main_iv_banner).setOnClickListener(this);

        updateTotalMsgPadding();

    }

    /**
     * With an immersive status bar the totals header is pushed down by the status bar height so
     * its content is not drawn under the bar; otherwise the padding is reset to 0.
     */
    private void updateTotalMsgPadding() {
        View totalLayout = ViewFinder.find(drawerLayout, R.id.total_msg_container);

        if (isImmersiveStatusBar()) {
            totalLayout.setPadding(0, AppUtils.getStatusBarHeight(getContext()), 0, 0);
        } else {
            totalLayout.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Reacts to book events by type: 2 closes the drawer and reloads through UserChangedEvent; 4
     * updates the edit-mode chrome after a selection change; 3 opens the add or edit screen. Any
     * other type, including the 5 posted from onActivityResult, is ignored here.
     */
    private void handleBooksEvent(BooksChangedEvent event) {

        if (event.type == 2) {

            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            }
            // 发送账本切换了的事件，统一在UserChangedEvent中进行了通知数据加载等操作
            JZApp.getEBus().post(new UserChangedEvent(JZApp.getCurrentUser()));

        } else if (event.type == 4) {

            // Selection changes only matter in edit mode; the edit button stays enabled only while
            // exactly one book is selected.
            if (booksAdapter.getMode() == 1) {
                View editDelete = ViewFinder.find(drawerLayout, R.id.book_edit_delete);
                editDelete.setVisibility(View.VISIBLE);

                if (!bannerHidden) {
                    ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                }

                booksManagerText.setText("完成");

                List<BooksType> list = booksAdapter.getSelectedBooks();
                ViewFinder.find(drawerLayout, R.id.books_edit).setEnabled(list.size() == 1);
            }
        } else if (event.type == 3) {
            Intent intent = null;

            // An existing book opens the edit screen; without one, the screen is opened to create
            // a book under booksParam.
            if (event.booksType != null) {
                intent = AddBookTypeActivity.newIntent(this, event.booksType);
            } else {
                intent = AddBookTypeActivity.newIntentWithParentType(this, event.booksParam);
            }

            startActivityForResult(intent,
                    REQUEST_ADD_BOOK_TYPE);

            // Edit mode is left as the screen opens, so the drawer shows normal mode on return.
            if (booksAdapter.getMode() == 1) {
                exitBooksEditMode();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An operationType of 0 marks a newly created book to append to the adapter; any other
        // value updates the matching item in place.
        if (requestCode == REQUEST_ADD_BOOK_TYPE) {
            if (resultCode == RESULT_OK) {
                // 新增或编辑后的账本
                BooksType booksType = data.getParcelableExtra(PARAM_BOOK_TYPE);

                // 账本创建成功
                if (booksType.getOperationType() == 0) {
                    booksAdapter.addItem(booksType);
                } else {
                    booksAdapter.updateItem(booksType);
                }

                // If the returned book is the one currently in use, the user object takes the new
                // copy and BooksChangedEvent(5) notifies the other listeners.
                if (booksType.getBooksId().equals(JZApp.getCurrentUser().getBooksType().getBooksId())) {
                    JZApp.getCurrentUser().setBooksType(booksType);
                    JZApp.getEBus().post(new BooksChangedEvent(5));
                }

            }
        }

        if (requestCode == REQUEST_SYNC_LOADING){
            if (resultCode == RESULT_OK){
                // 提示数据仍在加载，可先开始记账
                showDataLoadingDialog();

                // 通知重新加载数据
                JZApp.getEBus().post(new ReloadDataEvent());

            }
        }

    }

    /**
     * Kept in the dialog field rather than a local, so a later UserChangedEvent can dismiss it.
     */
    private void showDataLoadingDialog() {
        dialog = new AlertDialog.Builder(this).setMessage("数据加载还需等待，您可开始记账让APP自动同步数据即可...")
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * Reapplies the skin everywhere this activity draws: the drawer header background, the tab
     * icons together with a new page listener, each BaseFragment, and the adapter's dialog. The
     * header padding is then recomputed.
     */
    @Override
    public void onSkinChanged() {

        super.onSkinChanged();

        updateAllBooksBackground();

        refreshTabIcons();

        FragmentManager fm = getSupportFragmentManager();

        // Entries that are not BaseFragment, including null entries, fail the instanceof test and
        // are skipped.
        List<Fragment> fragments = fm.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).refreshSkin();
            }
        }


        booksAdapter.toggleDialog();

        updateTotalMsgPadding();
    }

    private void updateAllBooksBackground() {
        View totalLayout = ViewFinder.find(drawerLayout, R.id.total_msg_container);
        int color = SkinManager.getInstance().getResources().getColor("skin_color_all_books_bg");
        // The skin returns -1 for a missing colour, and the bundled colour of the same name is
        // used instead.
        if (color == -1) {
            color = ContextCompat.getColor(this, R.color.skin_color_all_books_bg);
        }
        // The colour is split into alpha and opaque RGB because ColorDrawableBuilder.setColor
        // takes them as separate arguments.
        int alpha = Color.alpha(color);
        int rgb = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));

        Drawable bgWrapper = totalLayout.getBackground();
        // An existing ColorDrawableBuilder is updated in place; any other background is replaced
        // by a new one.
        if (bgWrapper != null && bgWrapper instanceof ColorDrawableBuilder) {
            ((ColorDrawableBuilder) bgWrapper).setColor(rgb, alpha);
        } else {
            // 该版本区间使用软件绘制
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Covers API 11 to 17 (from HONEYCOMB up to, but not including, JELLY_BEAN_MR2),
                // where this view is switched to a software layer before the drawable is set.
                totalLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            totalLayout.setBackgroundDrawable(new ColorDrawableBuilder().setColor(rgb, alpha));
        }
    }

    /**
     * Sets the tab text colours and icon alphas straight to the final state for the current page,
     * without touching the page listener; tab clicks use it after their non-animated page switch.
     */
    private void updateTabTextColors() {
        final int currentItem = viewPager.getCurrentItem();

        final TextView[] tabs = new TextView[]{
                (TextView) ViewFinder.find(pagerTitles, R.id.accounting_text),
                (TextView) ViewFinder.find(pagerTitles, R.id.forms_text),
                (TextView) ViewFinder.find(pagerTitles, R.id.fund_text),
                (TextView) ViewFinder.find(pagerTitles, R.id.me_text)};

        final JZImageView[] tabIcons = {
                ((JZImageView) ViewFinder.find(pagerTitles, R.id.accounting_img)),
                (JZImageView) ViewFinder.find(pagerTitles, R.id.forms_img),
                (JZImageView) ViewFinder.find(pagerTitles, R.id.fund_img),
                (JZImageView) ViewFinder.find(pagerTitles, R.id.me_img)};

        final SkinResources sr = SkinManager.getInstance().getResources();

        final int tabTextNormalColor = sr.getColor("skin_color_home_tab_normal");
        final int tabTextActiveColor = sr.getColor("skin_color_home_tab_active");

        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i == currentItem ? tabTextActiveColor : tabTextNormalColor);
            tabIcons[i].getDrawable().setAlpha(i == currentItem ? 0xff : 0x0);

            tabIcons[i].getBackground().setAlpha(i == currentItem ? 0x0 : 0xff);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The animator repeats forever, so it is cancelled here.
        if (allBooksAnimator != null) {
            allBooksAnimator.cancel();
        }
        if (invitationPopup != null && invitationPopup.isShowing()){
            invitationPopup.dismiss();
        }
    }

    /**
     * Builds the gesture-password prompt at 80% of the display width (1080 px gives 864 px) and
     * shows it after 300 ms on the main thread; confirming opens the password setup screen.
     */
    private void showGesturePwdDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog2);
        dialog.setContentView(R.layout.view_open_gesture_pwd);
        Display d = getActivity().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) (d.getWidth() * 0.8);
        dialog.getWindow().setAttributes(lp);
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LockPwdActivity.createSetPwdIntent((Context) getActivity()));
                dialog.dismiss();
            }
        });

        addSubscription(Observable.timer(300, TimeUnit.MILLISECONDS, JZApp.workerScheduler())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {

                        dialog.show();
                        // The flag is cleared when the dialog is shown, not when a button is
                        // pressed, so the prompt does not return even if dismissed.
                        AppUtils.putSpValue(getContext(), "remindOpenGesture",Boolean.valueOf(false));
                    }
                }));

    }

    @Override
    public void onClick(View v) {

        Intent intent;

        switch (v.getId()) {
            case R.id.books_manager:

                // Entering edit mode clears any earlier selection before switching the adapter to
                // mode 1; the return skips the exit call below, so the manager button toggles
                // between the two modes.
                if (booksAdapter.getMode() == 0) {
                    ViewFinder.find(drawerLayout, R.id.book_edit_delete).setVisibility(View.VISIBLE);

                    if (!bannerHidden) {
                        ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                    }

                    booksManagerText.setText("完成");
                    booksAdapter.getSelectedBooks().clear();
                    booksAdapter.setMode(1);

                    Analytics.onEvent(JZApp.getAppContext(), "accountbook_manage", "账本-管理");

                    return;
                }
                exitBooksEditMode();
                break;
            case R.id.all_books_type:
                Analytics.onEvent(JZApp.getAppContext(), "account_all_booksType", "总账本");
                intent = new Intent(MainActivity.this, AllBooksTypeActivity.class);
                startActivity(intent);
                break;
            case R.id.main_iv_banner:

                // With no banner info the click does nothing; otherwise the completed link opens
                // in WebActivity with an empty title.
                if (bannerInfo != null) {

                    Analytics.onEvent(JZApp.getAppContext(), "main_banner_value", "账本广告", "url", bannerInfo.getLinkUrl());

                    intent = new Intent(MainActivity.this, WebActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("WEBPAGE_URL", AppUtils.completeUrl(bannerInfo.getLinkUrl()));
                    intent.putExtra("WEBPAGE_TITLE", "");
                    startActivity(intent);
                }
                break;
            case R.id.main_banner_close:

                // Recording the close keeps exitBooksEditMode and handleBooksEvent from showing
                // the banner again.
                bannerHidden = true;

                ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);

                Analytics.onEvent(JZApp.getAppContext(), "main_banner_close", "关闭广告");

                break;

            // Editing requires exactly one selected book: none or several only show a toast and
            // stay in edit mode.
            case R.id.books_edit:
                List<BooksType> list = booksAdapter.getSelectedBooks();
                if (list == null || list.size() == 0) {
                    showToast("请选择一个账本");
                } else if (list.size() > 1) {
                    showToast("不能同时编辑多个账本哦");
                } else {
                    intent = AddBookTypeActivity.newIntent(MainActivity.this, list.get(0));
                    startActivityForResult(intent, REQUEST_ADD_BOOK_TYPE);
                    exitBooksEditMode();

                    Analytics.onEvent(JZApp.getAppContext(), "accountbook_edit", "账本-编辑");
                }

                break;

            // Deletion accepts any non-empty selection and passes it to the two-step confirmation.
            case R.id.books_delete:
                list = booksAdapter.getSelectedBooks();
                if (list == null || list.size() == 0) {
                    showToast("请选择一个账本");
                } else {
                    confirmDeleteBooks(list);

                    Analytics.onEvent(JZApp.getAppContext(), "accountbook_delete", "账本-删除");
                }
                break;
            case R.id.accounting_layout:

                Analytics.onEvent(MainActivity.this, "tab_account", "首页-记账");

                // Tab taps switch pages without animation and set the colours directly to the new
                // page.
                viewPager.setCurrentItem(0, false);
                updateTabTextColors();
                break;
            case R.id.forms_layout:

                Analytics.onEvent(MainActivity.this, "tab_form", "首页-报表");

                viewPager.setCurrentItem(1, false);
                updateTabTextColors();
                break;
            case R.id.fund_layout:

                Analytics.onEvent(MainActivity.this, "tab_fund", "首页-资金");

                viewPager.setCurrentItem(2, false);
                updateTabTextColors();
                break;
            case R.id.me_layout:

                Analytics.onEvent(MainActivity.this, "tab_more", "首页-更多");

                viewPager.setCurrentItem(3, false);
                updateTabTextColors();
                break;
            default:
                break;
        }
    }

    /**
     * Undoes everything the manager button sets in edit mode; the banner returns only if the user
     * has not closed it and banner info exists.
     */
    private void exitBooksEditMode() {
        booksManagerText.setText("管理");
        ViewFinder.find(drawerLayout, R.id.book_edit_delete).setVisibility(View.GONE);

        if (!bannerHidden && bannerInfo != null) {
            ViewFinder.find(drawerLayout, R.id.main_fl_banner).setVisibility(View.VISIBLE);
        }
        booksAdapter.setMode(0);
    }

    /**
     * First of two dialogs: confirming here leads to the fund-records choice, and only that second
     * dialog deletes anything.
     */
    private void confirmDeleteBooks(final List<BooksType> books) {

        new AlertDialog.Builder(this)
                .setTitle("确认要删除账本？")
                .setMessage("删除的账本将不可恢复")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showKeepFundOptionDialog(books);
                    }
                })
                .setNegativeButton("取消", null)
                .show();

    }

    /**
     * Both buttons delete the books; they differ only in whether the related fund account records
     * are deleted too.
     */
    private void showKeepFundOptionDialog(final List<BooksType> books) {

        new AlertDialog.Builder(getContext())
                .setMessage("删除该账本后，是否将涉及相关资金账户的流水一并删除？")
                .setPositiveButton("保留资金流水", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteBooks(books, false);
                    }
                })
                .setNegativeButton("一并删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteBooks(books, true);
                    }
                })
                .show();

    }

    /**
     * Any selection containing the daily book, whose id equals the user id, is refused with a
     * toast before anything is deleted; both checks below end with the same toast and return.
     */
    private void deleteBooks(final List<BooksType> books, final boolean deleteFundRecords) {
        // 日常账本（ID与用户ID相同）不能删除
        final User user = JZApp.getCurrentUser();

        if (books.size() == 1 && books.get(0).getBooksId().equals(user.getUserId())) {
            showToast("日常账本不可删除");
            return;
        } else {

            for (int i = 0; i < books.size(); i++) {
                if (books.get(i).getBooksId().equals(user.getUserId())) {
                    showToast("日常账本不可删除");
                    return;
                }
            }
        }

        // The service reports 0 when the deletion would leave no book, and a toast asks the user
        // to keep at least one; otherwise each removed book is taken out of the adapter.
        addSubscription(DataManager.getInstance().getBooksTypeService().markBooksTypesDeleted(this, user, books, deleteFundRecords)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                showToast("删除账本失败！");
                                helper.d("deleteBooks failed ->", e);
                            }

                            @Override
                            public void onNext(Integer integer) {
                                onDeleted(integer);
                            }

                            public void onDeleted(Integer result) {
                                if (result == 0) {
                                    showToast("必须至少保留一个账本！");
                                } else {
                                    for (BooksType booksType : books) {
                                        if (booksAdapter.removeItem(booksType)) {
                                            // After a removal the daily book is selected again by
                                            // user id; if it cannot be found, the first item in
                                            // the grid is selected instead.
                                            if (!booksAdapter.selectBooksById(user.getUserId())) {
                                                // 无法选中日常账本时选中第一个
                                                booksAdapter.selectBooksAt(0);
                                            }
                                        }
                                    }

                                    showToast("删除成功！");

                                    // A delayed sync follows a successful delete; when fund
                                    // records were deleted too, a UserChangedEvent reloads the
                                    // dependent data.
                                    JZApp.doDelaySync();

                                    // 流水一并删除时刷新关联数据
                                    if (deleteFundRecords) {
                                        JZApp.getEBus().post(new UserChangedEvent(JZApp.getCurrentUser()));
                                    }
                                    exitBooksEditMode();
                                }
                            }
                        }
                ));


    }

    /**
     * For a user with no login: the first check only stores a timestamp, and later checks show the
     * hint once the two-day gap has passed. For a logged-in but unregistered user with the
     * last-logout flag set, the flag is cleared and the logout hint is shown. Errors from the
     * query are ignored.
     */
    private void checkLoginHint() {
        addSubscription(DataManager.getInstance().getUserService().hasLoginUser(getApplicationContext())
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean isReg) {
                        onChecked(isReg);
                    }

                    public void onChecked(Boolean isRegister) {
                        // 未注册时按时间间隔给出登录提示
                        if (!isRegister) {
                            String time = AppUtils.getPreference(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME");

                            if (TextUtils.isEmpty(time)) {
                                // 首次只记录时间
                                AppUtils.putPreference(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME", String.valueOf(System.currentTimeMillis()));
                            } else {
                                // 检查时间差
                                long lastTime = Long.valueOf(time);

                                // Both dates are cut to midnight before comparing, so the gap is
                                // counted in calendar days. Example: last hint Monday 23:00 gives
                                // a threshold of Wednesday 00:00; it stays silent on Tuesday and
                                // shows at any time on Wednesday.
                                Calendar current = Calendar.getInstance();
                                AppUtils.clearTime(current);
                                long currentTime = current.getTimeInMillis();

                                current.setTimeInMillis(lastTime);
                                AppUtils.clearTime(current);
                                current.add(Calendar.DAY_OF_MONTH, 2);

                                if (currentTime < current.getTimeInMillis()) {
                                    // 时间间隔不足两天，暂不提示，隔段时间再提示
                                    return;
                                }

                                // Showing the hint does not update the stored time; only the
                                // dialog's buttons do, so closing it by touching outside lets it
                                // appear again on the next create.
                                showLoginHintDialog();
                            }
                        } else if (!JZApp.getCurrentUser().isUserRegistered() && AppUtils.getSpBoolean(getApplicationContext(), "SP_LAST_LOGOUT", false)) {
                            AppUtils.putSpValue(getApplicationContext(), "SP_LAST_LOGOUT", Boolean.valueOf(false));
                            showLogoutHintDialog();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onError(throwable);
                    }

                    public void onError(Throwable e) {

                    }
                }));

    }

    private void showLoginHintDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_login_hint);
        final MainActivity activity = this;

        dialog.findViewById(R.id.btn_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LoginActivity.createIntent((Context) activity, null, false, "PARAM_TYPE_REGISTER"));
                dialog.dismiss();
                // Each of the three buttons stores the current time, which restarts the two-day
                // wait in checkLoginHint.
                saveLoginHintTime();
            }
        });

        dialog.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LoginActivity.createIntent((Context) activity, null, false, "PARAM_TYPE_LOGIN"));
                dialog.dismiss();
                saveLoginHintTime();
            }
        });

        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveLoginHintTime();
            }
        });

        TextView view = (TextView) dialog.findViewById(R.id.hint_msg);
        view.setText("亲爱的用户，为更好保存您的数据，请您登录后再使用吧！");

        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * Reuses the login-hint layout: the register button is relabelled to just dismiss, and the
     * login button opens the login screen. Unlike the login hint, no time is saved here.
     */
    private void showLogoutHintDialog() {

        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_login_hint);

        TextView btn2 = (TextView) dialog.findViewById(R.id.btn_reg);

        btn2.setText("知道了");

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView btn1 = (TextView) dialog.findViewById(R.id.btn_login);

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LoginActivity.createIntent((Context) MainActivity.this, null, false, "PARAM_TYPE_LOGIN"));
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView view = (TextView) dialog.findViewById(R.id.hint_msg);

        view.setText("亲爱的用户，为更好保存您的数据，请您登录后再使用吧！");

        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * The stored milliseconds are the start point of checkLoginHint's two-day comparison.
     */
    private void saveLoginHintTime() {
        AppUtils.putPreference(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME", String.valueOf(System.currentTimeMillis()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a pending forced update is shown again each time the screen
        // returns.
        checkForceUpdate();

        // 检查是否有等待响应的消息URI，跳转至相应页面
        if (JZApp.getPendingUri() != null) {
            // The pending URI is cleared only when it maps to an intent; an unmapped URI stays
            // pending for the next resume. A launch failure is logged, and the URI is still
            // cleared.
            Intent intent = AppUtils.getIntentForUri(this, JZApp.getPendingUri());
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    helper.d("can't find activity for Uri->%s", JZApp.getPendingUri());
                }


                JZApp.setPendingUri(null);
            }
        }
    }

    /**
     * Loads the totals shown in the drawer header: index 0 is written to total_in and index 1 to
     * total_out.
     */
    private void loadTotalStatistics() {
        addSubscription(DataManager.getInstance().getChargeService().getInOutStatistics(this, null, 3, JZApp.getCurrentUser(), null, null)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<double[]>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        helper.d("load total statistics failed!", e);
                    }

                    @Override
                    public void onNext(double[] doubles) {
                        onTotals(doubles);
                    }

                    public void onTotals(double[] totals) {

                        // A null result is shown as two zero amounts rather than leaving the
                        // previous values.
                        if (totals == null) {
                            totals = new double[2];
                        }

                        TextView in = (TextView) ViewFinder.find(drawerLayout, R.id.total_in);
                        TextView out = (TextView) ViewFinder.find(drawerLayout, R.id.total_out);
                        in.setText(AppUtils.formatMoney(totals[0], false, false));
                        out.setText(AppUtils.formatMoney(totals[1], false, false));
                    }

                }));
    }

    private void loadBooksList() {
        addSubscription(DataManager.getInstance().getBooksTypeService().getUserBooksTypes(this, JZApp.getCurrentUser())
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<List<BooksType>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<BooksType> booksTypes) {
                        onLoaded(booksTypes);
                    }

                    public void onLoaded(List<BooksType> types) {
                        // Replaces the whole grid with the loaded list; on an error the current
                        // list stays as it is.
                        booksAdapter.setData(types, false);
                    }
                }));
    }

    // 检查是否需要强制更新版本
    private boolean checkForceUpdate() {
        // Shows a non-cancellable dialog when the "forceUpdate" flag is set and the installed
        // version compares lower than the stored "forceUpdateVer". Returns whether the dialog was
        // shown.
        boolean shown = false;
        if (AppUtils.getSpBoolean(this, "forceUpdate", false) &&
                AppUtils.compareVersions(BaseBuildInfo.VERSION_NAME, AppUtils.getPreference(getApplicationContext(), "forceUpdateVer")) < 0) {
            final String url = AppUtils.getPreference(getApplicationContext(), "forceUpdateUrl");
            final String msg = AppUtils.getPreference(getApplicationContext(), "forceUpdateMsg");
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("必要更新版本")
                    .setMessage(msg)
                    .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(url)));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            // Touches outside cannot dismiss it, and any dismissal, including the update and
            // cancel buttons, runs finishAllExceptMain.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finishAllExceptMain();
                }
            });
            dialog.show();
            shown = true;
        }
        return shown;
    }

    @Override
    public void onBackPressed() {

        // An open drawer takes the back press first, so exiting needs the drawer closed and then
        // two presses within 1.5 s.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastBackPressTime < BACK_EXIT_INTERVAL_MS) {
                super.onBackPressed();
                StatAgent.onExit(this);
            } else {
                showToast("再按一次退出");
                lastBackPressTime = currentTime;
            }

        }
    }

    /**
     * Shows the invitation popup only when the user has a mobile number, the stored state is "1",
     * a download URL is stored, and at least one day has passed since the last showing. Any
     * earlier popup is dismissed first.
     */
    private void showInvitation() {
        if (invitationPopup != null && invitationPopup.isShowing())
            invitationPopup.dismiss();

        User currentUser = JZApp.getCurrentUser();

        String showState = AppUtils.getPreference(getContext(), "SP_INVITATION_STATE");
        String time = AppUtils.getPreference(getContext(), "SP_INVITATION_SHOW_TIME");
        final String url = AppUtils.getPreference(getApplicationContext(), "SP_INVITATION_URL");

        if (TextUtils.isEmpty(currentUser.getMobileNo()))
            return;

        if (!"1".equals(showState) || TextUtils.isEmpty(url))
            return;

        if (!TextUtils.isEmpty(time)){
            Date d = new Date(Long.valueOf(time));
            Date d1 = new Date();
            int days = AppUtils.daysBetween(d1, d);
            // A gap of less than one day, as AppUtils.daysBetween counts it, skips the popup for
            // this launch.
            if (days < 1){
                return;
            }
        }

        // The show time is stored before the popup is built, so the next launch waits out the
        // one-day gap even if the popup is closed at once.
        AppUtils.putPreference(getApplicationContext(), "SP_INVITATION_SHOW_TIME", String.valueOf(new Date().getTime()));

        View content = getLayoutInflater().inflate(R.layout.view_update_later, null);

        // The popup fills the window and is focusable; a transparent ColorDrawable is set as its
        // background.
        invitationPopup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        invitationPopup.setBackgroundDrawable(new ColorDrawable(0));

        final ImageView contentView = (ImageView) content.findViewById(R.id.letter_content);
        final View closeButton = content.findViewById(R.id.latter_state_close_btn);
        final View openButton = content.findViewById(R.id.latter_state_open_btn);

        // The first button only swaps the letter image and reveals the second button; nothing is
        // downloaded at this step.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentView.setImageResource(R.drawable.bg_letter_open);

                closeButton.setVisibility(View.GONE);
                openButton.setVisibility(View.VISIBLE);
            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The APK is downloaded into an "apk" folder in external cache with a
                // notification, and the install screen opens when the download finishes; the popup
                // is dismissed as soon as the download is queued.
                final DownloadService.DownloadTask downloadTask = new DownloadService.DownloadTask(url)
                        .setShowNotification(true).setTargetDir(new File(getExternalCacheDir(), "apk"))
                        .setCallback(new DownloadService.DownloadCallback() {
                            @Override
                            public void onDownloaded(File file) {
                                AppUtils.installApk(getContext(), file);
                            }
                        });

                DownloadService.enqueueDownload(getApplicationContext(), downloadTask);

                showToast("已开始下载，稍后请点击安装！");

                invitationPopup.dismiss();

            }
        });

        invitationPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Shared by showInvitation, which replaces it on each showing, and onDestroy, which dismisses
     * it if it is still showing.
     */
    private PopupWindow invitationPopup;
}
