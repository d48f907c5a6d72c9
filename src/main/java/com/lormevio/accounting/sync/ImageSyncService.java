/*
 * Runs background jobs that tidy the app's image directory and send pending charge images to the
 * server. Both actions first fetch the image names still referenced by charge records, convert
 * referenced non-WebP files to WebP, and delete unreferenced files that are more than one day old.
 * The upload action then sends each pending image and its thumbnail as a signed multipart POST,
 * and reports each confirmed upload to the image store. A partial wake lock is acquired for each
 * intent and released when its work returns.
 */
package com.lormevio.accounting.sync;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.event.ImageChangeEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.ChargeImageStore;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageFileUtils;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.ServerConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService handles one intent at a time on a single worker thread, so the two actions never
 * overlap within this service.
 */
public class ImageSyncService extends IntentService {

    /**
     * Actions dispatched by onHandleIntent. Any other action does no work, but the wake lock is
     * still acquired and released.
     */
    private final static String ACTION_CONVERT_IMAGE = "ACTION_CONVERT_IMAGE";
    private final static String ACTION_UPLOAD_IMAGE = "ACTION_UPLOAD_IMAGE";

    Logger logger = new Logger();
    /**
     * Created lazily on the first intent and reused after that. Each onHandleIntent call acquires
     * and then releases it once.
     */
    PowerManager.WakeLock wakeLock;

    public ImageSyncService() {
        super("ImageSyncService");
    }

    /**
     * Queues a cleanup-only run. Intents sent while another is being handled wait in the
     * IntentService queue.
     */
    public static void startConvertImage(Context context){
        Intent intent = new Intent(context, ImageSyncService.class);
        intent.setAction(ACTION_CONVERT_IMAGE);
        context.startService(intent);
    }

    /**
     * Queues cleanup followed by the upload of pending images.
     */
    public static void startUploadImage(Context context){
        Intent intent = new Intent(context, ImageSyncService.class);
        intent.setAction(ACTION_UPLOAD_IMAGE);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(wakeLock == null){
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AccountRemindService");
        }//应用运行时，保持cpu唤醒
        wakeLock.acquire();

        // The cutoff is this moment minus one calendar day. For example, at 10:00 on the 5th,
        // unreferenced files last modified at or before 10:00 on the 4th are deleted.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        final long beforeTime = cal.getTimeInMillis();
        if(ACTION_CONVERT_IMAGE.equals(intent.getAction())){
            cleanUnusedImages(beforeTime);
        }else if(ACTION_UPLOAD_IMAGE.equals(intent.getAction())){
            cleanUnusedImages(beforeTime);
            uploadPendingImages();
        }

        wakeLock.release();
    }

    /**
     * Both the full image and the thumbnail are sent with this type, whatever their actual file
     * extension.
     */
    private final MediaType webpMediaType = MediaType.parse("image/webp");

