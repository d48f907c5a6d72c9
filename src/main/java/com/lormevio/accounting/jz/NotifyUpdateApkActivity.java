/*
 * Shows an update prompt in one of two forms, chosen by the EXTRA_TYPE value written by the two
 * static factories: an offer to download, or an offer to install a package already downloaded.
 * onCreate fills the message text from the version and description extras and closes at once for
 * any other type. The install-now button either starts a download through DownloadService or
 * installs the file at the given path. The later button closes this screen or calls
 * clearActivityStack, depending on a force flag read from preferences at click time.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.util.AppUtils;

import java.io.File;

public class NotifyUpdateApkActivity extends BaseActivity implements View.OnClickListener {
	private static final String TYPE_INSTALL_APK = "TYPE_INSTALL_APK";
	private static final String TYPE_DOWNLOAD_APK = "TYPE_DOWNLOAD_APK";
	private static final String EXTRA_TYPE = "PARAM_TYPE";
	private static final String EXTRA_VERSION = "PARAM_VERSION";
	private static final String EXTRA_UPDATE_DESC = "PARAM_UPDATE_DESC";
	private static final String EXTRA_APK_POSITION = "PARAM_APK_POSITION";
	private static final String EXTRA_FORCE = "PARAM_FORCE";

	/**
	 * The install form writes no force extra, so its text never carries the forced wording.
	 */
	public static Intent createInstallIntent(Context context, String version, String updateDesc, String apkPosition) {
		Intent intent = new Intent(context, NotifyUpdateApkActivity.class);
		intent.putExtra(EXTRA_TYPE, TYPE_INSTALL_APK);
		intent.putExtra(EXTRA_VERSION, version);
		intent.putExtra(EXTRA_UPDATE_DESC, updateDesc);
		intent.putExtra(EXTRA_APK_POSITION, apkPosition);
		return intent;
	}

	/**
	 * In the download form, forceUpdate changes only the wording and the second button's label in
	 * applyToolbarSkin.
	 */
	public static Intent createDownloadIntent(Context context, String version, String updateDesc, String apkPosition, boolean forceUpdate) {
		Intent intent = new Intent(context, NotifyUpdateApkActivity.class);
		intent.putExtra(EXTRA_TYPE, TYPE_DOWNLOAD_APK);
		intent.putExtra(EXTRA_UPDATE_DESC, updateDesc);
		intent.putExtra(EXTRA_VERSION, version);
		intent.putExtra(EXTRA_APK_POSITION, apkPosition);
		intent.putExtra(EXTRA_FORCE, forceUpdate);
		return intent;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_update);
		findViewById(R.id.install_now).setOnClickListener(this);
		findViewById(R.id.install_next_time).setOnClickListener(this);

		String type = getIntent().getStringExtra(EXTRA_TYPE);
		if (TYPE_DOWNLOAD_APK.equals(type)) {
			applyToolbarSkin();
		} else if (TYPE_INSTALL_APK.equals(type)) {
			applyBackground();
		} else {
			finish();
		}
	}

	private void applyToolbarSkin() {
		TextView titleText = (TextView) findViewById(R.id.message_txt);
		TextView installNow = (TextView) findViewById(R.id.install_now);
		TextView cancel = (TextView) findViewById(R.id.install_next_time);
		installNow.setText("立即更新");
		StringBuilder builder = new StringBuilder();
		String version = getIntent().getStringExtra(EXTRA_VERSION);
		String updateDesc = getIntent().getStringExtra(EXTRA_UPDATE_DESC);
		boolean forceUpdate = getIntent().getBooleanExtra(EXTRA_FORCE, false);
		// This extra sets the label only; what the second button does is decided in onClick from
		// preferences.
		if (forceUpdate) {
			builder.append("必要更新版本\n\n");
			cancel.setText("退出应用");
		} else {
			builder.append("检测到新版本,是否下载\n\n");
			cancel.setText("下次再说");
		}
		if (!TextUtils.isEmpty(version)) {
			builder.append("版本：").append(version).append("\n\n");
		}

		if (!TextUtils.isEmpty(updateDesc)) {
			// Semicolons in the description become line breaks, so "a;b" shows as two lines.
			builder.append("更新说明：\n").append(updateDesc.replace(";", "\n"));
		}
		titleText.setText(builder);
	}

	private void applyBackground() {
		TextView titleText = (TextView) findViewById(R.id.message_txt);
		StringBuilder builder = new StringBuilder("已下载好新版本安装包，是否安装\n\n");
		String version = getIntent().getStringExtra(EXTRA_VERSION);
		String updateDesc = getIntent().getStringExtra(EXTRA_UPDATE_DESC);
		if (!TextUtils.isEmpty(version)) {
			builder.append("版本：").append(version).append("\n\n");
		}

		if (!TextUtils.isEmpty(updateDesc)) {
			builder.append("更新说明：\n").append(updateDesc.replace(";", "\n"));
		}
		titleText.setText(builder);
	}

	@Override public void onClick(View v) {
		//判断是否强制更新
		boolean force = AppUtils.getSpBoolean(this, "forceUpdate", true) &&
				AppUtils.compareVersions(BaseBuildInfo.VERSION_NAME, AppUtils.getPreference(getApplicationContext(), "forceUpdateVer", "")) < 0;
		switch (v.getId()) {
			case R.id.install_now://安装应用
				String type = getIntent().getStringExtra(EXTRA_TYPE);
				if (TYPE_DOWNLOAD_APK.equals(type)) {
					startDownload(force);
				} else if (TYPE_INSTALL_APK.equals(type)) {
					String apkPosition = getIntent().getStringExtra(EXTRA_APK_POSITION);
					// The path comes straight from EXTRA_APK_POSITION, and the screen stays open
					// after the file is handed to AppUtils.installApk.
					AppUtils.installApk(getContext(), new File(apkPosition));
				} else {
					finish();
				}
				break;
			case R.id.install_next_time://下次再说
				if (force) {
					// When force holds, declining calls clearActivityStack instead of only
					// finishing this screen.
					clearActivityStack();
				} else {
					finish();
				}
				break;
		}
	}

	private void startDownload(boolean force) {
		// The download always starts through startForceUpdate whatever force is; force decides
		// only whether the stack is cleared or this screen finishes afterward.
		DownloadService.startForceUpdate(this, getIntent().getStringExtra(EXTRA_VERSION), getIntent().getStringExtra(EXTRA_UPDATE_DESC),
				getIntent().getStringExtra(EXTRA_APK_POSITION));
		showToast("后台下载中，请稍后点击安装....");
		if (force) {
			clearActivityStack();
		} else {
			finish();
		}
	}
}
