/*
 * Base class for the app's screens. It keeps one static, ordered list of live activities: each is
 * added in onCreate and removed in onDestroy, and static helpers use the list to find the top
 * screen or finish groups of screens. Skin resources are applied to the window background, the
 * toolbar icon and title colors, and the status bar at creation, and again whenever onSkinChanged
 * fires. Each onStart checks how long the app spent in the background, which can open the lock
 * screen or post a user-changed event. Each instance owns its RxJava subscriptions, a progress
 * dialog and a reusable toast, and releases them in onDestroy.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.ForegroundTracker;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ServerConfig;
import com.lormevio.accounting.util.StatusBarUtils;
import com.skin.loader.SkinManager;
import com.skin.loader.SkinResources;
import com.skin.loader.base.SkinBaseActivity;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BaseActivity extends SkinBaseActivity {
    Logger helper = new Logger();

    /**
     * Created lazily by addSubscription and stays null until the first subscription; onDestroy
     * unsubscribes it.
     */
    private CompositeSubscription subscriptions;
    private Toolbar toolbar;
    private Dialog progressDialog;
    /**
     * Shared by every instance and ordered by when each activity was pushed, so the last element
     * is the newest screen; it holds strong references until onDestroy removes them.
     */
    private static LinkedList<Activity> activityStack = new LinkedList<>();
    /**
     * Set first thing in onDestroy, so isDestroyed already reports true during the rest of the
     * teardown.
     */
    private boolean destroyed = false;
    /**
     * Reused by showSingleToast so a new message replaces the text on screen instead of queueing
     * another toast.
     */
    private Toast toast;
    /**
     * True from onStop until the next onStart.
     */
    private boolean stopped = false;
    /**
     * The drawable most recently given to the window, possibly a blurred copy; it is left
     * unchanged when skinning is disabled.
     */
    private Drawable background;


    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onResume(this);
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        // Kept so applyToolbarSkin can recolor this toolbar again later, when the skin changes.
        this.toolbar = toolbar;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Set as the bar's own title, so the window title (the app name) that onPostCreate
            // pushes no longer replaces a title the screen gives the toolbar in onCreate.
            actionBar.setTitle(getTitle());
            // Runs after setDisplayHomeAsUpEnabled, so the navigation icon it tints is already
            // installed; without an action bar the toolbar is not skinned here.
            applyToolbarSkin();
        }
    }

    /**
     * Either tints the current back arrow with the skin's color or, when the skin defines no
     * color, swaps in the skin's back drawable; the title color is applied on its own, and only
     * when the skin defines one.
     */
    private void applyToolbarSkin() {
        if (toolbar != null && isToolbarSkinEnabled()) {
            SkinResources resources = SkinManager.getInstance().getResources();
            int color = resources.getColor("skin_color_toolbar_back_arrow");
            // -1 means the skin defines no such color
            if (color != -1) {
                Drawable drawable = toolbar.getNavigationIcon();
                if (drawable != null) {
                    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    toolbar.setNavigationIcon(drawable);
                }
            } else {
                Drawable drawable = resources.getDrawable("skin_drawable_toolbar_back");
                if (drawable != null) {
                    toolbar.setNavigationIcon(drawable);
                }
            }
            color = resources.getColor("skin_color_toolbar_title");
            if (color != -1) {
                toolbar.setTitleTextColor(color);
            }
        }
    }

    /**
     * Re-runs the same styling steps that onCreate and setSupportActionBar run, so a live skin
     * switch restyles this screen without recreating it.
     */
    @Override
    public void onSkinChanged() {
        super.onSkinChanged();
        applyBackground();
        applyToolbarSkin();
        applyStatusBarStyle();
    }

    public Context getContext() {
        return this;
    }

    public BaseActivity getActivity() {
        return this;
    }

    // Hooks for subclasses; the base activity has nothing of its own to do in them.
    protected void initData() {
    }

    public void onRefreshHeader() {
    }

    protected void onRequestStart() {
    }

    protected void onRequestSuccess() {
    }

    /**
     * Sends the title only to the support action bar and does not call super. A title set before
     * setSupportActionBar is dropped, and the window title is never changed here.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * The up arrow enabled in setSupportActionBar acts like the back key, so a subclass that
     * overrides onBackPressed handles both.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both checks run before super.onStart and read the same background duration. After more than
     * five minutes away with a lock set, both fire on the same start.
     */
    @Override
    protected void onStart() {
        checkLockPassword();
        checkSessionTimeout();
        super.onStart();
        stopped = false;
    }


    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    /**
     * The background and the stack entry are set before a subclass's own onCreate code runs,
     * because subclasses call super first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyBackground();
        destroyed = false;
        pushActivity(this);
        applyStatusBarStyle();
    }

    /**
     * Overridable switches read by applyBackground and applyToolbarSkin. By default the skin
     * background is on, blur is off and toolbar skinning is on.
     */
    protected boolean isSkinEnabled() {
        return true;
    }

    protected boolean isBlurEnabled() {
        return false;
    }

    protected boolean isToolbarSkinEnabled() {
        return true;
    }

    /**
     * True when StatusBarUtils reports immersive support, or on KitKat and later whenever an
     * external skin is loaded.
     */
    public boolean isImmersiveStatusBar() {
        return StatusBarUtils.isImmersiveSupported(this) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && SkinManager.getInstance().isExternalSkin());
    }

    /**
     * Does nothing below KitKat. With an external skin, only the translucent flag is added and
     * setStatusBarMode is skipped.
     */
    protected void applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        if (isImmersiveStatusBar()) {
            if (!SkinManager.getInstance().isExternalSkin()) {
                StatusBarUtils.setStatusBarMode(getWindow(), true);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            // The flag is cleared so that a later switch to a non-immersive state turns
            // translucency off again.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Looks up "skin_bg_activity" in the active skin first and falls back to the app's drawable of
     * the same name. Blur applies only to bitmap-backed drawables; any other drawable is used as
     * is.
     */
    private void applyBackground() {
        if (isSkinEnabled()) {
            SkinManager skinManager = SkinManager.getInstance();
            SkinResources resources = skinManager.getResources();
            Drawable drawable = resources.getDrawable("skin_bg_activity");
            if (drawable == null) {
                drawable = ContextCompat.getDrawable(this, R.drawable.skin_bg_activity);
            }
            if (isBlurEnabled() && drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // AppUtils.blurBitmap gets the arguments .25f and 5. The blurred copy, not the
                // source drawable, becomes both the window background and the stored field.
                background = new BitmapDrawable(AppUtils.blurBitmap(this, bitmap, .25f, 5));
                getWindow().setBackgroundDrawable(background);
            } else {
                background = drawable;
                getWindow().setBackgroundDrawable(drawable);
            }
        } else {
            getWindow().setBackgroundDrawableResource(R.color.skin_color_def_bg);
        }
    }

    /**
     * Returns null when skinning is disabled and applyBackground has never stored a drawable.
     */
    public Drawable getWindowBackground() {
        return background;
    }

    /**
     * Needs a signed-in user whose lock state is 1 and whose lock password is not empty. The
     * unlock screen is started on top of this one.
     */
    protected void checkLockPassword() {
        User user = JZApp.getCurrentUser();
        if (user != null) {
            UserExtra extra = user.getUserExtra();
            // ask for the lock password after more than a minute in the background
            if (extra.getLockPwdState() == 1
                    && !TextUtils.isEmpty(extra.getLockPwd())
                    && ForegroundTracker.getBackgroundDuration() > ServerConfig.ONE_MINUTE_MILLIS) {
                startActivity(LockPwdActivity.createUnlockIntent(this));
            }
        }
    }

    protected void checkSessionTimeout() {
        // refresh the current user after more than five minutes in the background
        if (ForegroundTracker.getBackgroundDuration() > ServerConfig.FIVE_MINUTES_MILLIS) {
            // Posts the event even when no user is signed in, carrying whatever getCurrentUser
            // returns.
            JZApp.getEBus().post(new UserChangedEvent(JZApp.getCurrentUser()));
        }
    }

    /**
     * The flag is set first, then the stack entry is removed. The dialog is dismissed and the
     * subscriptions are cancelled before super, so no callback touches a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;
        removeActivity(this);
        hideProgressDialog();
        unsubscribeAll();
        super.onDestroy();
    }

    /**
     * Once unsubscribeAll has run, RxJava's CompositeSubscription unsubscribes anything added
     * later at once.
     */
    protected void addSubscription(Subscription subscription) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        subscriptions.add(subscription);
    }

    private void unsubscribeAll() {
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
    }


    /**
     * Returns the most recently pushed activity; LinkedList.getLast throws NoSuchElementException
     * when the list is empty.
     */
    public static Activity getCurrentActivity() {
        return activityStack.getLast();
    }

    /**
     * A read-only view of the live list, not a copy, so later pushes and removals show through it.
     */
    public static List<Activity> getActivities() {
        return Collections.unmodifiableList(activityStack);
    }

    /**
     * Removing first means that pushing an activity already in the list moves it to the end
     * instead of adding a duplicate.
     */
    public static synchronized void pushActivity(Activity activity) {
        activityStack.remove(activity);
        activityStack.add(activity);
    }

    public static int getActivityCount() {
        return activityStack.size();
    }

    /**
     * Matches a substring of the list's string form, which is built from each activity's toString,
     * so a partial class name also matches.
     */
    public boolean hasActivity(String activityName) {
        return activityStack.toString().contains(activityName);
    }

    public static synchronized void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * With allowSubclass false, only exact class-name matches are finished; with true, any
     * instance of clazz, subclasses included. Activities already finishing are skipped, and
     * entries stay in the list until their onDestroy runs.
     */
    public static void finishActivitiesOfClass(@NonNull Class clazz, boolean allowSubclass) {
        for (Activity ac : activityStack) {
            if (!ac.isFinishing() &&
                    ((!allowSubclass && ac.getClass().getName().equals(clazz.getName())) ||
                            (allowSubclass && clazz.isInstance(ac)))) {
                ac.finish();
            }
        }
    }

    // finishes and drops every activity that was opened after the given one
    public static void finishActivitiesAbove(Activity activity) {
        // Walks the list from oldest to newest and removes entries directly. With [A, B, C] and A
        // passed in, B and C are finished and removed and A stays; an activity not in the list
        // finishes nothing.
        Iterator<Activity> iterator = activityStack.iterator();
        boolean finish = false;
        while (iterator.hasNext()) {
            Activity current = iterator.next();
            if (finish) {
                current.finish();
                iterator.remove();
            } else if (current == activity) {
                finish = true;
            }
        }
    }

    /**
     * Any MainActivity instance stays open; entries leave the list as each finished activity
     * reaches onDestroy.
     */
    public static synchronized void finishAllExceptMain() {
        for (Activity ac : activityStack) {
            if (!(ac instanceof MainActivity)) {
                ac.finish();
            }
        }
    }

    public static synchronized void finishAllActivities() {
        for (Activity ac : activityStack) {
            ac.finish();
        }
    }

    /**
     * Compares by identity, so only the exact instance passed in survives.
     */
    public static synchronized void finishOtherActivities(Activity activity) {
        for (Activity ac : activityStack) {
            if (ac != activity) {
                ac.finish();
            }
        }
    }

    /**
     * Consumes a long press of the menu key; every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress() || super.onKeyDown(keyCode, event);
    }

    /**
     * Finishes every listed activity, this one included, but removes nothing; entries leave the
     * list as each onDestroy runs.
     */
    protected void clearActivityStack() {
        for (int i = 0; i < activityStack.size(); i++) {
            activityStack.get(i).finish();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Also true while the activity is finishing, so callbacks that arrive after finish() already
     * see it as gone.
     */
    @Override
    public boolean isDestroyed() {
        return destroyed || isFinishing();
    }

    /**
     * A null or empty text shows nothing; showToastRes below does no such check.
     */
    protected void showToast(String text) {
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    protected void showToastRes(@StringRes int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Built on the application context and reused, so rapid calls update one toast instead of
     * stacking several.
     */
    protected void showSingleToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        toast.show();
    }

    protected void showToastResText(@StringRes int resId) {
        showSingleToast(getString(resId));
    }

    /**
     * Posted to the UI thread so it can be called from a background thread. The dialog is created
     * once, cancelable by default, and reused by later calls.
     */
    protected void showProgressDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog == null) {
                    progressDialog = new Dialog(BaseActivity.this, R.style.progressDialog);
                    progressDialog.setCancelable(true);
                    progressDialog.setContentView(R.layout.progress_dialog_content);
                }
                progressDialog.show();
            }
        });
    }

    /**
     * Has no effect before the first showProgressDialog, because the dialog does not exist until
     * then.
     */
    protected void setProgressCancelable(boolean cancelable) {
        if (progressDialog != null) {
            progressDialog.setCancelable(cancelable);
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing, so extra calls do nothing.
     */
    protected void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * When no network is available, it shows the "not connected" toast and returns false.
     */
    protected boolean checkNetwork() {
        boolean isAvailable = AppUtils.isNetworkAvailable(this);
        if (!isAvailable) {
            showToast(getString(R.string.network_not_connected));
        }
        return isAvailable;
    }

    /**
     * Drops the shared in-memory image cache of JZImageView when the system reports low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        JZImageView.clearMemoryCache();
    }
}
