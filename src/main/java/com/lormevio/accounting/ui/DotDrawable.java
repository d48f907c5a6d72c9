/*
 * Paints a filled, anti-aliased circle in one colour, centred in its bounds with a radius of half
 * the shorter side. It reports an intrinsic size of 8 dp in both directions for callers that size
 * it from its intrinsic width and height.
 */
package com.lormevio.accounting.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled circle of one colour, e.g. the point on a curve item's line.
 */
public class DotDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This is 8 dp converted with the system display density, e.g. 16 px at density 2.
     */
    private final int size = (int) (8 * Resources.getSystem().getDisplayMetrics().density);

    public DotDrawable(int color) {
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The drawable is translucent because the corners outside the circle and its anti-aliased
        // edge leave pixels partly or fully unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
