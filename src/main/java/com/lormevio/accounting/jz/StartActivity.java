/*
 * Launch screen: shows the background from SP_START_BG or the bundled drawable, optionally shows a
 * one-time intro, and then opens MainActivity, going through the lock-password screen when one is
 * active. It runs the once-per-build skin check, stores a deep-link URI, and starts sync when
 * there is no user or the user is unregistered. enterMain does nothing while the intro is showing.
 * A main-thread handler enforces a 1.5s minimum display and is cleared in onDestroy.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.CurrentUserChangedEvent;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.util.AppUtils;
import com.youyu.yystat.YyStat;
import com.youyu.yystat.event.StatEvent;

import junit.framework.Assert;

public class StartActivity extends BaseActivity {

    /**
     * True while the intro key preference is empty; enterMain does nothing while it is set.
     */
    boolean showIntro;

    private Handler handler = new Handler(Looper.getMainLooper());
    // SPLASH_MIN_DURATION 用于控制启动页最短显示时长
    private static final long SPLASH_MIN_DURATION = 1500;
    /**
     * Moved back by SPLASH_MIN_DURATION when the screen is opened from a URI.
     */
    private long startTime;

    /**
     * The intro shows until this key holds a value, which the intro's start button writes.
     */
    private static final String INTRO_VERSION_KEY = "INTRO_VERSION_06";

    @Override
    protected void checkSessionTimeout() {
        // 开始启动页不做任何事
    }

    @Override
    protected void checkLockPassword() {
        // 开始启动页不做任何事
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        startTime = System.currentTimeMillis();
        showIntro = TextUtils.isEmpty(AppUtils.getPreference(this, INTRO_VERSION_KEY));
        SkinManageActivity.applyToolbarSkin();
        String path = AppUtils.getPreference(this, "SP_START_BG");
        ImageView imageView = (ImageView)findViewById(R.id.bg_start);
        Assert.assertNotNull(imageView);
        if(!TextUtils.isEmpty(path)){
            imageView.setImageBitmap(BitmapFactory.decodeFile(path));
        } else {
            imageView.setImageResource(R.drawable.bg_start);
        }
        if(showIntro){
            IntroFragment fragment = new IntroFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.rootView, fragment).commit();
            // The start button records the intro key and clears showIntro first, so enterMain
            // proceeds.
            fragment.setOnStartListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.putPreference(StartActivity.this, INTRO_VERSION_KEY, "1");
                    showIntro = false;
                    enterMain(false);
                }
            });
        }
        Uri uri = getIntent().getData();
        if(uri != null){
            // 从URL Scheme启动时不再等待最短时长
            startTime -= SPLASH_MIN_DURATION;
            JZApp.setPendingUri(uri);
        }
        // With an existing user, enterMain is passed true, which skips the minimum-duration wait
        // entirely.
        if(JZApp.getCurrentUserNoGenerate() != null){
            if(!JZApp.getCurrentUserNoGenerate().isUserRegistered()){
                SyncService.startSync(getApplicationContext(), false, null);
            }
            enterMain(true);
        } else{
            SyncService.startSync(getApplicationContext(), false, null);
            // Without a user, this screen waits for CurrentUserChangedEvent and then enters main
            // with the delay rule.
            addSubscription(JZApp.getEBus().observe(CurrentUserChangedEvent.class).subscribe(new Action1<CurrentUserChangedEvent>() {
                @Override
                public void call(CurrentUserChangedEvent currentUserChangedEvent) {
                    enterMain(false);
                }
            }));
        }
    }

    private void enterMain(boolean bind){
        // 未显示引导才需要处理
        if(!showIntro){
            // Resolves to this class's private applyToolbarSkin, which sets up statistics, not to
            // the static skin check.
            applyToolbarSkin();
            UserExtra extra = JZApp.getCurrentUser().getUserExtra();
            boolean pwd = true;
            // The lock screen is used only when the lock state is 1 and a password is stored.
            if(extra.getLockPwdState() != 1 || TextUtils.isEmpty(extra.getLockPwd())){
                pwd = false;
            }
            // 未达到最短显示时长时延迟进入，否则直接进入
            if(!bind && System.currentTimeMillis() - startTime < SPLASH_MIN_DURATION) {
                // For example, entering 600ms after onCreate gives a 900ms delay.
                long delay = SPLASH_MIN_DURATION - (System.currentTimeMillis() - startTime);
                final boolean finalPwd = pwd;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (finalPwd) {
                            Intent intent = new Intent(StartActivity.this, MainActivity.class);
                            startActivity(LockPwdActivity.createUnlockAndStartIntent(StartActivity.this, intent));
                        } else {
                            startActivity(new Intent(StartActivity.this, MainActivity.class));
                        }
                        finish();
                    }
                }, delay);
            } else {
                if (pwd) {
                    Intent intent1 = new Intent(StartActivity.this, MainActivity.class);
                    startActivity(LockPwdActivity.createUnlockAndStartIntent(StartActivity.this, intent1));
                } else {
                    startActivity(new Intent(StartActivity.this, MainActivity.class));
                }
                finish();
            }
        }
    }

    private void applyToolbarSkin() {
        AppUtils.VersionInfo info = AppUtils.getVersionInfo(this.getContext());
        // Builds the statistics event from the app name, channel, release version, version code
        // and name, and the current user id.
        StatEvent event = new StatEvent.Builder().appKey("YOUR_STAT_APP_ID").appName(getResources().getString(R.string.app_name))
                .channel(AppUtils.getChannel(this)).releaseVersion(BaseBuildInfo.RELEASE_VERSION)
                .versionCode(info.getVersionCode() + "").versionName(info.getVersionName())
                .userId(JZApp.getCurrentUser().getUserId()).build(getApplication());
        YyStat.init(getApplication(), event);
    }

    @Override
    protected void onDestroy() {
        // Drops any pending delayed launch so that MainActivity is not started after this screen
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
