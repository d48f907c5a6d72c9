package com.lormevio.accounting.dialog;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * The bottom dialog of PictureDialog, used by AccountBigImageActivity for its photo choices.
 */
public class CustomDialog extends PictureDialog {

    public CustomDialog(@NonNull Context context) {
        super(context);
    }
}
