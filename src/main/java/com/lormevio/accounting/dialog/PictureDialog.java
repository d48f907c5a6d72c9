package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.lormevio.accounting.R;

/**
 * Dialog that sits at the bottom of the screen over the full width. The caller (or subclass) sets
 * its content view.
 */
public class PictureDialog extends Dialog {

    public PictureDialog(@NonNull Context context) {
        super(context, R.style.dialog2);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
        }
    }

    @Override
    public void show() {
        super.show();
        // Set after show, when the window has its content, so the width is not reset.
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