    private void uploadPendingImages() {
        final ChargeImageStore store = DataManager.getInstance().getChargeImageStore();
        // The store emits lists of pending images. Each list is flattened into one emission per
        // image, so each image gets its own upload and bookkeeping.
        store.getAllImagesToUpload(getApplicationContext()).flatMap(new Func1<List<ChargeImage>, Observable<ChargeImage>>() {
            @Override
            public Observable<ChargeImage> call(final List<ChargeImage> chargeImages) {
                return Observable.create(new Observable.OnSubscribe<ChargeImage>() {
                    @Override
                    public void call(Subscriber<? super ChargeImage> subscriber) {
                        for(ChargeImage chargeImage : chargeImages){
                            subscriber.onNext(chargeImage);
                        }
                        subscriber.onCompleted();
                    }
                });
            }
        }).map(new Func1<ChargeImage, ChargeImage>() {
            @Override
            public ChargeImage call(ChargeImage chargeImage) {
                // uploadImage yields 1 when the reply's JSON code is 1, and also when the reply
                // body fails to parse as JSON. Every other result maps to null here.
                int code = uploadImage(chargeImage);
                if (code == 1) {
                    return chargeImage;
                }
                return null;
            }
        }).flatMap(new Func1<ChargeImage, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(ChargeImage image) {
                // A null image means the upload did not succeed: false is emitted and
                // onChargeImageUploadOk is not called for it.
                if (image != null) {
                    return store.onChargeImageUploadOk(getApplicationContext(), image.getImageId());
                }
                return Observable.just(false);
            }
        }).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                // An error from any stage ends the stream, so images after the failing one are not
                // handled in this run.
                logger.error("upload pending images failed!", throwable);
            }

            @Override
            public void onNext(Boolean deleted) {
            }
        });
    }

    /**
     * Returns 0 when either local file is missing and the HTTP status for a non-2xx reply. It
     * returns -1 on an I/O failure and 1 on a JSON parse failure. Otherwise it returns the reply's
     * integer code field, which is 0 when that field is absent.
     */
    private int uploadImage(ChargeImage image) {
        int code = 0;
        final String serverUrl = ServerConfig.SYNC_IMG_URL;
        String cuserId = JZApp.getCurrentUser().getUserId();
        String imgName = image.getImageName();
        String thumName = image.getThumbImageName();
        String syncType = String.valueOf(image.getImageType());

        File imgFile = ImageFileUtils.getImageFile(getApplicationContext(), imgName);
        File thumFile = ImageFileUtils.getImageFile(getApplicationContext(), thumName);
        if (imgFile == null || thumFile == null) {
            return code;
        }
        // The signature is the MD5 of user id, image name, thumbnail name, sync type and a fixed
        // suffix, joined with no separators in this order. The same four values go out as headers
        // next to it, so changing the order or any value changes the sign.
        String unSign = cuserId + imgName + thumName + syncType + "YOUR_SIGN_SALT";
        final String sign = AppUtils.md5(unSign, false);
        logger.info("sign->%s", sign);

        // The multipart parts carry the image and thumbnail file names, which the headers below
        // repeat.
        MultipartBody fileBody = new MultipartBody.Builder()
                .addFormDataPart("imageName", imgName, MultipartBody.create(webpMediaType, imgFile))
                .addFormDataPart("thumbName", thumName, MultipartBody.create(webpMediaType, thumFile))
                .build();

        Request request = new Request.Builder()
                .url(serverUrl)
                .header("cuserId", cuserId)
                .header("imageName", imgName)
                .header("thumbName", thumName)
                .header("syncType", syncType)
                .header("sign", sign)
                .post(fileBody)
                .build();

        try {
            Response response = JZApp.getOkHttpClient().newCall(request).execute();
            // A non-2xx status is returned as is, for example 500. Since that is never 1, the
            // caller treats it as a failed upload.
            if (!response.isSuccessful()) {
                logger.error("上传图片请求出错！code=%d", response.code());
                response.body().close();
                return response.code();
            }

            String responseStr = response.body().string();
            response.body().close();

            JSONObject jsonObject = new JSONObject(responseStr);
            code = jsonObject.optInt("code");
            if (code == 1) {
                logger.info("上传图片%s成功", imgName);
            } else {
                logger.error("上传图片失败！->%s", responseStr);
            }
        } catch (IOException e) {
            logger.error("upload image failed! " + " imageName->" + imgName, e);
            code = -1;
        } catch (JSONException e) {
            logger.error("parse result failed!", e);
            code = 1;
        }
        return code;
    }

    /**
     * Fetches the names of all images referenced by charge records and passes each emitted list to
     * convertAndCleanFiles. On a query error only a log entry is written and nothing is cleaned.
     */
    private void cleanUnusedImages(final long beforeTime) {
        DataManager.getInstance().getChargeService().getAllChargeImages(getApplicationContext()).subscribe(new Subscriber<List<String>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                logger.error("查询所有已使用的图片名出错！", e);
            }

            @Override
            public void onNext(List<String> recordImages) {
                convertAndCleanFiles(recordImages, beforeTime);
            }
        });
    }

    /**
     * Reduces each file name to a base name by dropping the extension and any trailing -thumb,
     * then checks base plus .webp against the referenced names. For example, abc.jpg and
     * abc-thumb.jpg both map to abc.webp. If abc.webp is referenced, they are converted to
     * abc.webp and abc-thumb.webp and the originals are deleted.
     */
    private void convertAndCleanFiles(List<String> recordImages, final long beforeTime) {
        File imageFileDir = ImageFileUtils.getImageDir(getApplicationContext());
        if (imageFileDir.exists() && imageFileDir.isDirectory()) {
            File[] files = imageFileDir.listFiles();
            for (File file : files) {
                String name = file.getName();
                int index = name.lastIndexOf(".");
                // Files with no dot in their name are left alone, whatever their age.
                if (index == -1) continue;
                String t = name.substring(0, index);
                if (t.endsWith("-thumb")) {
                    t = t.substring(0, t.lastIndexOf("-thumb"));
                }

                String webpName = t + ".webp";
                if(recordImages.contains(webpName)){
                    // Referenced files that are already WebP are kept unchanged.
                    if(name.endsWith(".webp")) continue;//skip webp file

                    File webpFile = new File(file.getParent(), name.substring(0, index) + ".webp");
                    // The original is deleted only after a successful conversion. On failure it
                    // stays, still referenced, and is tried again on the next run.
                    if (convertToWebp(file, webpFile)) {
                        JZApp.getEBus().post(new ImageChangeEvent(name));
                        logger.info("after transform oldFileLen=%d, newFileLen=%d", file.length(), webpFile.length());
                        file.delete();
                    }
                }else if(file.lastModified() <= beforeTime){
                    file.delete();
                }
            }
        }
    }

    /**
     * Encodes as WebP at quality 80. The method returns false when decoding or encoding fails or
     * on an IOException, and the stream is closed on every path.
     */
    private boolean convertToWebp(File file, File newFile) {
        // decodeFile returns null for unreadable or non-image files, which ends the method before
        // any output file is opened.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return false;
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(newFile);
            if (!bitmap.compress(Bitmap.CompressFormat.WEBP, 80, fileOutputStream)) {
                return false;
            }
            fileOutputStream.flush();
            return true;
        } catch (IOException e) {
            logger.error("convertImg failed", e);
            return false;
        } finally {
            closeQuietly(fileOutputStream);
        }
    }

    /**
     * Skips a null stream, which happens when opening the FileOutputStream threw, and swallows
     * close errors so they do not replace the caller's result.
     */
    private static void closeQuietly(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException ignore) {
            }
        }
    }
}
