/*
 * Plots income and expense as two polylines on one vertical scale, whose top is the largest value
 * in either series, with each period at the centre of an equal-width column. setData replaces the
 * points and selects the last one. onDraw draws both lines, then a marker at the selected column
 * with its period label at the bottom and its amounts at the top. Touch down and move pick the
 * column under the finger, then redraw and notify the listener only when the column changes.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The income / expense line chart of the forms pages: one point per period, income and expense
 * as two lines. A vertical marker stands on one period (the last at first) and shows its label
 * and amounts; the finger moves it, and each move is reported to the CurveMoveListener.
 */
public class FormCurveView extends View {

    public interface CurveMoveListener {
        void onCurveMove(CurvePoint curvePoint);
    }

    /**
     * One period: its start and end labels and its income and expense.
     */
    public static class CurvePoint {
        final String startLabel;
        final String endLabel;
        final double income;
        final double expense;

        public CurvePoint(String startLabel, String endLabel, double income, double expense) {
            this.startLabel = startLabel;
            this.endLabel = endLabel;
            this.income = income;
            this.expense = expense;
        }
    }

    private static final int INCOME_COLOR = 0xfff24444;
    private static final int EXPENSE_COLOR = 0xff3ba34a;
    private static final int TEXT_COLOR = 0xff999999;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final DecimalFormat moneyFormat = new DecimalFormat("0.00");
    private final float textHeight;
    private List<CurvePoint> points = new ArrayList<>();
    private int rangeType;
    private int selected = -1;
    private CurveMoveListener listener;

    public FormCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        markPaint.setColor(TEXT_COLOR);
        markPaint.setStrokeWidth(density);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textHeight = textPaint.getFontSpacing();
    }

    public void setListener(CurveMoveListener listener) {
        this.listener = listener;
    }

    /**
     * @param rangeType 0 day, 1 week (labelled start-end), 2 month
     */
    public void setData(List<CurvePoint> points, int rangeType) {
        // A null list becomes empty so that onDraw and onTouchEvent can rely on isEmpty; an empty
        // list leaves selected at -1.
        this.points = points == null ? new ArrayList<CurvePoint>() : points;
        this.rangeType = rangeType;
        this.selected = this.points.size() - 1;
        invalidate();
    }

    private float pointX(int i) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Point i sits in the centre of its column, e.g. with 4 points over a 400 px inner width,
        // point 1 sits 150 px past the left padding.
        return getPaddingLeft() + width * (i + 0.5f) / points.size();
    }

    private float pointY(double value, double max) {
        // One and a half text lines are left above and below the plot for the amounts and the
        // label.
        float top = getPaddingTop() + textHeight * 1.5f;
        float bottom = getHeight() - getPaddingBottom() - textHeight * 1.5f;
        // A max of zero or less, as when every amount is 0, puts each point on the bottom line
        // instead of dividing by zero.
        return max <= 0 ? bottom : (float) (bottom - (bottom - top) * value / max);
    }

    private void drawLine(Canvas canvas, boolean income, double max) {
        path.reset();
        for (int i = 0; i < points.size(); i++) {
            CurvePoint p = points.get(i);
            float y = pointY(income ? p.income : p.expense, max);
            if (i == 0) {
                path.moveTo(pointX(i), y);
            } else {
                path.lineTo(pointX(i), y);
            }
        }
        linePaint.setColor(income ? INCOME_COLOR : EXPENSE_COLOR);
        canvas.drawPath(path, linePaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (points.isEmpty()) {
            return;
        }
        double max = 0;
        for (CurvePoint p : points) {
            max = Math.max(max, Math.max(p.income, p.expense));
        }
        drawLine(canvas, true, max);
        drawLine(canvas, false, max);
        if (selected >= 0 && selected < points.size()) {
            CurvePoint p = points.get(selected);
            float x = pointX(selected);
            // The marker stops 1.2 text lines short of each edge, inside the bands that hold the
            // text.
            canvas.drawLine(x, getPaddingTop() + textHeight * 1.2f, x, getHeight() - getPaddingBottom() - textHeight * 1.2f, markPaint);
            // Range type 1 joins the start and end labels; any other type shows only the start
            // label.
            String label = rangeType == 1 ? p.startLabel + "-" + p.endLabel : p.startLabel;
            float half = getWidth() / 2f;
            // The text centre is clamped to the middle half of the view so the text stays near the
            // marker without running far off an edge, e.g. on a 400 px view x = 20 becomes 100.
            float textX = Math.max(half / 2f, Math.min(x, getWidth() - half / 2f));
            canvas.drawText(label, textX, getHeight() - getPaddingBottom() - textPaint.descent(), textPaint);
            canvas.drawText("收入 " + moneyFormat.format(p.income) + "  支出 " + moneyFormat.format(p.expense),
                    textX, getPaddingTop() - textPaint.ascent(), textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (points.isEmpty()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // This stops a scrolling parent from taking over the gesture, so a sideways drag keeps
            // moving the marker.
            getParent().requestDisallowInterceptTouchEvent(true);
            float width = getWidth() - getPaddingLeft() - getPaddingRight();
            // The finger is mapped to a column, e.g. 250 px past the padding with 4 points over
            // 400 px gives index 2. The clamp turns touches in the padding or beyond into the
            // first or last column.
            int index = (int) ((event.getX() - getPaddingLeft()) * points.size() / width);
            index = Math.max(0, Math.min(index, points.size() - 1));
            if (index != selected) {
                selected = index;
                invalidate();
                if (listener != null) {
                    listener.onCurveMove(points.get(index));
                }
            }
        }
        // Returning true keeps the later events of the gesture coming to this view; up and cancel
        // are consumed without any change.
        return true;
    }
}
