/*
 * Turns taps on a 4 x 4 grid into edits of the amount text and of a list of finished equation
 * keys. onTouchEvent maps a release to one of KEYS. onKey edits the number read from the input
 * view and the keys list, writes the number back, and reports the keys and the equation text to
 * the listener. "=" or OK with pending keys runs calculate, which folds the numbers left to right
 * with BigDecimal. Taps do nothing until setInputView has been called.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The amount keyboard of the add-record screen: digits, dot, delete, plus and minus, "=" and
 * OK, in a 4 x 4 grid. The number being typed is shown in the NumInputView; finished numbers and
 * operators are kept as keys and reported as an equation such as "12+3.5". OK first works out a
 * pending equation into the input view, then reports onConfirm.
 */
public class NumKeyboardView extends View {

    public interface KeyboardListener {
        void onConfirm();

        void onInputChanged(List<Key> keyEqual, String equation);
    }

    /**
     * One entry of the equation: a finished number or an operator ("+" or "-").
     */
    public static class Key {
        final String text;

        Key(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private static final String DELETE = "⌫";
    private static final String EQUAL = "=";
    private static final String OK = "确定";
    /**
     * The keys are in row-major order matching the drawn grid; a tap picks the entry at row * 4 +
     * col.
     */
    private static final String[] KEYS = {
            "1", "2", "3", DELETE,
            "4", "5", "6", "+",
            "7", "8", "9", "-",
            ".", "0", EQUAL, OK};
    /** At most this many digits before the dot, and two after it. */
    private static final int MAX_INTEGER_DIGITS = 9;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    /**
     * Holds number and operator pairs, always ending in an operator when not empty. The number
     * still being typed lives only in the input view.
     */
    private final List<Key> keys = new ArrayList<>();
    private NumInputView inputView;
    private KeyboardListener keyboardListener;

    public NumKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(0xff333333);
        linePaint.setColor(0xffdddddd);
    }

    public void setInputView(NumInputView inputView) {
        this.inputView = inputView;
    }

    public void setKeyboardListener(KeyboardListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellW = getWidth() / 4f;
        float cellH = getHeight() / 4f;
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        for (int i = 0; i < KEYS.length; i++) {
            float cx = (i % 4 + 0.5f) * cellW;
            // Shifts the baseline by minus the average of ascent and descent, so each label is
            // vertically centred in its cell.
            float cy = (i / 4 + 0.5f) * cellH - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(KEYS[i], cx, cy, textPaint);
        }
        // Draws lines at marks 0 to 3 each way: the top and left edges plus the three inner
        // dividers.
        for (int i = 0; i < 4; i++) {
            canvas.drawLine(0, i * cellH, getWidth(), i * cellH, linePaint);
            canvas.drawLine(i * cellW, 0, i * cellW, getHeight(), linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // For example, width 400 and x 250 give col 2. A touch exactly at the right or bottom
            // edge gives 4 and is dropped by the range check.
            int col = (int) (event.getX() * 4 / getWidth());
            int row = (int) (event.getY() * 4 / getHeight());
            if (col >= 0 && col < 4 && row >= 0 && row < 4) {
                onKey(KEYS[row * 4 + col]);
            }
        }
        // Consuming every event makes sure the ACTION_UP arrives here.
        return true;
    }

    private void onKey(String key) {
        if (inputView == null) {
            return;
        }
        String number = inputView.getText().toString();
        if (DELETE.equals(key)) {
            if (number.length() > 0) {
                // Deletes the last character of the number, e.g. "12.5" becomes "12.".
                number = number.substring(0, number.length() - 1);
            } else if (!keys.isEmpty()) {
                // the operator goes, and the number before it becomes editable again
                keys.remove(keys.size() - 1);
                // For example, keys [12, +] with an empty number: the "+" is removed and "12"
                // becomes the editable number again.
                number = keys.isEmpty() ? "" : keys.remove(keys.size() - 1).text;
            }
        } else if ("+".equals(key) || "-".equals(key)) {
            if (number.length() > 0) {
                // For example, number "12" and key "+" give keys [12, +] and an empty number.
                keys.add(new Key(number));
                keys.add(new Key(key));
                number = "";
            } else if (!keys.isEmpty()) {
                // With an empty number, a new operator replaces the last one, e.g. [12, +] then
                // "-" gives [12, -]. With no keys it is ignored.
                keys.set(keys.size() - 1, new Key(key));
            }
        } else if (EQUAL.equals(key) || OK.equals(key)) {
            if (!keys.isEmpty()) {
                // The result becomes the new number and the equation is emptied. For OK,
                // confirmation follows below, after the listener has seen the result.
                number = calculate(number);
                keys.clear();
            } else if (OK.equals(key)) {
                if (keyboardListener != null) {
                    keyboardListener.onConfirm();
                }
                return;
            }
        } else {
            number = append(number, key);
        }
        inputView.setText(number);
        inputView.moveCursorToEnd();
        if (keyboardListener != null) {
            keyboardListener.onInputChanged(keys, equation(number));
        }
        // Confirms only after the input and the listener show the worked-out result.
        if (OK.equals(key) && keyboardListener != null) {
            keyboardListener.onConfirm();
        }
    }

    private static String append(String number, String key) {
        int dot = number.indexOf('.');
        if (".".equals(key)) {
            // A second dot is ignored, and a dot on an empty number gives "0.".
            return dot >= 0 ? number : (number.length() == 0 ? "0." : number + ".");
        }
        if (dot >= 0) {
            // Allows at most two decimals. "3.5" plus "5" gives "3.55"; after that, 4 - 1 = 3 > 2
            // and further digits are ignored.
            return number.length() - dot > 2 ? number : number + key;
        }
        // A lone zero is replaced, so "0" plus "7" gives "7" and "0" plus "0" stays "0".
        if ("0".equals(number)) {
            return key;
        }
        // Once there are 9 integer digits, further digits are ignored.
        return number.length() >= MAX_INTEGER_DIGITS ? number : number + key;
    }

    private String equation(String number) {
        if (keys.isEmpty()) {
            // Without kept keys, a plain number reports an empty equation.
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Key k : keys) {
            sb.append(k.text);
        }
        return sb.append(number).toString();
    }

    /**
     * Works out the kept keys plus the current number, e.g. 12 + 3.5 - 1 gives "14.50" and
     * 2 - 2 gives "0".
     */
    private String calculate(String number) {
        BigDecimal result = BigDecimal.ZERO;
        String op = "+";
        List<Key> all = new ArrayList<>(keys);
        if (number.length() > 0) {
            all.add(new Key(number));
        }
        for (Key k : all) {
            if ("+".equals(k.text) || "-".equals(k.text)) {
                op = k.text;
            } else {
                // A number ending in a dot, such as "5.", is parsed as "5.0".
                BigDecimal value = new BigDecimal(k.text.endsWith(".") ? k.text + "0" : k.text);
                // Each number uses the operator before it; the first is added to zero.
                result = "+".equals(op) ? result.add(value) : result.subtract(value);
            }
        }
        if (result.signum() == 0) {
            // A zero result gives "0" rather than "0.00".
            return "0";
        }
        // Rounded half-up to two places, e.g. 14.5 becomes "14.50" and 1 - 3 becomes "-2.00".
        return result.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
