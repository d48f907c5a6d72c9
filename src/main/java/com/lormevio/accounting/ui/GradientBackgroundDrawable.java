/*
 * Paints a rounded rectangle filled with a horizontal gradient, from startColor at the left edge
 * to endColor at the right. The shader is rebuilt from the bounds whenever they change, so draw
 * only renders the cached rect with the cached paint. Until bounds are set the rect is empty and
 * nothing visible is drawn.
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
 * Rounded left-to-right gradient background of a fund account row.
 */
public class GradientBackgroundDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final int startColor;
    private final int endColor;
    private final float radius;

    public GradientBackgroundDrawable(Context context, int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        // The corner radius is 4 dp in pixels, e.g. 12 px on a density-3 screen.
        this.radius = 4 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rect.set(bounds);
        // The gradient runs from left to right with y held at 0, so the colour changes only
        // horizontally, and CLAMP holds the end colours past the edges. It is rebuilt here because
        // a LinearGradient keeps the coordinates it was created with.
        paint.setShader(new LinearGradient(rect.left, 0, rect.right, 0, startColor, endColor, Shader.TileMode.CLAMP));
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
        // Translucent, because the rounded corners leave pixels uncovered and either colour may
        // carry alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
