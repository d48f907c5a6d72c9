/*
 * Supplies Picasso transformations. Each one cuts or reshapes the decoded bitmap into a new one
 * and recycles the input it replaced, as Picasso expects of a transformation that returns a
 * different bitmap. The circle variant runs centerSquare and then drawShaped, so the circle's
 * diameter is the shorter side. The crop variant stops after centerSquare, and the rounded-corner
 * variant draws the full bitmap.
 */
package com.lormevio.accounting.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformations for list images and avatars.
 */
public final class ImageTransforms {

    private ImageTransforms() {
    }

    /**
     * Draws source through a bitmap shader into a new bitmap of the given size; source is recycled.
     */
    private static Bitmap drawShaped(Bitmap source, int width, int height, boolean circle, float radius) {
        // The output is a fresh ARGB_8888 bitmap, so the area outside the circle or the rounded
        // corners stays transparent.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        if (circle) {
            float r = Math.min(width, height) / 2f;
            canvas.drawCircle(width / 2f, height / 2f, r, paint);
        } else {
            canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        }
        // The output is always a new bitmap here, so source is always recycled and callers must
        // not use it afterwards.
        if (output != source) {
            source.recycle();
        }
        return output;
    }

    /**
     * The largest centred square of the image.
     */
    private static Bitmap centerSquare(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // Example: a 300x200 image gives size 200, x 50 and y 0, which cuts 50 px off each side.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can return source itself when the region covers the whole image, as for an
        // already square one, and then source must not be recycled.
        if (squared != source) {
            source.recycle();
        }
        return squared;
    }

    /**
     * Centred square cut into a circle (avatars, the record photo button).
     */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            Bitmap squared = centerSquare(source);
            return drawShaped(squared, squared.getWidth(), squared.getHeight(), true, 0);
        }

        @Override
        public String key() {
            return "circle";
        }
    }

    /**
     * Centred square crop.
     */
    public static class CropTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            return centerSquare(source);
        }

        @Override
        public String key() {
            return "crop";
        }
    }

    /**
     * Rounded corners with the given radius in pixels.
     */
    public static class RoundCornerTransformation implements Transformation {
        private final float radius;

        public RoundCornerTransformation(float radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            return drawShaped(source, source.getWidth(), source.getHeight(), false, radius);
        }

        @Override
        public String key() {
            // The radius is part of the key, so Picasso caches each radius separately.
            return "roundCorner(" + radius + ")";
        }
    }
}
