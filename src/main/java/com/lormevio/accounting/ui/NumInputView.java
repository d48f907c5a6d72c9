package com.lormevio.accounting.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The amount field of the add-record screen. It takes its input from NumKeyboardView, so the
 * system keyboard is not shown when it gets focus.
 */
public class NumInputView extends EditText {

    public NumInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setShowSoftInputOnFocus(false);
        }
    }

    public void moveCursorToEnd() {
        setSelection(length());
    }
}
