/*
 * Runs on one IntentService worker thread to check the server for app configuration and updates,
 * download files with ETag revalidation and resumable ranges, and offer APK installs. Static
 * helpers build intents or fill the shared static queue of DownloadTask objects, and
 * onHandleIntent takes those intents one at a time. checkForUpdate stores server settings and may
 * enqueue a background image or start an APK download. downloadFile is the common download path:
 * it writes to a ".tmp" file, reports ProgressEvent objects on the app event bus, and optionally
 * drives a progress notification. A task's volatile started flag is shared between callers and the
 * worker; once it is set, the service skips the task or stops a running download.
 */
package com.lormevio.accounting.jz;

import okhttp3.Request;
import okhttp3.Response;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.AppConfigResult;
import com.lormevio.accounting.tinker.app.BaseBuildInfo;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ForegroundTracker;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ServerConfig;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * 后台检查应用更新，并负责下载文件、提示安装更新包
 */
public class DownloadService extends IntentService {
    /**
     * Intent actions dispatched in onHandleIntent; each start* or enqueue* helper sets exactly one
     * of them.
     */
    private final static String ACTION_DOWNLOAD_UPDATE_FORCE = "ACTION_DOWNLOAD_UPDATE_FORCE";
    private static final String ACTION_CHECK_UPDATE = "ACTION_CHECK_UPDATE";
    private final static String ACTION_DOWNLOAD_FILE = "ACTION_DOWNLOAD_FILE";

    /**
     * Extra keys carried only by the ACTION_DOWNLOAD_UPDATE_FORCE intent.
     */
    private final static String EXTRA_APK_URL = "PARAM_APK_URL";
    private final static String EXTRA_UPDATE_DESC = "PARAM_UPDATE_DESC";
    private final static String EXTRA_VERSION_NAME = "PARAM_VERSION_NAME";

    /**
     * Minimum gap between two progress updates (event and notification) inside the read loop, so a
     * fast stream does not flood the bus or the notification manager.
     */
    private final static int PROGRESS_INTERVAL_MS = 400;

    /**
     * Pending tasks shared by the static helpers and the worker thread; created lazily on the
     * first enqueue and null before that, and only the head is ever taken for download.
     */
    private static Vector<DownloadTask> downloadQueue;

    private Logger logger = new Logger("DownloadService");

