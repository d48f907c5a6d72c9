/*
 * Shows the change records of a loan or debt in a ListView. Rows are built in code and reused
 * through a holder stored as the view's tag. Each row's sign and colour come from the record's
 * bill type id together with the loanOwedType set on the adapter, which is why setting the type
 * redraws the list. The static dp helper here is also used by the other adapters of this package
 * to size their views.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserCharge;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Change records of one loan or debt: bill type name, date and memo on the left, the signed
 * amount on the right. For a loan (type 0) "7" (lent more) takes money out and "5"/"8" (interest,
 * received back) bring it in; for a debt "8" (borrowed more) brings money in and "6"/"7"
 * (interest, paid back) take it out.
 */
public class LoanOwedChargeAdapter extends BaseListAdapter<UserCharge> {

    /**
     * Defaults to 0, so a list drawn before setLoanOwedType is treated as a loan.
     */
    private int loanOwedType;
    /**
     * Always two decimal places, with the default locale's decimal sign; for example, 1234.5 shows
     * as 1234.50.
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public LoanOwedChargeAdapter(Context context) {
        super(context);
    }

    /**
     * @param loanOwedType 0 for a loan, any other value for a debt
     */
    public void setLoanOwedType(int loanOwedType) {
        this.loanOwedType = loanOwedType;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is built only when the ListView has none to reuse; a reused row already
        // carries its holder as its tag.
        if (convertView == null) {
            holder = new ViewHolder(getContext());
            convertView = holder.itemView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        UserCharge charge = getData().get(position);
        // getBillType() is used without a check here and below, so each record needs a bill type.
        holder.name.setText(charge.getBillType().getName());
        String date = charge.getDate() == null ? "" : dateFormat.format(charge.getDate());
        // Date and memo are joined by two spaces. A record with a memo but no date therefore
        // starts with those spaces, and one with neither shows an empty line.
        holder.date.setText(TextUtils.isEmpty(charge.getMemo()) ? date : date + "  " + charge.getMemo());
        boolean moneyIn = isMoneyIn(charge.getBillType().getId());
        // The sign comes from the bill type and not from the amount, so the amount is expected to
        // be non-negative. For example, 20 on a lend-more record ("7") of a loan shows "-20.00" in
        // the expense colour.
        holder.money.setText((moneyIn ? "+" : "-") + moneyFormat.format(charge.getMoney()));
        holder.money.setTextColor(ContextCompat.getColor(getContext(),
                moneyIn ? R.color.color_shouru : R.color.color_zhichu));
        return convertView;
    }

    /**
     * For a loan, every id except 7 and 3 counts as money in, so an unlisted id shows "+". For a
     * debt, only 8 and 4 count, so an unlisted id shows "-". For example, id "6" reads "+" on a
     * loan and "-" on a debt, and a null id behaves like an unlisted one.
     */
    private boolean isMoneyIn(String typeId) {
        // the first record on the loan's own account is bill 3 for a loan, 4 for a debt
        if (loanOwedType == 0) {
            return !"7".equals(typeId) && !"3".equals(typeId);
        } else {
            return "8".equals(typeId) || "4".equals(typeId);
        }
    }

    private static class ViewHolder {
        final View itemView;
        final TextView name;
        final TextView date;
        final TextView money;

        ViewHolder(Context context) {
            int padding = dp(context, 15);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, dp(context, 10), padding, dp(context, 10));
            // AbsListView.LayoutParams, because the row is handed straight to a ListView as its
            // item view.
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // The left column stacks the name over a single-line date and memo, which is cut with
            // an ellipsis at the end. It takes the spare width (weight 1), leaving the amount at
            // the right edge at its own width.
            LinearLayout left = new LinearLayout(context);
            left.setOrientation(LinearLayout.VERTICAL);
            name = new TextView(context);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            name.setTextColor(ContextCompat.getColor(context, R.color.skin_color_text_primary));
            date = new TextView(context);
            date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            date.setTextColor(ContextCompat.getColor(context, R.color.skin_color_text_second));
            date.setSingleLine(true);
            date.setEllipsize(TextUtils.TruncateAt.END);
            left.addView(name);
            left.addView(date);
            row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            money = new TextView(context);
            money.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.addView(money, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            itemView = row;
        }
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before the int cast
     * truncates. For example, 15dp at density 1.5 is 22.5, which becomes 23.
     */
    static int dp(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
