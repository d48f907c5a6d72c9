/*
 * Asks whether records kept before logging in should be merged into the account just logged into,
 * naming that account from the last-login type and name saved in preferences. Tapping sync shows a
 * loading view and starts the merge through SyncService with the current user id. The outcome
 * comes back as a MergeResultEvent on the app event bus, which either closes the screen with a
 * toast or shows a failure dialog that closes it. Cancelling calls applyBackground and closes, and
 * the screen also closes on onStop and when the current user switches to an unregistered one.
 */
package com.lormevio.accounting.jz;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import rx.functions.Action1;
import rx.Subscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.MergeResultEvent;
import com.lormevio.accounting.event.CurrentUserChangedEvent;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.sync.UserAccountMergeHelper;
import com.lormevio.accounting.util.AppUtils;

public class MergeNoLoginUserDataActivity extends BaseActivity implements View.OnClickListener {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merge_no_login_user_data);
		// Touching outside does not dismiss the screen, so it ends only through its buttons, bus
		// events or onStop.
		setFinishOnTouchOutside(false);
		findViewById(R.id.do_sync).setOnClickListener(this);
		findViewById(R.id.cancel_sync).setOnClickListener(this);

		applyToolbarSkin();

		addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
			@Override public void call(Object o) {
				if (o instanceof MergeResultEvent) {
					MergeResultEvent event = (MergeResultEvent) o;
					if (event.success) {
						showToast("合并成功！");
						finish();
					} else {
						new AlertDialog.Builder(getContext()).setMessage("数据合并失败！建议你手动添加未登录的数据到此账户上")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
					}
				} else if (o instanceof CurrentUserChangedEvent) {
					if(!JZApp.getCurrentUser().isUserRegistered()){
						//切换到未注册用户时关闭页面
						finish();
					}
				}

			}
		}));
	}

	@Override protected boolean isToolbarSkinEnabled() {
		return false;
	}

	@Override protected boolean isSkinEnabled() {
		return false;
	}

	@Override protected void onStop() {
		super.onStop();
		// Because it finishes on stop, anything that hides this screen discards the prompt instead
		// of leaving it in the back stack.
		finish();
	}

	private void applyToolbarSkin() {
		TextView titleText = (TextView) findViewById(R.id.message_txt);
		String loginType = AppUtils.getPreference(this, "SP_LAST_LOGIN_TYPE");
		String loginName = AppUtils.getPreference(this, "SP_LAST_LOGIN_NAME");
		String loginNameString = null;
		// Only the mobile, qq and wechat types get a label, and only mobile names are passed
		// through AppUtils.maskMobile before display.
		if ("mobile".equals(loginType)) {
			loginNameString = "手机号";
			loginName = AppUtils.maskMobile(loginName);
		} else if ("qq".equals(loginType)) {
			loginNameString = "QQ";
		} else if ("wechat".equals(loginType)) {
			loginNameString = "微信";
		}
		titleText.setText(String.format("是否要将未登录记的账同步到当前登录的%s：%s 账号上？", loginNameString, loginName));
	}

	@Override public void onClick(View v) {
		switch (v.getId()){
			case R.id.do_sync://执行同步
				// The loading view replaces the warning text until a MergeResultEvent arrives on
				// the bus.
				findViewById(R.id.merge_loading).setVisibility(View.VISIBLE);
				findViewById(R.id.merge_warning_content).setVisibility(View.INVISIBLE);
				SyncService.startMergeNoLoginUserData(this, JZApp.getCurrentUser().getUserId());
				break;
			case R.id.cancel_sync://关闭同步
				applyBackground();
				finish();
				break;
		}
	}

	private void applyBackground() {
		// Runs UserAccountMergeHelper.setOfflineSyncVersion for the current user through the
		// worker-thread transformer. The emitted integer is only checked: a value of zero or less
		// is logged, just like an error.
		UserAccountMergeHelper.setOfflineSyncVersion(getApplicationContext(), JZApp.getCurrentUser()).compose(JZApp.workerThreadChange()).subscribe(new Subscriber<Integer>() {
			@Override public void onCompleted() {

			}

			@Override public void onError(Throwable e) {
				helper.d("setToCurrentVersion failed!", e);
			}

			@Override public void onNext(Integer integer) {
				checkVersion(integer);
			}

			public void checkVersion(Integer version) {
				if (version <= 0) {
					helper.d("setToCurrentVersion failed!");
				}
			}
		});
	}
}
