/*
 * Builds its paint shader and drawing rect in onBoundsChange, and draw() only fills that rect. So
 * nothing shows until bounds are set, and each bounds change rebuilds the gradient across the new
 * width. setRadius, setAlpha and setColorFilter change the radius or paint and request a redraw.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A left-to-right gradient card from a start to an end colour, with an optional shadow (the
 * shadow needs a software layer on old devices).
 */
public class ColorGradientDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int startColor;
    private final int endColor;
    private final float density;
    private final boolean shadow;
    private float radius;

    public ColorGradientDrawable(Context context, int startColor, int endColor, boolean shadow) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.shadow = shadow;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Corner radius in dp.
     */
    public void setRadius(int radius) {
        // Stored in pixels. Example: 8dp at density 2 is 16px.
        this.radius = radius * density;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // With a shadow the card shrinks 3dp on every side, leaving room inside the bounds for the
        // 3dp blur.
        float inset = shadow ? 3 * density : 0;
        rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        // The gradient runs horizontally across the inset rect; CLAMP keeps the end colours beyond
        // it.
        paint.setShader(new LinearGradient(rect.left, 0, rect.right, 0, startColor, endColor, Shader.TileMode.CLAMP));
        if (shadow) {
            // The blur radius equals the inset, offset 1dp downward, in translucent black.
            paint.setShadowLayer(inset, 0, density, 0x40000000);
        } else {
            paint.clearShadowLayer();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(rect, radius, radius, paint);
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