    /**
     * Progress notification state for the current download; both are null whenever no progress
     * notification is showing, and the notify helpers test this.
     */
    private RemoteViews notificationViews;
    private Notification notification;

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * 启动后台任务检查更新状态
     */
    public static void startCheckUpdate(Context context) {
        // Each call delivers one intent; IntentService queues intents and runs them serially on
        // its worker, so a check never overlaps a download.
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_CHECK_UPDATE);
        context.startService(intent);
    }

    /**
     * 强制下载并安装 apk
     */
    public static void startForceUpdate(Context context, String versionName, String updateDesc, String apkUrl) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD_UPDATE_FORCE);
        intent.putExtra(EXTRA_APK_URL, apkUrl);
        intent.putExtra(EXTRA_UPDATE_DESC, updateDesc);
        intent.putExtra(EXTRA_VERSION_NAME, versionName);
        context.startService(intent);
    }

    /**
     * 下载文件到指定文件夹
     * 下载的文件以 url 对应的文件名命名
     * 并存储对应的 etag
     */
    public static void enqueueDownload(Context context, DownloadTask task) {
        // Only the lazy creation is guarded by the class lock; the remove and add below rely on
        // Vector's own per-call locking.
        synchronized (DownloadService.class) {
            if (downloadQueue == null) {
                downloadQueue = new Vector<>(2);
            }
        }

        // DownloadTask.equals compares only url, so this drops an earlier task for the same url
        // and the new one goes to the tail; the queue holds at most one task per url.
        downloadQueue.remove(task);
        downloadQueue.add(task);

        // One intent is sent per enqueue and each intent handles the head of the queue, so the
        // size check in onHandleIntent copes with more intents than tasks.
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_DOWNLOAD_FILE);
        context.startService(intent);
    }

    /**
     * 获取下载任务列表中的任务
     */
    public static List<DownloadTask> getDownloadQueue() {
        return Collections.unmodifiableList(downloadQueue);
    }

    /**
     * 认领DownloadTask，针对同一个地址的下载任务认领，认领成功后该任务不再由服务执行下载
     */
    public static boolean claimTask(String url) {
        // Holds the class lock so that two callers claiming the same url cannot both see started
        // as false.
        synchronized (DownloadService.class) {
            if (downloadQueue != null) {
                for (DownloadTask task : downloadQueue) {

                    // Only the first queued task with a matching url is examined; a url that is
                    // not queued gives false.
                    if (task.url.equals(url)) {
                        if (task.started) {
                            return false;
                        } else {
                            // Setting started hands the task to the caller: the worker skips it if
                            // it has not begun, or breaks out of a running read loop with a status
                            // 3 event.
                            task.started = true;
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * 删除下载任务文件
     */
    public static void cancelDownload(Context context, DownloadTask task) {
        // Marks the queued task through the same started flag used by claimTask, so a pending task
        // is skipped and a running one stops at its next read.
        synchronized (DownloadService.class) {
            //等待执行的任务，标记为取消
            if (downloadQueue != null) {
                for (DownloadTask downloadTask : downloadQueue) {
                    if (downloadTask.url.equals(task.url)) {
                        // The matching queued object is changed, not the argument, because the
                        // worker checks the flag on the instance in the queue.
                        downloadTask.started = true;
                        break;
                    }
                }
            }

            //删除已经存在的任务相关下载文件
            File targetRoot = task.getTargetDir();
            // Falls back to external cache and then internal cache when the task has no target
            // directory; the finished file and its ".tmp" are then located with getCacheFileName,
            // the same naming downloadFile uses.
            if (targetRoot == null) {
                targetRoot = context.getExternalCacheDir();
            }
            if (targetRoot == null) {
                targetRoot = context.getCacheDir();
            }

            File targetFile = new File(targetRoot, getCacheFileName(task.url));
            File tmpCacheFile = new File(targetFile.getAbsolutePath() + ".tmp");

            //删除相关文件
            targetFile.delete();
            tmpCacheFile.delete();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; a long download here delays every intent queued after it.
        String action = intent.getAction();
        if (ACTION_CHECK_UPDATE.equals(action)) {
            checkForUpdate();
        } else if (ACTION_DOWNLOAD_UPDATE_FORCE.equals(action)) {
            String apkUrl = intent.getStringExtra(EXTRA_APK_URL);
            String desc = intent.getStringExtra(EXTRA_UPDATE_DESC);
            String version = intent.getStringExtra(EXTRA_VERSION_NAME);
            if (TextUtils.isEmpty(apkUrl)) {
                new Logger().error("null apk url!");
            } else {
                downloadAndShowApk(apkUrl, version, desc, true);
            }
        } else if (ACTION_DOWNLOAD_FILE.equals(action)) {
            // Takes the head without removing it first, so claimTask and cancelDownload can still
            // find and flag the task while it downloads.
            if (downloadQueue != null && downloadQueue.size() > 0) {
                DownloadTask task = downloadQueue.get(0);
                // A task already claimed or cancelled is not downloaded, but it is still removed
                // below.
                if (!task.started) {
                    downloadFile(task);
                }
                // Removal happens after downloadFile returns, whatever the result.
                downloadQueue.remove(task);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clears any progress notification left from a download when the service stops.
        cancelNotification();
        super.onDestroy();
    }

    /**
     * 展示下载进度通知
     */
    private void showDownloadNotification(DownloadTask task, long fileSize) {
        // Each call either builds the progress notification, resets an existing one, or cancels it
        // when the task or system settings disallow it.
        if (!task.showNotification) {
            cancelNotification();
            return;
        }

        NotificationManagerCompat compat = NotificationManagerCompat.from(this);
        // If the user has disabled notifications for the app, no notification is built and any
        // shown one is cancelled.
        if (!compat.areNotificationsEnabled()) {
            cancelNotification();
            return;
        }

        // Builds the notification only when none exists; otherwise the existing one is reused and
        // its progress reset.
        if (notification == null || notificationViews == null) {
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.view_download_notification);
            String fileName = task.fileName;
            if (TextUtils.isEmpty(fileName)) {
                fileName = task.url;
                int index = fileName.lastIndexOf("/");
                if (index != -1 && index < fileName.length() - 1) {
                    fileName = fileName.substring(index + 1);
                }
            }

            contentView.setTextViewText(R.id.file_name, fileName);
            contentView.setTextViewText(R.id.file_size, AppUtils.formatFileSize(fileSize, "0.00"));
            // The notification has only a small icon and click intent; its visible content comes
            // entirely from the RemoteViews set below.
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.logo_white)
                    .setContentIntent(task.contentIntent)//设置点击跳转
                    .build();
            // The expanded layout uses the same views as the collapsed one.
            if (Build.VERSION.SDK_INT >= 16) {
                notification.bigContentView = contentView;
            }

            notification.contentView = contentView;
            notificationViews = contentView;
        } else {
            // With readSize 0 and fileSize 0 the speed is 0, the remaining time computes to 0, so
            // this resets the bar to 0% and "剩余0秒".
            updateNotificationProgress(0, 0, 0, 1);
            return;
        }

        //显示通知
        compat.notify(getString(R.string.app_name).hashCode(), notification);
    }

    /**
     * 关闭进度通知
     */
    private void cancelNotification() {
        // Uses the same id as show and update (hash of the app name, no tag), so only this
        // service's progress notification is removed; install notifications use a file-path tag
        // and stay.
        if (notification != null) {
            NotificationManagerCompat.from(this).cancel(getString(R.string.app_name).hashCode());
            notification = null;
            notificationViews = null;
        }
    }

    /**
     * 设置进度通知的进度
     */
    private void updateNotificationProgress(float progress, long fileSize, long readSize, long timeCost) {
        // Arguments are counted from the start of this session; downloadFile passes sizes with the
        // resumed bytes already subtracted and timeCost since the loop began.
        if (notification != null && notificationViews != null) {
            notificationViews.setProgressBar(R.id.progress, 100, (int) (100f * progress), false);
            notificationViews.setTextViewText(R.id.progress_text, String.format(Locale.CHINA, "%.1f", progress * 100) + "%");

            // Example: 2,048,000 bytes read in 2,000 ms gives 1,024,000 bytes/s.
            double speed = readSize * 1000d / timeCost; //bytes per second
            // Continuing the example with fileSize 10,240,000: (10,240,000 − 2,048,000) /
            // 1,024,000 = 8, plus 0.5 rounds to 8, shown as "剩余8秒".
            int lastSeconds = (int) ((fileSize - readSize) / speed + 0.5);

            StringBuilder status = new StringBuilder();
            status.append("剩余");
            // Over 60 seconds, only whole minutes are shown, truncated: 150 s shows 2分钟.
            if (lastSeconds > 60) {
                status.append(lastSeconds / 60).append("分钟");
            } else {
                status.append(lastSeconds).append("秒");
            }

            status.append(" 下载速度：");
            // Units step by powers of 1024; the example speed 1,024,000 is below 1,048,576 and
            // shows as "1000.00K/s".
            if (speed < 1024) {
                int bytes = (int) speed;
                status.append(bytes).append("bytes/s");
            } else if (speed < 1048576) {
                double speedK = speed / 1024;
                status.append(String.format(Locale.getDefault(), "%.2f", speedK)).append("K/s");
            } else if (speed < 1073741824) {
                double speedM = speed / 1024 / 1024;
                status.append(String.format(Locale.getDefault(), "%.2f", speedM)).append("M/s");
            } else {
                double speedG = speed / 1024 / 1024 / 1024;
                status.append(String.format(Locale.getDefault(), "%.2f", speedG)).append("G/s");
            }
            notificationViews.setTextViewText(R.id.status, status);

            //更新进度通知
            NotificationManagerCompat.from(this).notify(getString(R.string.app_name).hashCode(), notification);
        }
    }

    /**
     * 检查更新、并执行对应的操作
     * 1.检测是否有新版本
     * 2.如果有新版本，检测新版本类型
     * 3.如果检测到强制更新，则根据app状况，提示用户直接安装或者触发更新
     */
    private void checkForUpdate() {
        // Sends the running version name and channel as form fields; the response decides
        // configuration, the header background, invitation data and the update path.
        okhttp3.FormBody.Builder paramsBuilder = new okhttp3.FormBody.Builder()
                .add("releaseVersion", BaseBuildInfo.VERSION_NAME)
                .add("source", AppUtils.getChannel(this));

        // FORCE_NETWORK keeps OkHttp from answering this from its cache.
        Request request = new Request.Builder()
                .url(ServerConfig.TRADE_START_URL)
                .post(paramsBuilder.build())
                .cacheControl(okhttp3.CacheControl.FORCE_NETWORK)
                .build();

        //先获取通用配置信息，再下载
        Response response = null;
        try {
            // Blocking call, acceptable because this runs on the IntentService worker thread.
            response = JZApp.getOkHttpClient().newCall(request).execute();
            if (response.isSuccessful()) {
                // Parses the body stream straight into AppConfigResult; the response is closed
                // right after parsing, and closed quietly again in finally.
                AppConfigResult result = new Gson().fromJson(new InputStreamReader(response.body().byteStream()), AppConfigResult.class);
                response.close();
                // Only code 1 with a non-null result is treated as valid; anything else is logged
                // and no preference changes.
                if (result.getCode() == 1 && result.getResult() != null) {

                    //首先保存通用配置信息
                    AppConfigResult.ConfigResults results = result.getResult();
                    AppUtils.putPreference(getApplicationContext(), "mqgid", results.getMqGroupId());
                    AppUtils.putPreference(getApplicationContext(), "telephone", results.getTelephone());

                    // The background image goes into the app's files directory; the callback
                    // shrinks it to screen size before recording its path under SP_START_BG, and
                    // runs on the worker thread once downloadFile finishes.
                    if (!TextUtils.isEmpty(results.getHomeHeaderBg())) {
                        String bgUrl = AppUtils.normalizeUrl(results.getHomeHeaderBg());
                        DownloadService.DownloadTask startBg = new DownloadService.DownloadTask(bgUrl);
                        startBg.setTargetDir(getFilesDir()).setCallback(new DownloadCallback() {
                            @Override
                            public void onDownloaded(File file) {
                                if (file != null && file.exists()) {
                                    //缩放图片
                                    DownloadService.this.compressImageToScreen(file);
                                    AppUtils.putPreference(JZApp.getAppContext(), "SP_START_BG", file.getAbsolutePath());
                                }
                            }
                        });
                        DownloadService.enqueueDownload(getApplicationContext(), startBg);
                    }

                    // Missing invitation info writes null to both keys.
                    AppConfigResult.InviteInfo inviteInfo = results.getInvitation();
                    if (inviteInfo != null) {
                        AppUtils.putPreference(getApplicationContext(), "SP_INVITATION_STATE", "" + inviteInfo.getState());
                        AppUtils.putPreference(getApplicationContext(), "SP_INVITATION_URL", inviteInfo.getUrl());
                    } else {
                        AppUtils.putPreference(getApplicationContext(), "SP_INVITATION_STATE", null);
                        AppUtils.putPreference(getApplicationContext(), "SP_INVITATION_URL", null);
                    }

                    //判断是否需要下载新版本的安装包
                    AppConfigResult.AppUpdateInfo appUpdateInfo = results.getApp();
                    // An update is offered only when the server version compares greater than
                    // BaseBuildInfo.VERSION_NAME; a missing appUpdateInfo means no update.
                    boolean needUpdate = appUpdateInfo != null && AppUtils.compareVersions(appUpdateInfo.getAppversion(), BaseBuildInfo.VERSION_NAME) > 0;
                    if (needUpdate) {
                        // Type 1 means forced update: the target is stored in preferences, and a
                        // download dialog is shown only when the app is in the foreground; nothing
                        // is downloaded here.
                        if (appUpdateInfo.getType() == 1) {//强制更新
                            AppUtils.putSpValue(JZApp.getAppContext(), "forceUpdate", true);
                            AppUtils.putPreference(JZApp.getAppContext(), "forceUpdateUrl", appUpdateInfo.getUrl());
                            AppUtils.putPreference(JZApp.getAppContext(), "forceUpdateMsg", appUpdateInfo.getContent());
                            AppUtils.putPreference(JZApp.getAppContext(), "forceUpdateVer", appUpdateInfo.getAppversion());

                            // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK,
                            // added below.
                            if (ForegroundTracker.isInForeground()) {
                                Intent dialogIntent = NotifyUpdateApkActivity.createDownloadIntent(this,
                                        appUpdateInfo.getAppversion(),
                                        appUpdateInfo.getContent(),
                                        appUpdateInfo.getUrl(), true);
                                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(dialogIntent);
                            }
                        } else {
                            // A non-forced update clears any forced-update state saved earlier.
                            AppUtils.putSpValue(JZApp.getAppContext(), "forceUpdate", false);
                            AppUtils.putPreference(JZApp.getAppContext(), "forceUpdateUrl", "");
                            AppUtils.putPreference(JZApp.getAppContext(), "forceUpdateMsg", "");
                            AppUtils.putPreference(JZApp.getAppContext(), "forceUpdateVer", "");
                            //判断本地是否已经下载对应的Apk
                            //如果有，则弹出提醒框，提醒用户安装
                            //否则，在后台下载，并提示安装
                            File apkFolder = new File(getExternalCacheDir(), "apk");
                            // Looks in the same directory and under the same name
                            // downloadAndShowApk uses, so a finished earlier download counts as
                            // cached.
                            File apkFile = new File(apkFolder, getCacheFileName(appUpdateInfo.getUrl()));
                            boolean hasCache = apkFile.exists() && apkFile.isFile();

                            //检测前台状况
                            if (ForegroundTracker.isInForeground()) {
                                if (hasCache) { //弹出消息框 提醒用户安装
                                    Intent dialogIntent = NotifyUpdateApkActivity.createInstallIntent(this,
                                            appUpdateInfo.getAppversion(),
                                            appUpdateInfo.getContent(),
                                            apkFile.getAbsolutePath());
                                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(dialogIntent);
                                } else { //弹出消息框 提醒用户下载
                                    Intent dialogIntent = NotifyUpdateApkActivity.createDownloadIntent(this,
                                            appUpdateInfo.getAppversion(), appUpdateInfo.getContent(),
                                            appUpdateInfo.getUrl(),
                                            false);
                                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(dialogIntent);
                                }
                            } else {//弹出Notification 提醒用户安装，或者直接进行下载
                                // In the background a download starts only without a cached APK
                                // and on Wi-Fi; it goes through ACTION_DOWNLOAD_UPDATE_FORCE, so
                                // its install notification skips the once-a-day filter.
                                if (!hasCache && AppUtils.isWifiConnected(this)) {
                                    startForceUpdate(this,
                                            appUpdateInfo.getAppversion(),
                                            appUpdateInfo.getContent(),
                                            appUpdateInfo.getUrl());
                                }
                            }
                        }
                    }
                } else {
                    logger.error("get start data failed! code=%d, desc=%s", result.getCode(), result.getDesc());
                }
            }
        } catch (Exception e) {
            logger.error("checkForUpdate failed!", e);
        } finally {
            AppUtils.closeQuietly(response);
        }
    }

    /**
     * 压缩图片至合适的大小避免图片过大导致OOM
     *
     * @param file 压缩的文件
     */
    private boolean compressImageToScreen(File file) {
        // Stays true when no resampling is needed; false only if compress fails or an exception is
        // thrown.
        boolean result = true;
        try {
            BitmapFactory.Options ops = new BitmapFactory.Options();
            // The first decode reads only the image size without allocating pixels.
            ops.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(file.getAbsolutePath(), ops);
            int imgWidth = ops.outWidth;
            int imgHeight = ops.outHeight;

            //取得相关数据
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int windowWidth = dm.widthPixels;
            int windowHeight = dm.heightPixels;

            // The larger of the two ratios is used, so the sampled image fits the screen in both
            // dimensions.
            float ratioWidth = imgWidth / (float) windowWidth;
            float ratioHeight = imgHeight / (float) windowHeight;
            float ratio = Math.max(ratioHeight, ratioWidth);

            // Ratios round up from a fraction of 0.3: 2160×3840 on a 1080×1920 screen gives 2.0
            // and sample size 2; a ratio of 1.3 also becomes 2; 1.29 becomes 1 and the file is
            // left as is.
            int iRatio = (int) ratio;
            if (ratio - iRatio >= 0.3f) {
                iRatio++;
            }
            // BitmapFactory takes inSampleSize as a divisor of width and height; values of 1 or
            // less mean no scaling, so the file is not rewritten.
            if (iRatio > 1) {
                ops.inSampleSize = iRatio;
                ops.inJustDecodeBounds = false;
                Bitmap thumbBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), ops);
                // The file is overwritten in place with a JPEG at quality 100, whatever its
                // earlier format.
                FileOutputStream out = new FileOutputStream(file);
                try {
                    result = thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } finally {
                    AppUtils.closeQuietly(out);
                }
            }
        } catch (Exception e) {
            logger.error("setImgToScreenSize failed!", e);
            result = false;
        }
        return result;
    }

    /**
     * 下载并安装 apk,带版本更新信息提示用户
     */
    private void downloadAndShowApk(String fileUrl, String version, String desc, boolean fakeForceUpdate) {

        try {
            //获得文件名
            String fileName = fileUrl;
            // The last path segment becomes the notification label; the file on disk is still
            // named by getCacheFileName.
            int lastIndex = fileName.lastIndexOf("/");
            if (lastIndex != -1 && lastIndex < fileName.length() - 1) {
                fileName = fileName.substring(lastIndex + 1);
            }

            //执行下载
            DownloadTask task = new DownloadTask(fileUrl)
                    .setTargetDir(new File(getExternalCacheDir(), "apk"))
                    .setShowNotification(true)
                    .setFileName(fileName);

            // Runs synchronously on this thread; null means failed, cancelled, unverified, or a
            // 416 whose temporary file could not be deleted.
            File file = downloadFile(task);
            if (file != null && file.isFile()) {
                // An APK whose package name or signatures differ from the installed app is deleted
                // and not offered.
                if (!hasSameSignature(file)) {
                    logger.error("apk signature mismatch!");
                    file.delete();
                    return;
                }
                // In the foreground the installer opens right away; otherwise a notification is
                // posted.
                if (ForegroundTracker.isInForeground()) {
                    AppUtils.installApk(getApplicationContext(), file);
                } else {
                    showInstallNotification(file, desc, fakeForceUpdate);
                }
            }
        } catch (Exception e) {
            logger.error("downloadAndShowApk failed!", e);
        }
    }

    /**
     * 校验安装包与当前应用的包名和签名是否一致
     */
    private boolean hasSameSignature(File apk) {
        try {
            PackageManager pm = getPackageManager();
            // Reads signatures from the archive without installing it; an unparseable file or one
            // with no signatures fails the check.
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares Signature objects in order, so count, order and content must
            // all match the installed package.
            return getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            logger.error("check apk signature failed!", e);
            return false;
        }
    }

    /**
     * 显示安装apk消息提示
     *
     * @param donotFilterTime 为true时不过滤当天已经提示过的情况
     */
    private void showInstallNotification(File file, String desc, boolean donotFilterTime) {
        //如果上一次的提示时间和此次一致，则不再进行提示
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // Day-level date string; the once-a-day filter compares it with the last stored value.
        String currentDate = format.format(new Date());

        // When filtering, a second call on the same day posts nothing; both branches record today
        // as the last hint date.
        if (!donotFilterTime) {
            String lastHintTime = AppUtils.getPreference(this, "SP_KEY_UPDATE_HINT_TIME");
            if (currentDate.equals(lastHintTime)) {
                return;
            } else {
                AppUtils.putPreference(this, "SP_KEY_UPDATE_HINT_TIME", currentDate);
            }
        } else {
            AppUtils.putPreference(this, "SP_KEY_UPDATE_HINT_TIME", currentDate);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // Opens the system package installer for the file when tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Notification notification = AppUtils.buildNotification(this, pendingIntent, "已准备好安装包,点击安装", desc);
        // Tagged with the file path and id 1, so each APK gets its own notification, separate from
        // the progress notification.
        NotificationManagerCompat.from(this).notify(file.getPath(), 1, notification);
    }

    /**
     * 获取Url对应的文件名称
     *
     * @param url 文件Url
     * @return 转换后的文件名称
     */
    public static String getCacheFileName(String url) {
        // The md5 prefix keeps different urls with the same last segment apart: ".../a/b.apk"
        // becomes md5 + "_b.apk", and a url ending in "/" or with no "/" becomes the md5 alone.
        url = AppUtils.normalizeUrl(url);
        int index = url.lastIndexOf("/");
        String fileName;
        if (index != -1 && index < url.length() - 1) {
            fileName = AppUtils.md5(url, false) + "_" + url.substring(index + 1);
        } else {
            fileName = AppUtils.md5(url, false);
        }
        return fileName;
    }

    /**
     * 获取下载文件缓存目录
     *
     * @return 优先获取外部存储目录, 优先使用
     */
    public static File getDownloadCacheDir(Context context) {
        // The external cache is used only when it exists; otherwise internal cache.
        File dir = context.getExternalCacheDir();
        if (dir == null || !dir.exists()) {
            dir = context.getCacheDir();
        }
        return dir;
    }

    /**
     * 下载指定的url到指定文件夹中，如果文件夹为null，则默认下载到缓存目录
     */
    private File downloadFile(DownloadTask task) {
        InputStream input = null;
        FileOutputStream output = null;

        File storeFile = null;
        Response response = null;
        // The normalized url is used both for the request and for the local file name.
        String url = AppUtils.normalizeUrl(task.url);
        try {
            File targetRoot = task.targetDir;
            if (targetRoot == null) {
                targetRoot = getDownloadCacheDir(this);
            }

            // Files for a url: the finished file, its ".tmp" partial download and an ETag file
            // with "_" appended to the finished file's path.
            File targetFile = new File(targetRoot, getCacheFileName(url));
            boolean hasFile = targetFile.exists() && targetFile.isFile();
            File tmpCacheFile = new File(targetFile.getAbsolutePath() + ".tmp");
            // File.length() gives 0 when no temporary file exists, so a fresh download sends
            // "bytes=0-".
            long tmpCacheLength = tmpCacheFile.length();

            // The ETag file holds the tag of the finished file when one exists, otherwise that of
            // the partial ".tmp" download.
            String eTag = readEtagFile(targetFile);
            //创建Request
            Request.Builder builder = new Request.Builder();
            //存在Etag标记，在请求头中添加eTag标记
            if (!TextUtils.isEmpty(eTag)) {
                // With a finished file the tag asks the server for 304 if unchanged; without one,
                // If-Range asks for the remaining range only if the tag still matches, else the
                // full body.
                if (hasFile) { //添加缓存标记
                    builder.header("If-None-Match", eTag);
                } else { //添加续传标记
                    builder.header("If-Range", eTag);
                }
            }
            // Range is sent on every request, including with If-None-Match.
            builder.header("Range", "bytes=" + tmpCacheLength + "-"); //同时也添加断点续传标记

            Request request = builder.get().url(url).cacheControl(okhttp3.CacheControl.FORCE_NETWORK).build();
            response = JZApp.getOkHttpClient().newCall(request).execute();

            //检测数据是否需要下载
            if (!response.isSuccessful()) {
                //Range信息错误，重新下载
                if (response.code() == 416) {
                    // A 416 means the stored offset is not valid for the current resource; the
                    // partial file is deleted and the whole download retried once from zero. If
                    // the delete fails, null is returned.
                    if (tmpCacheFile.delete()) {
                        storeFile = downloadFile(task); //重新进行下载
                    }
                } else if (response.code() == 304 && hasFile) { //文件未改变，已经存在本地的文件可用
                    logger.d("文件未改变，不下载->(%s)", url);
                    JZApp.getEBus().post(new ProgressEvent(task, 1, 1));
                    if (task.callback != null) {
                        task.callback.onDownloaded(targetFile);
                    }
                    storeFile = targetFile;
                } else {//其他服务端错误
                    // Any other non-2xx code, including 304 without a local file, ends up in the
                    // catch below, which posts a failure event.
                    throw new RuntimeException("unknown response code->" + response.code());
                }
                // Reached for 416 and 304; the failure path throws instead.
                return storeFile;
            }

            //获取数据输入流
            input = response.body().byteStream();
            // Only a 206 means the body continues the ".tmp" file; a 200 carries the whole file
            // and replaces it.
            final boolean partial = response.code() == 206;

            long fileSize;
            boolean hasFileSize;
            String contentLength = response.header("Content-Length");
            String tagNew = response.header("ETag");

            // Without Content-Length no progress or final length check is made; hasFileSize false
            // turns both off.
            if (TextUtils.isEmpty(contentLength)) {//未知数据大小
                fileSize = 4611686018427387903L;
                hasFileSize = false;
            } else {
                fileSize = Long.valueOf(response.header("Content-Length"));
                hasFileSize = true;
            }

            //计算文件下载之后的大小
            long resultFileSize = fileSize;
            // Example: 3,000 bytes already in ".tmp" and a 206 with Content-Length 7,000 give an
            // expected final size of 10,000.
            if (partial) {
                resultFileSize += tmpCacheLength;
            }

            //写入新的 eTag文件
            // With a finished file present, the new tag is stored only after the new file replaces it.
            if (!hasFile) writeEtagFile(targetFile, tagNew);
            // Logs both the body size and the expected final size.
            if (hasFileSize) {
                logger.d("下载文件->%s,大小:%s(%s),支持断点续传%b", url, AppUtils.formatFileSize(fileSize, "0.00"), AppUtils.formatFileSize(resultFileSize, "0.00"), partial);
            } else {
                logger.d("下载文件->%s,大小:未知", url);
            }

            //确保相关文件夹存在
            if (tmpCacheFile.exists() || tmpCacheFile.getParentFile().exists() || tmpCacheFile.getParentFile().mkdirs()) {
                // Appends when resuming a range, otherwise truncates and writes from the start.
                output = new FileOutputStream(tmpCacheFile, partial);
            } else {
                logger.error("下载文件无法创建相关文件夹！");
                return storeFile;
            }
            float readProgress = 0;

            // The notification appears only when the total size is known.
            if (hasFileSize) showDownloadNotification(task, resultFileSize);

            byte data[] = new byte[4096];
            int count;
            long firstUpdateTime = System.currentTimeMillis();
            long lastUpdateTime = firstUpdateTime;

            // Counting starts at the bytes already on disk so progress covers the whole file; for
            // the example above the first update is above 0.3.
            long totalRead = tmpCacheLength;
            // read returns -1 only at end of stream; a break leaves count positive, which the
            // success check uses to tell a cancelled download.
            while ((count = input.read(data, 0, data.length)) != -1) {
                output.write(data, 0, count);
                totalRead += count;

                if (hasFileSize) {
                    readProgress = totalRead / (float) resultFileSize;
                }
                // Checked after each write; a claim or cancel from another thread stops the
                // download with status 3 and leaves the partial ".tmp" on disk for resume.
                if (task.started) {
                    JZApp.getEBus().post(new ProgressEvent(task, 3, readProgress));
                    break;
                }

                long thisTime = System.currentTimeMillis();
                //间隔时间
                long intervalTime = thisTime - lastUpdateTime;
                // Throttles updates: at most one event per 400 ms, and none for a stream that
                // finishes faster.
                if (intervalTime >= PROGRESS_INTERVAL_MS) {
                    if (hasFileSize) {
                        if (notification != null)
                            updateNotificationProgress(readProgress, resultFileSize - tmpCacheLength, totalRead - tmpCacheLength, thisTime - firstUpdateTime);
                    }
                    //执行更新逻辑
                    JZApp.getEBus().post(new ProgressEvent(task, 0, readProgress));
                    lastUpdateTime = thisTime;
                }
            }
            output.flush();

            //文件下载完成，进行长度校验
            boolean isSuccess = count == -1 && tmpCacheFile.exists() && (!hasFileSize || tmpCacheFile.length() == resultFileSize);
            // Success needs the stream read to its end, the temporary file present and, when the
            // size is known, its length equal to the expected final size; otherwise null is
            // returned with no event.
            if (!isSuccess) {
                return storeFile;
            }
            // An optional checker can reject the content; then a failure event is posted and the
            // ".tmp" file is kept.
            isSuccess = task.checker == null || task.checker.check(tmpCacheFile);
            if (!isSuccess) {
                JZApp.getEBus().post(new ProgressEvent(task, 2, 1));
                logger.error("下载文件校验失败！");
                return storeFile;
            }

            // Without a finished file the tag was stored before the download.
            if (hasFile) writeEtagFile(targetFile, tagNew);
            //重命名文件
            boolean hasReplaced = false;
            // The old finished file is deleted first because renameTo may fail if the target
            // exists; a failed delete leaves it marked for deletion on JVM exit.
            if (hasFile) {
                hasReplaced = targetFile.delete();
                if (!hasReplaced) {
                    targetFile.deleteOnExit(); //删除失败了则标记为退出时删除
                }
            }
            // If the rename fails, the ".tmp" file is returned and given to the callback instead
            // of the finished name.
            hasReplaced = tmpCacheFile.renameTo(targetFile);
            if (hasReplaced) {
                storeFile = targetFile;
            } else {
                storeFile = tmpCacheFile;
            }

            // Status 1 with progress 1 marks completion; the callback runs after the event, on
            // this worker thread.
            JZApp.getEBus().post(new ProgressEvent(task, 1, 1));
            if (task.callback != null) {
                task.callback.onDownloaded(storeFile);
            }
            logger.info("文件下载完成，大小%s", AppUtils.formatFileSize(storeFile.length(), "0.00"));
        } catch (Exception e) {
            // Any thrown error, including unknown response codes, posts status 2.
            JZApp.getEBus().post(new ProgressEvent(task, 2, 1));
            new Logger().error("download file failed, url->" + url, e);
        } finally {
            // The progress notification is removed after every download, whatever the result, so
            // the next task builds a fresh one.
            if (notification != null) {
                cancelNotification();
            }
            AppUtils.closeQuietly(input);
            AppUtils.closeQuietly(output);
            AppUtils.closeQuietly(response);
        }

        return storeFile;
    }

    /**
     * 从文件中读取文件标记
     *
     * @param file 创建eTag文件与其对应的文件名一致
     */
    private String readEtagFile(File file) {
        FileReader fileReader = null;
        String readerLine = null;
        try {
            // The tag is stored beside its file with "_" added to the path.
            File eTagFile = new File(file.getAbsolutePath() + "_");
            if (eTagFile.exists()) {
                fileReader = new FileReader(eTagFile);
                BufferedReader reader = new BufferedReader(fileReader);
                // Only the first line is read; a missing or unreadable file gives null, so no
                // conditional headers are sent.
                readerLine = reader.readLine();
            }

        } catch (Exception e) {
            logger.error("read tmp file tag failed!");
        } finally {
            AppUtils.closeQuietly(fileReader);
        }

        return readerLine;
    }

    /**
     * 将文件标记写入文件，标记为空时删除标记文件
     *
     * @param file 创建eTag文件与其对应的文件名一致
     */
    private boolean writeEtagFile(File file, String eTag) {
        FileWriter fileWriter = null;
        boolean result = false;
        try {
            File eTagFile = new File(file.getAbsolutePath() + "_");
            // A null or empty tag removes the ETag file, so a server without ETag leaves no stale
            // tag for the next request.
            if (TextUtils.isEmpty(eTag)) {
                //删除文件
                result = eTagFile.delete();
            } else {
                // Overwrites any earlier tag.
                fileWriter = new FileWriter(eTagFile, false);
                BufferedWriter writer = new BufferedWriter(fileWriter);
                writer.write(eTag);
                writer.flush();
                result = true;
            }
        } catch (Exception e) {
            logger.error("read tmp file tag failed!");
        } finally {
            AppUtils.closeQuietly(fileWriter);
        }

        return result;
    }

    /**
     * Posted on the app event bus for each state change of a task; listeners can tell tasks apart
     * by the task field, whose equals uses the url.
     */
    public static class ProgressEvent {
        /**
         * 任务描述
         */
        public final DownloadTask task;
        /**
         * 任务状态：0 下载中，1 成功，2 失败，3 取消
         */
        public final int status;
        /**
         * 任务执行进度
         */
        public final float progress;

        public ProgressEvent(DownloadTask task, int status, float progress) {
            this.task = task;
            this.status = status;
            this.progress = progress;
        }
    }

    /**
     * Built with chained setters before enqueueDownload or a direct call to downloadFile; only url
     * is required, and targetDir null means the download cache directory.
     */
    public static class DownloadTask implements Serializable {
        private final String url;
        private File targetDir;
        private boolean showNotification;

        private DownloadCallback callback;
        private FileChecker checker;
        private PendingIntent contentIntent;

        private String fileName;

        /**
         * Set by claimTask and cancelDownload from other threads and read by the worker's read
         * loop; volatile makes the change visible without a lock. It is never cleared.
         */
        volatile boolean started;

        public DownloadTask(String url) {
            this.url = url;
        }

        public DownloadTask setTargetDir(File targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        public DownloadTask setShowNotification(boolean showNotification) {
            this.showNotification = showNotification;
            return this;
        }

        public DownloadTask setCallback(DownloadCallback callback) {
            this.callback = callback;
            return this;
        }

        public DownloadTask setChecker(FileChecker checker) {
            this.checker = checker;
            return this;
        }

        public DownloadTask setContentIntent(PendingIntent intent) {
            contentIntent = intent;
            return this;
        }

        public DownloadTask setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public String getUrl() {
            return url;
        }

        public File getTargetDir() {
            return targetDir;
        }

        public boolean isShowNotification() {
            return showNotification;
        }

        /**
         * Equality uses the url only, which lets enqueueDownload replace a queued task for the
         * same url.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof DownloadTask && url.equals(((DownloadTask) obj).url);
        }
    }

    /**
     * Returns false to reject a downloaded temporary file before it is renamed into place.
     */
    public interface FileChecker {
        boolean check(File file);
    }

    /**
     * Runs on the service worker thread after a download or a 304; it receives the finished file,
     * or the ".tmp" file when the rename fails.
     */
    public interface DownloadCallback {
        void onDownloaded(File file);
    }
}
