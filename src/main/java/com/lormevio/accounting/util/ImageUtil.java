/*
 * Forwards every call to ImageFileUtils, so both classes share one image folder, one naming scheme
 * and the same request codes. Unlike ImageFileUtils.parseCropResult, parseActivityResult can
 * return null.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

import rx.Observable;

/**
 * The photo helpers of the big-image screen; the same folder and names as {@link ImageFileUtils},
 * which does the work.
 */
public final class ImageUtil {
    /**
     * Names built with this format end in ".webp", while saveImageToFile writes ".jpg" files, and
     * getImageUri falls back to the ".jpg" file until it is converted.
     */
    public static final Bitmap.CompressFormat DEFAULT_FORMAT = ImageFileUtils.IMAGE_FORMAT;

    private ImageUtil() {
    }

    public static File getImageDir(Context context) {
        return ImageFileUtils.getImageDir(context);
    }

    public static String buildImageName(String base, Bitmap.CompressFormat format, boolean thumb) {
        return ImageFileUtils.getImageName(base, format, thumb);
    }

    public static Uri getImageUri(Context context, String imageName) {
        return ImageFileUtils.getImageUri(context, imageName);
    }

    public static void pickFromAlbum(Activity activity) {
        ImageFileUtils.pickFromAlbum(activity);
    }

    public static void takePicture(Activity activity) {
        ImageFileUtils.takePicture(activity);
    }

    /**
     * Returns null for a cancelled result or an unknown request code, so callers must check for
     * null before subscribing.
     */
    public static Observable<String> parseActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        return ImageFileUtils.handleImageResult(context, requestCode, resultCode, data);
    }

    public static String saveImageToFile(String sourcePath, File dir, String name) {
        return ImageFileUtils.saveImage(sourcePath, dir, name);
    }

    /**
     * The avatar shape: a circle.
     */
    public static class IconTransformation extends ImageTransforms.CircleTransform {
    }
}
