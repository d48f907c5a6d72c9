package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A plain colour background whose opaque rgb and alpha are given separately, so a skin colour
 * can be changed later on the same drawable.
 */
public class ColorDrawableBuilder extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Sets the colour and returns this drawable. For example, rgb 0xff112233 with alpha 128
     * draws 0x80112233.
     */
    public Drawable setColor(int rgb, int alpha) {
        paint.setColor(rgb);
        paint.setAlpha(alpha);
        invalidateSelf();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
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
        return PixelFormat.TRANSLUCENT;
    }
}
