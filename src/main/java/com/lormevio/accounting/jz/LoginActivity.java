/*
 * Hosts the login, register and forgot-password fragments in one container. Two tabs switch
 * between login and register, and forgot-password hides the tabs. switchFragment swaps the
 * fragment and, for login, fills in a phone number shortly afterwards: the number from the intent
 * when the screen was opened for a forgotten lock pattern, otherwise the current user's number. A
 * layout listener keeps track of the soft keyboard's height, which fragments can use with
 * isAboveKeyboard, isInMiddleArea and scrollContent to move fields into view.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import rx.functions.Action1;
import rx.Observable;

import com.lormevio.accounting.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the login, register and forget password fragments.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    public static  final String PARAM_USER_PHONE="PARAM_USER_PHONE";
    public static final String PARAM_LOGIN_FRAGMENT="PARAM_LOGIN_FRAGMENT";
    public static final String PARAM_REGISTER_FRAGMENT="PARAM_REGISTER_FRAGMENT";
    public static final String PARAM_FORGET_PWD_FRAGMENT ="PARAM_FORGET_PWD_FRAGMENT";
    public static final String PARAM_IS_FORGET_LOCK_PWD="PARAM_IS_FORGET_LOCK_PWD";
    public static final String PARAM_TYPE = "PARAM_TYPE";
    public static final String PARAM_TYPE_LOGIN ="PARAM_TYPE_LOGIN";
    public static final String PARAM_TYPE_REGISTER ="PARAM_TYPE_REGISTER";

    private ScrollView scrollView;
    /**
     * Last keyboard height seen while the keyboard was open; it is not reset when the keyboard
     * closes, and it stays 0 until the keyboard first appears.
     */
    private int keyboardHeight;

    private TextView loginTab;
    private TextView registerTab;

    /**
     * Create a {@link Intent} for log or register
     * @param phoneNum Phone number passed to LoginFragment
     * @param isForgetPwd Whether it is launched because the lock password was forgotten
     * @param type {@link #PARAM_TYPE_LOGIN} or {@link #PARAM_TYPE_REGISTER}
     */
    public static Intent createIntent(Context context, String phoneNum, boolean isForgetPwd,String type){
        Intent intent = new Intent(context,LoginActivity.class);
        intent.putExtra(PARAM_USER_PHONE,phoneNum);
        intent.putExtra(PARAM_IS_FORGET_LOCK_PWD, isForgetPwd);
        intent.putExtra(PARAM_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a current user the layout is never set, so fields such as scrollView stay null;
        // scrollContent checks for that.
        if(JZApp.getCurrentUser() == null){
            showToast(getString(R.string.user_error_toast));
            finish();
        } else {
            setContentView(R.layout.activity_login);
            initViews(getIntent());
            applyBackground();
        }
    }

    private void initViews(Intent intent){
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        loginTab = (TextView) findViewById(R.id.log_in);
        loginTab.setOnClickListener(this);
        registerTab = (TextView) findViewById(R.id.register);
        registerTab.setOnClickListener(this);
        // The PARAM_TYPE extra must be present, or equals throws a NullPointerException; any value
        // other than PARAM_TYPE_LOGIN opens the register fragment.
        switchFragment(intent.getStringExtra(PARAM_TYPE).equals(PARAM_TYPE_LOGIN) ? PARAM_LOGIN_FRAGMENT : PARAM_REGISTER_FRAGMENT);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
    }

    private void applyBackground(){
        final LinearLayout rootView = (LinearLayout) findViewById(R.id.login_root_view);
        rootView.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);

                        int screenHeight = rootView.getRootView().getHeight();
                        // The keyboard height is the root view height minus the visible frame
                        // height, counted only above a third of the root height. Example: root
                        // 1920 and frame 1100 give 820, which is more than 640, so keyboardHeight
                        // becomes 820.
                        int keypadHeight = screenHeight-(r.bottom - r.top);
                        boolean isShown = keypadHeight > screenHeight/3;
                        if(isShown){
                            keyboardHeight = keypadHeight;
                        }
                    }
                });
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
            // Tints the toolbar's up arrow white and sets an empty title.
            Drawable arrow = toolbar.getNavigationIcon();
            if (arrow != null) {
                arrow.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
                toolbar.setNavigationIcon(arrow);
            }
        }
    }

    public void scrollContent(int x, int y){
        if(scrollView != null)
            scrollView.smoothScrollTo(x, y);
    }

    public boolean isForgetLockPwd() {
        return getIntent().getBooleanExtra(PARAM_IS_FORGET_LOCK_PWD, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.log_in:
                switchFragment(PARAM_LOGIN_FRAGMENT);
                break;
            case R.id.register:
                switchFragment(PARAM_REGISTER_FRAGMENT);
                break;
        }
    }

    public void switchFragment(String tag) {
        // The forgot-password screen hides the tab container. Any other tag shows it, and styles
        // the tabs as login only for the login tag, otherwise as register.
        if(PARAM_FORGET_PWD_FRAGMENT.equals(tag)) {
            findViewById(R.id.log_in_sign_in_container).setVisibility(View.GONE);
            findViewById(R.id.forget_pwd).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.log_in_sign_in_container).setVisibility(View.VISIBLE);
            findViewById(R.id.forget_pwd).setVisibility(View.GONE);

            if (PARAM_LOGIN_FRAGMENT.equals(tag)) {
                loginTab.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.text_third));
                loginTab.setBackgroundResource(R.drawable.bg_login_select);
                registerTab.setBackgroundResource(R.drawable.bg_login_normal);
                registerTab.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.text_third_p));
            } else {
                loginTab.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.text_third_p));
                loginTab.setBackgroundResource(R.drawable.bg_login_normal);
                registerTab.setBackgroundResource(R.drawable.bg_login_select);
                registerTab.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.text_third));
            }
        }

        // Only the three known tags replace the fragment; any other tag still commits the
        // transaction with nothing in it.
        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        if(PARAM_LOGIN_FRAGMENT.equals(tag)){
            fragmentManager.replace(R.id.fragment_container, new LoginFragment(), PARAM_LOGIN_FRAGMENT);
        } else if(PARAM_REGISTER_FRAGMENT.equals(tag)){
            fragmentManager.replace(R.id.fragment_container, new RegisterFragment(), PARAM_REGISTER_FRAGMENT);
        } else if(PARAM_FORGET_PWD_FRAGMENT.equals(tag)){
            fragmentManager.replace(R.id.fragment_container, new ForgetPwdFragment(), PARAM_FORGET_PWD_FRAGMENT);

        }

        fragmentManager.commit();

        if(PARAM_LOGIN_FRAGMENT.equals(tag)){
            // commit() schedules the transaction instead of running it at once, so the login
            // fragment is looked up after a 50 ms delay, and only filled in if it is found and
            // visible by then.
            Observable.timer(50, TimeUnit.MILLISECONDS).compose(JZApp.workerThreadChange()).subscribe(new Action1<Long>() {
                @Override
                public void call(Long aLong) {
                    LoginFragment loginFragment = (LoginFragment) getSupportFragmentManager()
                            .findFragmentByTag(PARAM_LOGIN_FRAGMENT);

                    if(loginFragment != null && loginFragment.isVisible()) {
                        //忘记手势密码时使用传过来的手机号，否则使用当前用户的手机号
                        loginFragment.setPhoneNum(isForgetLockPwd() ? getIntent().getStringExtra(PARAM_USER_PHONE)
                                : JZApp.getCurrentUser().getMobileNo());
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed(){
        Fragment fragment = null;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Only the first non-null fragment in the manager's list is checked, and back from
        // forgot-password returns to login instead of leaving the screen.
        for (Fragment frag : fragments){
            if (frag != null){
                fragment = frag;
                break;
            }
        }
        if(fragment instanceof ForgetPwdFragment){
            switchFragment(PARAM_LOGIN_FRAGMENT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * True when the view's bottom edge lies above the last known keyboard top. Example: display
     * 1920, keyboard 820, view top 900 and height 100 give 1100 > 1000, so it is true.
     */
    public boolean isAboveKeyboard(View v){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        int[] loc=new int[2];
        v.getLocationOnScreen(loc);
        int yH=loc[1];
        return height - keyboardHeight > yH + v.getHeight();
    }

    /**
     * True when the view's top lies strictly between a third and a half of the display height, so
     * 640 to 960 on a 1920 display.
     */
    public boolean isInMiddleArea(View v){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;
        int[] loc=new int[2];
        v.getLocationOnScreen(loc);
        int yH=loc[1];
        return yH > screenHeight/3 && yH < screenHeight/2;
    }
}
