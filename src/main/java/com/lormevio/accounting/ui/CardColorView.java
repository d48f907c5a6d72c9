/*
 * Fills the padded area with a rounded rect of 4dp radius in the set colour. When checked, it also
 * strokes a three-point tick path over the centre. Both setters redraw, and the tick's stroke
 * width and the corner radius scale with screen density.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A rounded colour swatch; the checked one carries a white tick.
 */
public class CardColorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path check = new Path();
    private final float density;
    private boolean checked;

    public CardColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        checkPaint.setColor(Color.WHITE);
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setStrokeWidth(2 * density);
        checkPaint.setStrokeCap(Paint.Cap.ROUND);
        checkPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setColor(Integer color) {
        // A null colour draws nothing visible instead of failing on unboxing.
        paint.setColor(color == null ? Color.TRANSPARENT : color);
        invalidate();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        float r = 4 * density;
        canvas.drawRoundRect(rect, r, r, paint);
        if (checked) {
            float cx = rect.centerX();
            float cy = rect.centerY();
            // Tick size scales with the smaller side. Example: a 48px square gives s = 8, so the
            // tick runs from (cx-8, cy) down to (cx-2.7, cy+5.3) and up to (cx+8, cy-5.3).
            float s = Math.min(rect.width(), rect.height()) / 6f;
            // The path object is reused across draws, so it must be reset before the new points
            // are added.
            check.reset();
            check.moveTo(cx - s, cy);
            check.lineTo(cx - s / 3f, cy + s * 2 / 3f);
            check.lineTo(cx + s, cy - s * 2 / 3f);
            canvas.drawPath(check, checkPaint);
        }
    }
}
