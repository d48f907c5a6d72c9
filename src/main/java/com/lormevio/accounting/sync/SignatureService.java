/*
 * Runs two separate jobs on the IntentService worker thread: a daily sign-in for registered users,
 * and upload of a zipped database copy. Sign-in posts today's date and the user id, saves the
 * returned tree info, and updates the in-memory current user if it is still the same user. It then
 * queues downloads of the two tree images. Log upload zips either a given backup file or a fresh
 * copy of jz.db and posts it with device and app headers. It deletes the local files on success
 * and posts the outcome on the event bus. Static helpers let other code copy the database, queue
 * uploads, and download tree images directly.
 */
package com.lormevio.accounting.sync;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import rx.functions.Action1;

import com.lormevio.accounting.data.SignResultObject;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.TreeDownloadedEvent;
import com.lormevio.accounting.event.UploadLogResultEvent;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ServerConfig;
import com.lormevio.accounting.util.ZipUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SignatureService extends IntentService {

	private static final String signatureAction = "ACTION_SIGNATURE";

	/**
	 * Form field names sent to the sign-in URL.
	 */
	private static final String userIdKey = "cuserid";
	private static final String todayKey = "today";

	private static final String uploadLogAction = "ACTION_UPLOAD_LOG";
	/**
	 * Intent extra keys used by startUploadLog; either value may be null.
	 */
	private static final String errorMsgParam = "PARAM_ERROR_MSG";
	private static final String dbFileParam = "PARAM_DB_FILE";

	private Logger logger = new Logger("SignatureService");

	public SignatureService() {
		super("SignatureService");
	}

	public static void startSignature(Context context) {
		Intent service = new Intent(context, SignatureService.class);
		service.setAction(signatureAction);
		context.startService(service);
	}

	/**
	 * An empty errorMsg is sent as a default memo. An empty dbFile makes the service copy jz.db
	 * itself and tag the upload with itype 1.
	 */
	public static void startUploadLog(Context context, String errorMsg, String dbFile) {
		Intent service = new Intent(context, SignatureService.class);
		service.setAction(uploadLogAction);
		service.putExtra(errorMsgParam, errorMsg);
		service.putExtra(dbFileParam, dbFile);
        context.startService(service);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can pass a null intent when the service is restarted, so it is checked
		// first.
		if (intent != null) {
			if (signatureAction.equals(intent.getAction())) {
				User user = JZApp.getCurrentUser();
				// Unregistered users are skipped without any request.
				if (user.isUserRegistered()) {
					signIn(user.getUserId());
				}
			} else if (uploadLogAction.equals(intent.getAction())) {
                String errorMsg = intent.getStringExtra(errorMsgParam);
                String dbFile = intent.getStringExtra(dbFileParam);
                boolean result = uploadLogFile(errorMsg, dbFile);
                // The result is posted whether it is true or false, always with an empty message.
                JZApp.getEBus().post(new UploadLogResultEvent(result, ""));
			}
		}
	}

	private void signIn(final String userId) {
		Calendar calendar = Calendar.getInstance();

		// Only the locale is fixed. The day is computed in the device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		String today = sdf.format(calendar.getTime());

		FormBody.Builder paramsBuilder = new FormBody.Builder();
		paramsBuilder.add(todayKey, today);
		paramsBuilder.add(userIdKey, userId);

		final String signInUrl = ServerConfig.USER_SIGN_IN_URL;
		Request request = new Request.Builder()
				.url(signInUrl)
				.post(paramsBuilder.build())
				.build();

		try {
			Response response = JZApp.getOkHttpClient().newCall(request).execute();
			if (response.isSuccessful()) {
				Gson gson = new Gson();

				// A reply missing its results or userTree object throws here. The exception is
				// caught below and logged as a sign-in failure.
				final SignResultObject signResultObject = gson.fromJson(response.body().string(), SignResultObject.class);
				response.body().close();

				final SignResultObject.SignUserInfo userInfo = signResultObject.getResults().getUserTree();

				DataManager.getInstance().getUserExtraService().saveSignInfo(this, userInfo).subscribe(new Action1<Integer>() {
					@Override
					public void call(Integer count) {
						// The user id is checked again because the current user may have changed
						// while the request ran. Only a positive save count for the same user
						// updates the in-memory extra.
						if (count > 0 && userId.equals(JZApp.getCurrentUser().getUserId())) {
							UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
							userExtra.setTreeDays(userInfo.getIsignin());
							userExtra.setTreeGifUrl(userInfo.getWateringImg());
							userExtra.setTreeUrl(userInfo.getUserTreeImg());
							if (!userInfo.getIsignindate().equals(userExtra.getTreeTime())) {
								userExtra.setTreeTime(userInfo.getIsignindate());
							}
						}
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						logger.error("保存签到信息失败！", throwable);
					}
				});

				logger.info("签到成功!");
				// The tree image is queued without a callback. The watering image is queued with a
				// callback that posts TreeDownloadedEvent once it finishes.
				downloadTreeResource(this, false, userInfo.getUserTreeImg());
				downloadTreeResource(this, true, userInfo.getWateringImg());
			} else {
				logger.error("签到失败" + response.code() + "; " + response.message());
				response.body().close();
			}
		} catch (Exception e) {
			logger.error("签到失败", e);
		}
	}

	public static File getTreeFile(Context context) {
		return new File(context.getFilesDir(), "accountTree");
	}

	/**
	 * Returns false without queuing when the url is empty or no network is available. Otherwise it
	 * returns true once the task is queued, which says nothing about whether the download
	 * succeeds. A relative url gets the server base prepended, for example /t.png becomes base
	 * plus /t.png. Anything starting with http, https included, is used as is.
	 */
	public static boolean downloadTreeResource(Context context, boolean asyn, String url) {
		if (TextUtils.isEmpty(url) || !AppUtils.isNetworkAvailable(context)) {
			return false;
		}

        String treeUrl = url.startsWith("http") ? url : ServerConfig.getServerUrl() + url;

		DownloadService.DownloadTask task = new DownloadService.DownloadTask(treeUrl);
		task.setShowNotification(false).setTargetDir(getTreeFile(context));
		if (asyn) {
			task.setCallback(new DownloadService.DownloadCallback() {
				@Override
				public void onDownloaded(File targetFile) {
					JZApp.getEBus().post(new TreeDownloadedEvent());
				}
			});
		}
		DownloadService.enqueueDownload(context, task);

		return true;
	}

	/**
	 * Returns true only after an HTTP 2xx reply whose JSON code is "1". Any exception, including a
	 * parse failure, yields false.
	 */
	private boolean uploadLogFile(String errorMsg, String syncBakPath) {
        boolean success = false;
        try {
            if(!AppUtils.isNetworkAvailable(this)) return false;

            File dbFile = null;
            if (!TextUtils.isEmpty(syncBakPath)) {
                dbFile = new File(syncBakPath);
            }

            // The databases directory is the sibling of the app's files directory.
            File dbPathDir = new File(getFilesDir().getParent() + "/databases/");
            if (!dbPathDir.exists()) {
                logger.error("no dbFile found！");
                return false;
            }

            // Falls back to copying jz.db into bak.db when no usable backup path was given, so a
            // missing file still produces an upload.
            if (dbFile == null || !dbFile.exists() || !dbFile.isFile()) {
                dbFile = new File(dbPathDir, backupDbFileName);
                File realDbFile = new File(dbPathDir, "jz.db");
                try {
                    copyFile(realDbFile, dbFile);
                } catch (IOException e) {
                    logger.error("copy file failed!", e);
                    return false;
                }
            }

            // The zip path replaces bak.db in the backup path, for example .../databases/bak.db
            // becomes .../databases/bak.zip.
            File zipFile = new File(dbFile.getAbsolutePath().replace(backupDbFileName, "bak.zip"));
            ZipUtils.compress(zipFile, "...", dbFile);

            final String serverUrl = ServerConfig.APP_LOG_URL;
            MediaType mediaType = MediaType.parse("application/zip");
            MultipartBody fileBody = new MultipartBody.Builder()
                            .addFormDataPart("file", zipFile.getName(), RequestBody.create(mediaType, zipFile))
                            .build();

            // itype is 0 whenever a backup path was supplied, even when that file was missing and
            // jz.db was copied instead, and 1 when no path was supplied.
            Request request = new Request.Builder()
                    .url(serverUrl)
                    .post(fileBody)
                    .addHeader("cuserid", JZApp.getCurrentUser().getUserId())
                    .addHeader("releaseversion", BaseBuildInfo.RELEASE_VERSION)
                    .addHeader("isource", AppUtils.getChannel(this))
                    .addHeader("cmodel", Build.MODEL)
                    .addHeader("cphoneos", Build.FINGERPRINT)
                    .addHeader("cdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()))
                    .addHeader("cmemo", TextUtils.isEmpty(errorMsg) ? "upload in setup" : errorMsg)
                    .addHeader("itype", TextUtils.isEmpty(syncBakPath) ? "1" : "0")
                    .build();

            Response response = JZApp.getOkHttpClient().newCall(request).execute();
            if (!response.isSuccessful()) {
                logger.error("upload log file failed! code=%d, desc=%s", response.code(), response.message());
                response.body().close();
                return false;
            }

            String responseStr = response.body().string();
            JSONObject jsonObject = new JSONObject(responseStr);
            String code = jsonObject.optString("code");
            String desc = jsonObject.optString("desc");
            // optString turns a numeric code into text, so both 1 and "1" in the JSON pass this
            // check.
            if(!"1".equals(code)){
                logger.error("upload log file failed! code=%s, desc=%s", code, desc);
                return false;
            }

            logger.info("upload log file success");

            // Files that cannot be deleted now are marked for deletion when the VM exits.
            if(dbFile.exists() && !dbFile.delete()){
                dbFile.deleteOnExit();
            }
            if(zipFile.exists() && !zipFile.delete()){
                zipFile.deleteOnExit();
            }

            success = true;
        } catch (Exception e) {
            success = false;
            logger.error("upload log file failed!", e);
        }

        return success;
	}

	/**
	 * Maps the whole source read-only and writes it to the target. Opening the FileOutputStream
	 * truncates an existing target, so the copy replaces its contents.
	 */
	public static void copyFile(File sourceFile,File targetFile) throws IOException {
		if(!targetFile.exists()) {
			targetFile.createNewFile();
		}
		FileChannel inputChannel = new FileInputStream(sourceFile).getChannel();
		try {
			FileChannel outputChannel = new FileOutputStream(targetFile).getChannel();
			try {
				outputChannel.write(inputChannel.map(FileChannel.MapMode.READ_ONLY, 0, inputChannel.size()));
			} finally {
				AppUtils.closeQuietly(outputChannel);
			}
		} finally {
			AppUtils.closeQuietly(inputChannel);
		}
	}

	/**
	 * Name of the database copy, shared by backupDatabase, uploadBackup, and uploadLogFile's
	 * fallback and zip naming.
	 */
	static final String backupDbFileName = "bak.db";

	/**
	 * Copies jz.db to bak.db on the calling thread and then queues its upload. If the copy fails,
	 * the exception is dropped and no upload is queued.
	 */
	public static void backupDatabase() {
		try {
			File dbPathDir = new File(JZApp.getAppContext().getFilesDir().getParent() + "/databases/");
			File copyFile = new File(dbPathDir, backupDbFileName);
			File realDbFile = new File(dbPathDir, "jz.db");
			copyFile(realDbFile, copyFile);
			startUploadLog(JZApp.getAppContext(), null, copyFile.getAbsolutePath());
		} catch (Exception e) {
		}
	}

	/**
	 * Queues an upload of an existing bak.db without copying anything, and does nothing when the
	 * file is absent.
	 */
	public static void uploadBackup() {
		File dbPathDir = new File(JZApp.getAppContext().getFilesDir().getParent() + "/databases/");
		File bakFile = new File(dbPathDir, backupDbFileName);
		if (bakFile.exists() && bakFile.isFile()) {
			 startUploadLog(JZApp.getAppContext(), null, bakFile.getAbsolutePath());
		}
	}
}
