/*
 * Hosts the "more settings" screen: each row either opens another screen or asks for confirmation
 * before starting background work through SyncService, SignatureService or DownloadService.
 * Long-running actions show a modal progress dialog, and the results come back as events on the
 * app event bus. The subscription set up in onCreate routes each event to hide the progress
 * dialog, show a message, or move to login. The update check is the exception: it runs its own Rx
 * chain, making an HTTP request on an IO thread and handling the reply on the main thread.
 */
package com.lormevio.accounting.jz;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.FormBody;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import rx.functions.Action1;
import rx.Observable;
import rx.Subscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.CleanAllDataEvent;
import com.lormevio.accounting.event.StatusBarStyleChangedEvent;
import com.lormevio.accounting.event.RepullAllDataEvent;
import com.lormevio.accounting.event.UploadLogResultEvent;
import com.lormevio.accounting.event.CurrentUserChangedEvent;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ServerConfig;
import com.lormevio.accounting.util.StatusBarUtils;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.tinker.app.AppConfig;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.skin.loader.SkinManager;

import java.io.IOException;
import java.lang.reflect.Field;

import org.json.JSONObject;

public class SetupMoreActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Created on first use by showProgress and then reused, so one dialog instance is shown and
	 * dismissed for every background action.
	 */
	private Dialog progressDialog;
	/**
	 * Set only when a clear or repull result carries -5555. It tells the CurrentUserChangedEvent
	 * handler that the user change came from the logout started here, so it should go to login;
	 * other user changes are ignored.
	 */
	private boolean needLogin = false;
	Logger logger = new Logger("SetupMoreActivity");

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_more);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		findViewById(R.id.sync_setup).setOnClickListener(this);
		findViewById(R.id.about_us).setOnClickListener(this);
		findViewById(R.id.check_update).setOnClickListener(this);
		findViewById(R.id.data_re_pull).setOnClickListener(this);
		findViewById(R.id.data_clean).setOnClickListener(this);
		findViewById(R.id.weixin).setOnClickListener(this);
		findViewById(R.id.weixin_qrcode).setOnClickListener(this);
		findViewById(R.id.gesture_pwd).setOnClickListener(this);
		findViewById(R.id.fast_account).setOnClickListener(this);
		TextView v = (TextView) findViewById(R.id.fast_account_title);
		Spannable span = new SpannableString(v.getText());
		int color = SkinManager.getInstance().getResources().getColor("skin_color_text_second");
		// Both spans cover the title text from index 4 to the end, so that part is drawn at 14dp
		// in the skin's secondary text colour. The title must be at least four characters long, or
		// setSpan throws.
		span.setSpan(new AbsoluteSizeSpan(14, true), 4, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(color), 4, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		v.setText(span);
		findViewById(R.id.log_upload).setOnClickListener(this);
		applyToolbarSkin();


		// eight taps, each within 400 ms of the previous one, show the build info
		findViewById(R.id.debug_msg).setOnClickListener(new View.OnClickListener()
		{
			// Both counters live in this anonymous listener, so they persist across taps but reset
			// whenever the activity is recreated.
			int clickCount = 0;
			long lastClickTime = 0L;

			@Override
			public void onClick(View v)
			{
				long clickTime = System.currentTimeMillis();
				long interval = clickTime - lastClickTime;
				// The first tap compares against lastClickTime 0, so the gap is huge and the count
				// starts at 1. Taps at 0, 300, 600 … 2100 ms reach 8 on the eighth tap. Any slower
				// tap restarts the count at 1, while a ninth quick tap shows the info again,
				// because the test is >= 8.
				if (interval <= 400)
				{
					++clickCount;
				} else
				{
					clickCount = 1;
				}
				lastClickTime = clickTime;
				if (clickCount >= 8)
				{
					showBuildInfo();
				}
			}
		});

		((TextView) findViewById(R.id.check_update_version)).setText(BaseBuildInfo.VERSION_NAME);
		// Every result handler below hides the progress dialog that the matching confirm method
		// opened. The one exception is a -5555 result, which keeps it showing through the logout
		// that follows.
		addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>()
		{
			@Override
			public void call(Object event)
			{
				if (event instanceof CleanAllDataEvent)
				{
					hideProgress();
					CleanAllDataEvent e = (CleanAllDataEvent) event;
					if (e.code == 1)
					{
						// The listener passed here runs after the dialog is dismissed, so the
						// screen closes only once the user confirms the message.
						showMessage("数据已全部清空，如果您在其它设备上有登录此账户，请重新登陆",
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										finish();
									}
								});
					} else if (e.code == -5555)
					{
						// Code -5555 on a clear or update result does not report an error; it
						// marks the session for re-login and starts a logout, and the
						// CurrentUserChangedEvent that follows closes this screen.
						SetupMoreActivity.this.needLogin = true;
						showProgress();
						SyncService.startLogout(getContext());
					} else
					{
						showMessage("清空数据失败！错误信息:" + e.message, null);
					}
				} else if (event instanceof RepullAllDataEvent)
				{
					hideProgress();
					RepullAllDataEvent e = (RepullAllDataEvent) event;
					if (e.code == 1)
					{
						showToast("数据更新成功");
					} else if (e.code == -5555)
					{
						SetupMoreActivity.this.needLogin = true;
						showProgress();
						SyncService.startLogout(getContext());
					} else
					{
						showToast("数据更新失败！");
					}
				} else if (event instanceof CurrentUserChangedEvent)
				{
					// This event is consumed only after a -5555 logout. The activity finishes
					// before it starts login, so back navigation does not return to this screen.
					if (SetupMoreActivity.this.needLogin)
					{
						hideProgress();
						finish();
						startActivity(LoginActivity.createIntent(getContext(), null, false, LoginActivity.PARAM_TYPE_LOGIN));
						showToast("账户信息已过期，请重新登录");
					}
				} else if (event instanceof UploadLogResultEvent)
				{
					UploadLogResultEvent e = (UploadLogResultEvent) event;
					hideProgress();
					if (e.success)
					{
						showToast("上传成功！");
					} else
					{
						showToast("上传失败！" + e.message);
					}
				} else if (event instanceof StatusBarStyleChangedEvent)
				{
					// A toggle of the switch in applyToolbarSkin posts this event, and this
					// activity receives its own post as well.
					applyStatusBarStyle();
				}
			}
		}));


	}


	/**
	 * The status-bar switch row is shown only on KitKat or later without an external skin, and not
	 * when the bar is already immersive and the preference has never been set (null). Once the
	 * user has toggled it, the stored "true"/"false" keeps the row visible on later visits.
	 */
	private void applyToolbarSkin()
	{
		View showTransStatus = findViewById(R.id.show_tran_status);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !SkinManager.getInstance().isExternalSkin())
		{
			String sTransStatus = AppUtils.getPreference(this, "SP_FORCE_USE_TRANS_STATUS1", null);
			if (isImmersiveStatusBar() && sTransStatus == null)
			{
				showTransStatus.setVisibility(View.GONE);
			} else
			{
				showTransStatus.setVisibility(View.VISIBLE);
				SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.trans_status_switch);
				// A missing preference counts as unchecked, because only the exact string "true"
				// turns the switch on.
				switchCompat.setChecked("true".equals(sTransStatus));
				switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// The preference is written before the refresh, so StatusBarUtils.refresh
						// and the posted event both see the new value.
						AppUtils.putPreference(getContext(), "SP_FORCE_USE_TRANS_STATUS1", isChecked ? "true" : "false");
						StatusBarUtils.refresh();
						JZApp.getEBus().post(new StatusBarStyleChangedEvent());
					}
				});
			}

		} else
		{
			showTransStatus.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.gesture_pwd:
				startActivity(new Intent(this, GestureActivity.class));
				break;
			case R.id.fast_account:
				confirmCreateShortcut();
				break;
			case R.id.sync_setup:
				startActivity(new Intent(this, SyncSetupActivity.class));
				break;
			case R.id.data_re_pull:
				// Repulling requires a registered user and a network connection. Clearing data,
				// below, checks only the network.
				final boolean isLogined = JZApp.getCurrentUser().isUserRegistered();
				if (!isLogined)
				{
					Toast.makeText(getContext().getApplicationContext(), "登录后才可同步数据哦", Toast.LENGTH_SHORT).show();
					break;
				}
				if (AppUtils.isNetworkAvailable(this))
				{
					confirmDataFormat();
				} else
				{
					showToast("请检查网络连接");
				}
				break;
			case R.id.data_clean:
				if (AppUtils.isNetworkAvailable(this))
				{
					confirmClearData();
				} else
				{
					showToast("请检查网络连接");
				}
				break;

			case R.id.log_upload:
				confirmUploadLog();
				break;

			case R.id.check_update:
				checkUpdate();
				break;
			case R.id.about_us:
				startActivity(new Intent(this, AboutUsActivity.class));
				break;
			case R.id.weixin:
			case R.id.weixin_qrcode:
				applyBackground();
				break;
		}
	}

	private void applyBackground()
	{
		// Puts a fixed account name on the clipboard with a label, then offers to open the
		// messaging app so the user can paste it.
		ClipboardManager myClipboard;
		myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		ClipData myClip;
		String text = "example_account";
		String label = "公众号";
		myClip = ClipData.newPlainText(label, text);
		myClipboard.setPrimaryClip(myClip);

		new AlertDialog.Builder(this).setMessage("复制微信号成功啦，现在就打开“微信”在搜索栏粘贴，即刻关注我们吧！").setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Any exception from looking up or starting the package's launch intent, such as
				// when it is not installed, becomes a toast instead of a crash.
				try
				{
					PackageManager packageManager = getPackageManager();
					Intent intent = packageManager.getLaunchIntentForPackage("com.tencent.mm");
					startActivity(intent);
				} catch (Exception e)
				{
					showToast("未安装微信");
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).show();
	}

	private void confirmDataFormat()
	{
		new AlertDialog.Builder(this).setMessage("同步失败请联系在线客服,不要继续操作。\n\n手机上的记账数据将重新从云端获取，若您多个手机使用APP且数据不一致时可重新拉取。\n\n建议WIFi下操作").setPositiveButton("立即拉取", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// The repull starts before the progress dialog appears; its outcome arrives later
				// as a RepullAllDataEvent.
				SyncService.startRepullAllData(SetupMoreActivity.this, JZApp.getCurrentUser().getUserId());
				dialogInterface.dismiss();
				showProgress();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).show();
	}

	private void confirmCreateShortcut()
	{
		new AlertDialog.Builder(this).setMessage("是否创建记一笔桌面快捷图标？").setPositiveButton("创建", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Sends the launcher install-shortcut broadcast with duplicates disabled. The
				// shortcut opens StartActivity, whose data URI names AddRecordActivity as the
				// target. The success toast is shown no matter how the launcher handles the
				// broadcast.
				Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
				shortcutIntent.putExtra("duplicate", false);
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "记一笔");
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
				Intent intent = new Intent(getApplicationContext(), StartActivity.class);
				intent.setData(AppUtils.buildActivityUri(AddRecordActivity.class, null));
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
				sendBroadcast(shortcutIntent);
				showToast("记一笔快捷方式已添加");
			}
		}).setNegativeButton("取消", null).show();
	}


	private void confirmClearData()
	{
		new AlertDialog.Builder(this).setMessage("选择数据格式化之后，云端和本地的数据将彻底删除且不可恢复哦，确定要执行此操作？").setPositiveButton("格式化", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Clearing runs against the current user's id; the result returns as a
				// CleanAllDataEvent, which hides the progress dialog.
				SyncService.startCleanAllData(SetupMoreActivity.this, JZApp.getCurrentUser().getUserId());
				showProgress();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).show();
	}

	private void confirmUploadLog()
	{
		new AlertDialog.Builder(this).setMessage("上传客户端错误日志，仅在您数据丢失或数据对账错误的情况下需手动点击上传，上传前可先联系用户QQ群123456789").setPositiveButton("确定上传", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// The upload result comes back as an UploadLogResultEvent, which hides the
				// progress dialog and reports success or failure.
				SignatureService.startUploadLog(getContext(), null, null);
				showProgress();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Wraps the caller's listener so that the dialog is always dismissed first; a null listener
	 * just closes the dialog.
	 */
	private void showMessage(String message, final DialogInterface.OnClickListener listener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						if (listener != null)
						{
							listener.onClick(dialog, which);
						}
					}
				})
				.show();
	}

	private void showProgress()
	{
		// The dialog cannot be cancelled by back or by an outside touch, so it stays up until an
		// event handler or onDestroy hides it. Calling this again while it is shown does nothing.
		if (progressDialog == null)
		{
			progressDialog = new Dialog(this, R.style.progressDialog);
			progressDialog.setContentView(R.layout.progress_dialog_content);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
		}
		if (!progressDialog.isShowing())
		{
			progressDialog.show();
		}
	}

	private void hideProgress()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy()
	{
		// A dialog still showing when its activity is destroyed leaks its window, so it is
		// dismissed before the base class tears down.
		hideProgress();
		super.onDestroy();
	}

	/**
	 * Posts the current version name and channel as a form, then turns the reply into either a
	 * three-element array (version, content, url) or null, or an error. The network call runs on
	 * an IO thread, and the result is delivered on the main thread.
	 */
	private void checkUpdate()
	{
		showProgress();

		addSubscription(Observable.create(new Observable.OnSubscribe<String[]>()
				{
					@Override
					public void call(Subscriber<? super String[]> subscriber)
					{
						FormBody.Builder builder = new FormBody.Builder().add("releaseVersion", BaseBuildInfo.VERSION_NAME).add("source", AppUtils.getChannel(getApplicationContext()));
						Request request = new Request.Builder().url(ServerConfig.TRADE_START_URL).post(builder.build()).build();
						try
						{
							Response response = JZApp.getOkHttpClient().newCall(request).execute();
							// On a non-2xx status, the body is closed explicitly because it is
							// never read on this path.
							if (!response.isSuccessful())
							{
								logger.d("checkForUpdate failed! response code", response.code());
								response.body().close();
								subscriber.onError(new IOException("check update request failed! code=" + response.code()));
							} else
							{
								String resp = response.body().string();
								JSONObject root = new JSONObject(resp);
								int code = root.optInt("code");
								// A reply whose JSON "code" is missing reads as 0 through optInt,
								// so it is reported as an error just like any other value except
								// 1.
								if (code != 1)
								{
									logger.d("checkForUpdate failed! res=%s", resp);
									subscriber.onError(new IOException("check update code=" + code + "; res->" + resp));
								} else
								{
									// A missing "results" object makes optJSONObject("app") be
									// called on null; the catch below turns that into onError.
									JSONObject upgrade = root.optJSONObject("results").optJSONObject("app");
									if (upgrade == null)
									{
										subscriber.onNext(null);
										subscriber.onCompleted();
									} else
									{
										// handleResult reads the array by position, so this order
										// must stay version, content, url.
										subscriber.onNext(new String[]{upgrade.optString("appversion"), upgrade.optString("content"), upgrade.optString("url")});
										subscriber.onCompleted();
									}
								}
							}
						} catch (Exception e)
						{
							logger.d("checkForUpdate failed!", e);
							subscriber.onError(e);
						}
					}
				}).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribeOn(rx.schedulers.Schedulers.io())
				.subscribe(new Subscriber<String[]>()
				{
					public void handleResult(String result[])
					{
						String appVersion = result[0];
						String content = result[1];
						String url = result[2];
						// A positive result from compareVersions is taken to mean the server's
						// version is newer than the installed one; anything else shows the
						// up-to-date toast.
						boolean updateAvailable = AppUtils.compareVersions(appVersion, BaseBuildInfo.VERSION_NAME) > 0;
						if (updateAvailable)
						{
							showUpgradeDialog(appVersion, content, url);
						} else
						{
							showToast("您当前正在使用最新版本~");
						}
					}

					@Override
					public void onNext(String[] newVersion)
					{
						handleResult(newVersion);
					}

					@Override
					public void onCompleted()
					{
						hideProgress();
					}

					// Every failure, whether HTTP status, server code or parsing, ends here and
					// shows the same toast as when no update is found.
					@Override
					public void onError(Throwable e)
					{
						hideProgress();
						showToast("未发现新版本~");
					}
				}));
	}

	private void showUpgradeDialog(final String newVersion, final String updateContent, final String url)
	{
		new AlertDialog.Builder(this).setMessage("您当前版本过低，请升级到最新版本体验更多功能吧~").setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The download runs in DownloadService. This dialog only starts it with the
				// server's version, notes and url, and then closes.
				DownloadService.startForceUpdate(getContext(), newVersion, updateContent, url);
				showToast("后台下载中，稍后请点击安装新版本");
				dialog.dismiss();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		}).show();
	}

	private void showBuildInfo()
	{
		StringBuilder message = new StringBuilder();
		try
		{
			message.append("--------BaseBuildInfo--------\n");
			// Lists every public field of the two classes, reading each one statically through
			// get(null). If any read throws, no dialog is shown at all.
			for (Field field : BaseBuildInfo.class.getFields())
			{
				message.append(field.getName()).append("：").append(field.get(null)).append("\n");
			}
			message.append("\n--------BuildInfo--------\n");
			for (Field field : AppConfig.class.getFields())
			{
				message.append(field.getName()).append("：").append(field.get(null)).append("\n");
			}
		} catch (Exception e)
		{
			return;
		}


		new AlertDialog.Builder(this).setMessage(message).show();
	}

}
