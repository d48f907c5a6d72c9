/*
 * Switches the current user's gesture lock on or off and offers the change action while it is on.
 * The state shown always comes from the user's UserExtra, and onResume reads it again, so the
 * screen catches up after LockPwdActivity sets or changes the password. Turning the lock on is
 * left to LockPwdActivity. Turning it off writes state 0 and saves, and puts the state back if the
 * save fails.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import rx.Subscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.service.DataManager;

/**
 * 手势密码设置：开启（设置）、关闭、修改
 */
public class GestureActivity extends BaseActivity implements View.OnClickListener {

    private SwitchCompat gestureSwitch;
    private View modifyGesture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("手势密码");
        gestureSwitch = (SwitchCompat) findViewById(R.id.gesture_switch);
        gestureSwitch.setOnClickListener(this);
        modifyGesture = findViewById(R.id.modify_gesture);
        modifyGesture.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 从 LockPwdActivity 返回时刷新状态
        refreshState();
    }

    /**
     * The lock counts as on only when the state is 1 and a password is stored; state 1 with an
     * empty password counts as off.
     */
    private boolean isLockOpened() {
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        return userExtra.getLockPwdState() == 1 && !TextUtils.isEmpty(userExtra.getLockPwd());
    }

    private void refreshState() {
        boolean opened = isLockOpened();
        gestureSwitch.setChecked(opened);
        modifyGesture.setVisibility(opened ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gesture_switch:
                // Clicking the switch has already flipped it, so the branch is chosen by the
                // stored lock state and not by the switch's checked state.
                if (isLockOpened()) {
                    closeLock();
                } else {
                    // 开关状态在设置成功返回后由 onResume 刷新
                    gestureSwitch.setChecked(false);
                    startActivity(LockPwdActivity.createSetPwdIntent(this));
                }
                break;
            case R.id.modify_gesture:
                startActivity(LockPwdActivity.createModifyPwdIntent(this));
                break;
        }
    }

    private void closeLock() {
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        // Cleared in memory before the save, so the shared current user already reads as unlocked;
        // onError restores state 1.
        userExtra.setLockPwdState(0);
        addSubscription(DataManager.getInstance().getUserExtraService().saveExtra(getApplicationContext(), userExtra)
                .compose(JZApp.<Integer>workerThreadChange()).subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                        // Runs after onNext on success; the event lets other listeners see the
                        // unlocked user, and refreshState hides the change action.
                        JZApp.getEBus().post(new UserChangedEvent(JZApp.getCurrentUser()));
                        refreshState();
                    }

                    @Override
                    public void onError(Throwable e) {
                        showToast("关闭手势密码失败！");
                        // Only the state is restored, and no UserChangedEvent is posted, because
                        // the saved state was never changed.
                        JZApp.getCurrentUser().getUserExtra().setLockPwdState(1);
                        refreshState();
                    }

                    @Override
                    public void onNext(Integer integer) {
                        showToast("手势密码已关闭");
                    }
                }));
    }
}
