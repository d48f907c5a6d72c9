package com.lormevio.accounting.dialog;

import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * The platform date picker dialog, starting at today, that reports the picked day to an
 * OnDateSetListener without the DatePicker.
 */
public class DatePickerDialog extends android.app.DatePickerDialog {

    public interface OnDateSetListener {
        /**
         * @param monthOfYear zero-based, as Calendar uses it
         */
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    public DatePickerDialog(Context context, final OnDateSetListener listener) {
        super(context, new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                if (listener != null) {
                    listener.onDateSet(year, month, dayOfMonth);
                }
            }
        }, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }
}
