/*
 * Shows a gesture lock pattern screen that runs in one of three modes: verifying the current
 * user's stored lock pattern, setting a new one, or changing it after checking the old one. The
 * mode comes from the intent the static factories build, is fixed in onCreate, and drives the hint
 * text and the visibility of the extra links. Each drawn pattern reaches onPwdInput, which moves
 * showType through its steps; the first new drawing is kept in newPwd until a second matching
 * drawing lets savePwd hash and store it on the user's UserExtra. Stored and drawn patterns are
 * compared only as salted hashes.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.EncryptUtil;
import com.lormevio.accounting.util.UrlConfig;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.LockPwdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Callback;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LockPwdActivity extends BaseActivity implements View.OnClickListener, LockPwdView.PwdCallback {

    private static final String PARAM_SETUP_TYPE = "PARAM_SETUP_TYPE";
    private static final String PARAM_AFTER_SETUP = "PARAM_AFTER_SETUP";
    // one of the SETUP_TYPE_* values
    @Retention(RetentionPolicy.SOURCE)
    private @interface SetupMode {
    }
    // one of the SHOW_TYPE_* values
    @Retention(RetentionPolicy.SOURCE)
    private @interface ShowMode {
    }
    public static Intent createUnlockIntent(Context context) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(PARAM_SETUP_TYPE, SETUP_TYPE_VERIFY);
        return intent;
    }

    /**
     * Same as the verify intent, but it also carries a follow-up intent that onPwdInput starts
     * after a successful unlock and before finishing.
     */
    public static Intent createUnlockAndStartIntent(Context context, Intent intent) {
        Intent intent1 = new Intent(context, LockPwdActivity.class);
        intent1.putExtra(PARAM_SETUP_TYPE, SETUP_TYPE_VERIFY);
        intent1.putExtra(PARAM_AFTER_SETUP, intent);
        return intent1;
    }

    public static Intent createSetPwdIntent(Context context) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(PARAM_SETUP_TYPE, SETUP_TYPE_NEW_SET);
        return intent;
    }

    public static Intent createModifyPwdIntent(Context context) {
        Intent intent = new Intent(context, LockPwdActivity.class);
        intent.putExtra(PARAM_SETUP_TYPE, SETUP_TYPE_MODIFY);
        return intent;
    }

    private static final int SETUP_TYPE_NEW_SET = 0;
    private static final int SETUP_TYPE_MODIFY = 1;
    private static final int SETUP_TYPE_VERIFY = 2;
    private static final int SHOW_TYPE_OLD_PWD = 11;
    private static final int SHOW_TYPE_NEW_PWD = 12;
    private static final int SHOW_TYPE_RE_NEW_PWD = 13;
    private int setupType;
    /**
     * Which drawing step the user is on; setupType never changes after onCreate, while showType
     * moves between the SHOW_TYPE_* steps in onPwdInput and handleNewPwdDraw.
     */
    private int showType;
    private View rootView;
    /**
     * First drawing of a new pattern, held until the confirming second drawing is compared against
     * it.
     */
    private String newPwd;
    private long lastBackPressTime;
    /**
     * Two back presses closer together than this many milliseconds leave the app in verify mode.
     */
    private static final int EXIT_INTERVAL = 1500;

    private Logger logger = new Logger();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pwd);
        // initViews runs before setupType is read because it only uses the current user, whereas
        // updateExtraVisibility and updateHint below need setupType and showType already set.
        initViews();
        // Any missing or unknown mode falls through to the exception, so this screen must always
        // be opened through one of the static factories.
        int intExtra = getIntent().getIntExtra(PARAM_SETUP_TYPE, -1);
        if (intExtra == SETUP_TYPE_VERIFY) {
            setupType = SETUP_TYPE_VERIFY;
            showType = SHOW_TYPE_OLD_PWD;
        } else if (intExtra == SETUP_TYPE_NEW_SET) {
            setupType = SETUP_TYPE_NEW_SET;
            showType = SHOW_TYPE_NEW_PWD;
        } else if (intExtra == SETUP_TYPE_MODIFY) {
            setupType = SETUP_TYPE_MODIFY;
            showType = SHOW_TYPE_OLD_PWD;
        } else
            throw new RuntimeException("参数异常！");

        updateExtraVisibility();
        updateHint();
    }

    @Override
    protected void initData() {

    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        LockPwdView lockPwd = ViewFinder.findCachedView(rootView, R.id.lock_pwd);
        // The lock view shows the drawn path only when the user's stored setting equals 1.
        lockPwd.setIsShowPath(JZApp.getCurrentUser().getUserExtra().getLockPwdShowPath() == 1);
        lockPwd.setPwdCallback(this);
        findViewById(R.id.forget_lock_pwd).setOnClickListener(this);
        findViewById(R.id.use_other_account).setOnClickListener(this);
        showUserIcon(JZApp.getCurrentUser());
    }

    private void showUserIcon(User user) {
        final JZImageView userImage = ViewFinder.findCachedView(rootView, R.id.user_image);
        if (TextUtils.isEmpty(user.getIcon())) {
            userImage.setImageResource(R.drawable.ic_touxiang);
        } else {
            String icon = user.getIcon();
            // Relative icon paths are made absolute with the image URL prefix; values already
            // starting with "http" are loaded as they are.
            if (!icon.startsWith("http"))
                icon = UrlConfig.getImageUrlPrefix() + icon;
            Picasso.with(getApplicationContext()).load(Uri.parse(icon)).placeholder(R.drawable.ic_touxiang).transform(new ImageUtil.IconTransformation()).fit().into(userImage, new Callback() {
                @Override
                public void onSuccess() {
                    // The white stroke is added only after a successful load, so the placeholder
                    // and failed loads stay without it.
                    userImage.setStroke(0xffffffff);
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (setupType == SETUP_TYPE_VERIFY) {
            UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
            // When locking is switched off or no pattern is stored, there is nothing to verify, so
            // the screen forwards to MainActivity and removes itself.
            if (userExtra.getLockPwdState() == 0 || TextUtils.isEmpty(userExtra.getLockPwd())) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }
    }

    private void updateExtraVisibility() {

        switch (setupType) {
            case SETUP_TYPE_NEW_SET:
                ViewFinder.findCachedView(rootView, R.id.lock_pwd_extra).setVisibility(View.INVISIBLE);
                break;
            case SETUP_TYPE_MODIFY:
                ViewFinder.findCachedView(rootView, R.id.lock_pwd_extra).setVisibility(View.INVISIBLE);
                break;
            case SETUP_TYPE_VERIFY:
                ViewFinder.findCachedView(rootView, R.id.lock_pwd_extra).setVisibility(View.VISIBLE);
                break;
        }

    }

    private void updateHint() {
        TextView lockHint = ViewFinder.findCachedView(rootView, R.id.lock_hint);
        String text = null;
        if (setupType == SETUP_TYPE_VERIFY) {
            text = "请输入手势密码";
        } else if (setupType == SETUP_TYPE_NEW_SET) {
            text = showType == SHOW_TYPE_NEW_PWD ? "绘制解锁图案" : "请再次绘制解锁图案";
        } else if (setupType == SETUP_TYPE_MODIFY) {
            // Modify mode moves through three hints: old pattern, new pattern, then the repeat of
            // the new one.
            text = showType == SHOW_TYPE_OLD_PWD ? "绘制旧解锁图案" : showType == SHOW_TYPE_NEW_PWD ? "绘制新解锁图案" : "请再次绘制解锁图案";
        }
        lockHint.setText(text);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forget_lock_pwd:
                // Both links open login with the forgot-lock-pattern flag set; this one prefills
                // the current user's phone number, the other passes none.
                startActivity(LoginActivity.createIntent(this, JZApp.getCurrentUser().getMobileNo(), true , LoginActivity.PARAM_TYPE_LOGIN));
                break;
            case R.id.use_other_account:
                startActivity(LoginActivity.createIntent(this,null, true, LoginActivity.PARAM_TYPE_LOGIN));
                break;
        }
    }

    @Override
    public boolean onPwdInput(int pwdType, String realPwd, String uiPwd) {
        boolean success = true;
        // A null pattern or a pwdType below 3 is rejected before any mode logic, and the caller
        // gets false.
        if (uiPwd == null || pwdType < 3) {
            showToast("密码长度过短！");
            success = false;
        } else if (setupType == SETUP_TYPE_VERIFY) {
            success = verifyPwd(uiPwd);
            if (success) {
                showToast("解锁成功！");
                // Present only when the screen was opened through createUnlockAndStartIntent.
                Intent intent = getIntent().getParcelableExtra(PARAM_AFTER_SETUP);
                if (intent != null) {
                    startActivity(intent);
                }

                finish();
            } else {
                showToast("密码错误！");
            }
        } else {
            // New-set mode: the first drawing is stored and the hint switches to the repeat step;
            // every later drawing goes to handleNewPwdDraw for the comparison.
            if (setupType == SETUP_TYPE_NEW_SET) {
                if (showType == SHOW_TYPE_NEW_PWD) {
                    //绘制第一次
                    newPwd = uiPwd;
                    showType = SHOW_TYPE_RE_NEW_PWD;
                    updateHint();
                } else {
                    success = handleNewPwdDraw(uiPwd);
                }
            } else {
                //修改密码
                if (showType == SHOW_TYPE_OLD_PWD) {
                    success = verifyPwd(uiPwd);
                    if (success) {
                        showToast("绘制新的解锁图案");
                        showType = SHOW_TYPE_NEW_PWD;
                        updateHint();
                    } else {
                        showToast("解锁图案错误！");
                    }
                } else if (showType == SHOW_TYPE_NEW_PWD) {
                    newPwd = uiPwd;
                    showType = SHOW_TYPE_RE_NEW_PWD;
                    updateHint();
                } else {
                    success = handleNewPwdDraw(uiPwd);
                }
            }
        }

        return success;
    }

    @Override
    public void onBackPressed() {
        // Only verify mode blocks a normal back press. Example: presses at 0 ms and 1200 ms clear
        // the stack, but presses at 0 ms and 2000 ms only show the toast again and restart the
        // timer from 2000.
        if (setupType == SETUP_TYPE_VERIFY) {
            long now = System.currentTimeMillis();
            if (now - lastBackPressTime < EXIT_INTERVAL) {
                clearActivityStack();
            } else {
                showToast("再按一次退出");
                lastBackPressTime = now;
            }
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Handles the confirming drawing. If no first drawing is held, this drawing is taken as the
     * first one. A match saves it. A mismatch sends the user back to the new-pattern step and
     * returns false, and the next drawing then replaces newPwd.
     */
    private boolean handleNewPwdDraw(String uiPwd) {
        if (TextUtils.isEmpty(newPwd)) {
            //绘制了第一次
            logger.d("SETUP_TYPE_NEW_SET " + " " + "SHOW_TYPE_RE_NEW_PWD" + " " + " mNewPwd = null !");
            newPwd = uiPwd;
            showType = SHOW_TYPE_RE_NEW_PWD;
            updateHint();
        } else {
            if (newPwd.equals(uiPwd)) {
                //绘制了第二次，且两次绘制的图一致
                savePwd(uiPwd);
            } else {
                //绘制了第二次，且两次绘制的图不一致
                showToast("绘制解锁图案不匹配，请重新输入");
                showType = SHOW_TYPE_NEW_PWD;
                updateHint();
                return false;
            }
        }
        return true;
    }

    private boolean verifyPwd(String realPwd) {
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        // With no stored pattern, the check counts as passed and the screen is closed.
        if (TextUtils.isEmpty(userExtra.getLockPwd())) {
            finish();
            logger.d("checkUserPwd null pwd!");
            return true;
        } else {
            // The drawn pattern is hashed with the same salt as savePwd, so this equality holds
            // only for a pattern stored through this screen.
            return hashPwd(realPwd).equals(userExtra.getLockPwd());
        }
    }

    private void savePwd(String realPwd) {
        // Pipeline: hash the pattern, write the hash and an enabled state (1) onto the current
        // user's UserExtra object, then persist it through the user extra service, composed with
        // JZApp.workerThreadChange().
        addSubscription(Observable.just(realPwd).map(new Func1<String, String>() {
            @Override
            public String call(String password) {
                return hashPwd(password);
            }
        }).map(new Func1<String, UserExtra>() {
            @Override
            public UserExtra call(String s) {
                UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
                userExtra.setLockPwdState(1);
                userExtra.setLockPwd(s);
                return userExtra;
            }
        }).flatMap(new Func1<UserExtra, Observable<Integer>>() {
            @Override
            public Observable<Integer> call(UserExtra userExtra) {
                return DataManager.getInstance().getUserExtraService().saveExtra(getApplicationContext(), userExtra);
            }
        }).compose(JZApp.workerThreadChange()).subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
                //notify that the current user's data changed
                JZApp.getEBus().post(new UserChangedEvent(JZApp.getCurrentUser()));
                finish();
            }

            @Override
            public void onError(Throwable e) {
                new Logger().d("设置密码失败！", e);
                // On failure the screen stays open, so the user can draw again.
                showToast("设置密码失败！");
            }

            @Override
            public void onNext(Integer integer) {
                showToast("密码设置成功");
            }
        }));
    }

    private String hashPwd(String realPwd) {
        // Appends a fixed salt and encodes the result; saving and verification must both go
        // through here so their hashes match.
        return EncryptUtil.encode(realPwd + "YOUR_LOCK_PWD_SALT", false);
    }
}
