package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a day and a time of day (24-hour) at once; "确定" hands them to the
 * OnTimeSelectedListener and closes the dialog. Until setTime is called it starts at now.
 */
public class TimePickerDialog extends Dialog {

    public interface OnTimeSelectedListener {
        /**
         * @param date the picked day (its time of day is not meaningful)
         */
        void onTimeSelected(Date date, int hour, int minute);
    }

    private DatePicker datePicker;
    private TimePicker timePicker;
    private OnTimeSelectedListener listener;

    public TimePickerDialog(Context context, OnTimeSelectedListener listener) {
        // The Holo theme gives both pickers their spinner form.
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        this.listener = listener;
        Context themed = getContext();

        LinearLayout content = new LinearLayout(themed);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);

        datePicker = new DatePicker(themed);
        datePicker.setCalendarViewShown(false);
        LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pickerParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(datePicker, pickerParams);

        timePicker = new TimePicker(themed);
        timePicker.setIs24HourView(true);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        timeParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(timePicker, timeParams);

        LinearLayout buttons = new LinearLayout(themed);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = createButton(themed, "取消");
        TextView confirm = createButton(themed, "确定");
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        content.addView(buttons);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        setContentView(content);
        setTime(new Date(), null, null);
    }

    /**
     * @param date   the day shown; null for today
     * @param hour   null takes the hour of date (of now when date is null)
     * @param minute null takes the minute of date (of now when date is null)
     */
    public void setTime(Date date, Integer hour, Integer minute) {
        Calendar c = Calendar.getInstance();
        if (date != null) {
            c.setTime(date);
        }
        datePicker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(hour != null ? hour : c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(minute != null ? minute : c.get(Calendar.MINUTE));
    }

    private void onConfirm() {
        // Takes a typed-in value that is still being edited.
        datePicker.clearFocus();
        timePicker.clearFocus();
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        if (listener != null) {
            listener.onTimeSelected(c.getTime(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        }
        dismiss();
    }

    static TextView createButton(Context context, String text) {
        TextView button = new TextView(context);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                context.getResources().getDisplayMetrics());
        button.setPadding(padding, padding, padding, padding);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setText(text);
        return button;
    }
}
