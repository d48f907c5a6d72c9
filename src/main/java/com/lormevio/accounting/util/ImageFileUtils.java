package com.lormevio.accounting.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rx.Observable;

/**
 * Record photos: picking from the album or the camera, saving them (full size and thumbnail) in the
 * image folder, and finding them again (local file first, else the server copy).
 * <p>
 * A record stores names "&lt;base&gt;.webp" and "&lt;base&gt;-thumb.webp"; {@link #saveImage} writes JPEG
 * files of those names and ImageSyncService converts them to WebP later, so a lookup falls back to
 * the ".jpg" file while the ".webp" one does not exist yet.
 */
public final class ImageFileUtils {
    public static final Bitmap.CompressFormat IMAGE_FORMAT = Bitmap.CompressFormat.WEBP;

    /** Request code of {@link #takePicture}. */
    public static final int REQUEST_CAMERA = 16;
    /** Request code of {@link #pickFromAlbum}. */
    public static final int REQUEST_ALBUM = 17;

    private static final String THUMB_SUFFIX = "-thumb";
    private static final int IMAGE_MAX_SIZE = 1280;
    private static final int THUMB_MAX_SIZE = 200;

    private ImageFileUtils() {
    }

    public static File getImageDir(Context context) {
        File dir = new File(context.getFilesDir(), "images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static String extension(Bitmap.CompressFormat format) {
        switch (format) {
            case PNG:
                return ".png";
            case JPEG:
                return ".jpg";
            default:
                return ".webp";
        }
    }

    /**
     * base + ("-thumb" for the thumbnail) + the extension of format.
     */
    public static String getImageName(String base, Bitmap.CompressFormat format, boolean thumb) {
        return base + (thumb ? THUMB_SUFFIX : "") + extension(format);
    }

    /**
     * "abc.webp" -> "abc-thumb.webp".
     */
    public static String getThumbName(String imageName) {
        if (imageName == null) {
            return null;
        }
        int index = imageName.lastIndexOf('.');
        return index == -1 ? imageName + THUMB_SUFFIX : imageName.substring(0, index) + THUMB_SUFFIX + imageName.substring(index);
    }

    /**
     * The local file of an image name; a ".webp" name not converted yet gives its ".jpg" file.
     */
    public static File getImageFile(Context context, CharSequence imageName) {
        String name = imageName.toString();
        File file = new File(getImageDir(context), name);
        if (!file.exists() && name.endsWith(".webp")) {
            File jpg = new File(getImageDir(context), name.substring(0, name.length() - 5) + ".jpg");
            if (jpg.exists()) {
                return jpg;
            }
        }
        return file;
    }

    /**
     * The local file if there is one, else the image on the server (records synced from another
     * device).
     */
    public static Uri getImageUri(Context context, CharSequence imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return null;
        }
        File file = getImageFile(context, imageName);
        if (file.exists()) {
            return Uri.fromFile(file);
        }
        return Uri.parse(ServerConfig.getServerUrl() + ServerConfig.SYNC_IMAGE_PATH + imageName);
    }

    public static String getImagePath(Context context, CharSequence imageName) {
        Uri uri = getImageUri(context, imageName);
        return uri == null ? null : uri.toString();
    }

    public static String resolveImage(Context context, CharSequence imageName) {
        return getImagePath(context, imageName);
    }

    /**
     * A uri other apps (camera, crop) can open: a FileProvider content uri on Android 7.0+.
     */
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    private static File getCameraFile(Context context) {
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File cameraDir = new File(dir, "camera");
        cameraDir.mkdirs();
        return new File(cameraDir, "camera_tmp.jpg");
    }

    public static void pickFromAlbum(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_ALBUM);
    }

    public static void takePicture(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(activity, getCameraFile(activity)));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * For a successful album or camera result: an Observable of the picked image's file path (an
     * album pick is first copied into the cache); null for any other result.
     */
    public static Observable<String> handleImageResult(final Context context, int requestCode, int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        if (requestCode == REQUEST_CAMERA) {
            return Observable.just(getCameraFile(context).getAbsolutePath());
        }
        if (requestCode == REQUEST_ALBUM && data != null && data.getData() != null) {
            return Observable.fromCallable(new java.util.concurrent.Callable<String>() {
                @Override
                public String call() throws Exception {
                    return copyToCache(context, data.getData());
                }
            });
        }
        return null;
    }

    /**
     * Like {@link #handleImageResult}, but an empty Observable instead of null.
     */
    public static Observable<String> parseCropResult(Context context, int requestCode, int resultCode, Intent data) {
        Observable<String> result = handleImageResult(context, requestCode, resultCode, data);
        return result == null ? Observable.<String>empty() : result;
    }

    private static String copyToCache(Context context, Uri uri) throws IOException {
        File target = new File(getCameraFile(context).getParentFile(), "album_tmp.jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("can't open " + uri);
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            AppUtils.closeQuietly(in);
            AppUtils.closeQuietly(out);
        }
        return target.getAbsolutePath();
    }

    /**
     * Writes the image at sourcePath into dir as "&lt;name&gt;.jpg" (at most 1280 px) and
     * "&lt;name&gt;-thumb.jpg" (at most 200 px); returns the full-size file's path.
     */
    public static String saveImage(String sourcePath, File dir, String name) {
        File image = new File(dir, getImageName(name, Bitmap.CompressFormat.JPEG, false));
        File thumb = new File(dir, getImageName(name, Bitmap.CompressFormat.JPEG, true));
        writeScaled(sourcePath, image, IMAGE_MAX_SIZE);
        writeScaled(sourcePath, thumb, THUMB_MAX_SIZE);
        return image.getAbsolutePath();
    }

    private static void writeScaled(String sourcePath, File target, int maxSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sourcePath, bounds);
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
        if (bitmap == null) {
            throw new IllegalArgumentException("not an image: " + sourcePath);
        }
        float scale = Math.min(1f, maxSize / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new IllegalStateException("can't write " + target, e);
        } finally {
            AppUtils.closeQuietly(out);
            bitmap.recycle();
        }
    }
}
