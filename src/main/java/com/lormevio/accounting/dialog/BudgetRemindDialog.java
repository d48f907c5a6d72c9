/*
 * A centered dialog with a title, a message and one button that closes it, built in code on a
 * white box with rounded corners. setBudgetData fills the message from a BudgetOutData and can be
 * called again to replace it.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BudgetOutData;

import java.text.DecimalFormat;

/**
 * Tells that a budget is (nearly) used up: the budget, what was spent and what is left, or by
 * how much it is overspent. "知道了" closes it.
 */
public class BudgetRemindDialog extends Dialog {

    private TextView messageView;
    /**
     * Always shows two decimals and, by default, rounds half-even: 0.125 becomes 0.12 and 0.375
     * becomes 0.38.
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");

    public BudgetRemindDialog(Context context) {
        super(context, R.style.dialog2);
        int padding = dp(context, 20);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, dp(context, 6));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(context, 10));
        background.setColor(Color.WHITE);
        content.setBackgroundDrawable(background);

        TextView titleView = new TextView(context);
        titleView.setText("预算提醒");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTextColor(Color.BLACK);
        titleView.setGravity(Gravity.CENTER);
        content.addView(titleView);

        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setLineSpacing(0, 1.3f);
        messageView.setPadding(0, padding, 0, padding);
        content.addView(messageView);

        TextView okView = TimePickerDialog.createButton(context, "知道了");
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        content.addView(okView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The dialog is four fifths of the screen width (864 px on a 1080 px screen) and as tall
        // as its content.
        setContentView(content, new ViewGroup.LayoutParams(
                context.getResources().getDisplayMetrics().widthPixels * 4 / 5,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setBudgetData(BudgetOutData data) {
        // data.budget must not be null. Example: budget 500 and spent 620 give left -120, shown as
        // 已超支：120.00. Spent exactly 500 gives left 0, which still counts as 剩余：0.00.
        double budget = data.budget.getBudgetMoney();
        double left = budget - data.spent;
        StringBuilder text = new StringBuilder();
        text.append("预算：").append(moneyFormat.format(budget)).append('\n');
        text.append("已支出：").append(moneyFormat.format(data.spent)).append('\n');
        if (left >= 0) {
            text.append("剩余：").append(moneyFormat.format(left));
        } else {
            text.append("已超支：").append(moneyFormat.format(-left));
        }
        messageView.setText(text);
    }

    /**
     * Converts dp to pixels and truncates: 20 dp at density 2.625 is 52.5, giving 52.
     */
    private static int dp(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
