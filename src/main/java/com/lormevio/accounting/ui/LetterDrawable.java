/*
 * Renders one character of a name, centred in its bounds, with a single paint. The letter is fixed
 * in the constructor. The text size is worked out on each draw, either from setTextSize or from
 * the current bounds height.
 */
package com.lormevio.accounting.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * Draws the first character of a name, centred, in one colour (a member's avatar).
 */
public class LetterDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String letter;
    private int textSize;

    public LetterDrawable(String name, int color) {
        // offsetByCodePoints takes the whole first code point, so a character made of a surrogate
        // pair is not cut in half. A null or empty name gives an empty letter, which draws
        // nothing.
        this.letter = TextUtils.isEmpty(name) ? "" : name.substring(0, name.offsetByCodePoints(0, 1));
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Text size in pixels; without it the letter takes half the drawable's height.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // A zero or negative textSize falls back to half the bounds height, e.g. 40 px tall bounds
        // give 20 px text.
        paint.setTextSize(textSize > 0 ? textSize : b.height() / 2f);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative and descent positive, so subtracting their average puts the glyph's
        // middle on the bounds centre. For example, ascent -18 and descent 6 place the baseline 6
        // px below the centre.
        float baseline = b.exactCenterY() - (fm.ascent + fm.descent) / 2f;
        // Horizontal centring comes from the CENTER alignment set in the constructor.
        canvas.drawText(letter, b.exactCenterX(), baseline, paint);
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
