/*
 * Shows loan or debt records in a RecyclerView, with the adapter's type choosing the lend or owe
 * wording and the sign. setData replaces the backing list and bindHolder fills each row from it. A
 * click listener installed once per holder reads the record at the holder's current adapter
 * position and opens either the open-record or the settled-record detail screen. A fund id ending
 * in '5' decides both the row icon and which analytics event a click logs. Each holder records its
 * layout text sizes at creation, so binding can shrink long text and later restore the original
 * size.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LoanOwedDetailActivity;
import com.lormevio.accounting.jz.LoanOwedEndDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LoanOwedAdapter extends RecyclerView.Adapter {

    private List<LoanOwed> owedList = new ArrayList<>();

    /**
     * Always prints two decimals, so 1234.5 renders as 1234.50; the sign is prefixed separately in
     * bindHolder.
     */
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    private Context context;

    /**
     * type == 0 为借出款
     * type == 1 为欠款
     */
    private int type;

    /**
     * type is fixed for the adapter's lifetime; bindHolder treats 0 as lending and any other value
     * as owing.
     */
    public LoanOwedAdapter(Context context, int type) {
        this.context = context;
        this.type = type;
    }

    /**
     * A null list is ignored. Otherwise the contents are replaced rather than the list object, so
     * the field keeps pointing at the same list.
     */
    public void setData(List<LoanOwed> list) {
        if (list != null) {
            if (owedList != null)
                owedList.clear();
            owedList.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * The click listener is set here, once per holder, rather than at bind time. It therefore
     * looks up the record by position at click time instead of capturing one.
     */
    public LoanOwedHolder createHolder(ViewGroup parent, int viewType) {
        LoanOwedHolder holder;
        View view =
                LayoutInflater.from(context).inflate(R.layout.loan_owed_data_item, parent, false);
        holder = new LoanOwedHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns a negative value (RecyclerView.NO_POSITION) while the
                // holder is being removed or its position awaits layout, so such clicks are
                // dropped instead of indexing the list with -1.
                if (holder.getAdapterPosition() >= 0) {
                    LoanOwed loanOwed = owedList.get(holder.getAdapterPosition());
                    String fundId = loanOwed.getThisFund().getFundId();
                    // getIsEnd of 0 opens the active detail screen, and any other value opens the
                    // settled one. Both intents get the record's own type, not the adapter's type
                    // field.
                    if (loanOwed.getIsEnd() == 0) {
                        Intent intent = LoanOwedDetailActivity.createIntent(context, loanOwed.getLoanId(),
                                loanOwed.getType());
                        context.startActivity(intent);
                        // Requires a non-empty fund id, or charAt throws. The same last-character
                        // test used in bindHolder chooses the lend or owe event name.
                        if (fundId.charAt(fundId.length() - 1) == '5') {
                            Analytics.onEvent(JZApp.getAppContext(), "loan_detail", "借出款详情");
                        } else {
                            Analytics.onEvent(JZApp.getAppContext(), "owed_detail", "欠款详情");
                        }
                    } else {
                        Intent intent = LoanOwedEndDetailActivity.createIntent(context,
                                loanOwed.getLoanId(), loanOwed.getType());
                        context.startActivity(intent);
                        if (fundId.charAt(fundId.length() - 1) == '5') {
                            Analytics.onEvent(JZApp.getAppContext(), "loan_end_detail", "借出款结清详情");
                        } else {
                            Analytics.onEvent(JZApp.getAppContext(), "owed_end_detail", "欠款结清详情");
                        }
                    }
                }
            }
        });
        return holder;
    }

    public void bindHolder(LoanOwedHolder holder, int position) {
        LoanOwed loanOwed = owedList.get(position);
        // Memo visibility is reset on both branches because holders are recycled between records.
        if (TextUtils.isEmpty(loanOwed.getMemo())) {
            holder.memoText.setVisibility(View.GONE);
        } else {
            holder.memoText.setVisibility(View.VISIBLE);
            holder.memoText.setText(loanOwed.getMemo());
        }
        String person, money, date;
        // Example for type 0 with an amount of 1500: money becomes "+1500.00" and the date label
        // gets the lending prefix.
        if (type == 0) {
            person = "被" + loanOwed.getLenderOrBorrower() + "借";
            money = "+" + moneyFormat.format(loanOwed.getLoanOwedMoney());
            date = "借出日期：" + dateFormat.format(loanOwed.getLoanOwedDate());
        } else {
            person = "欠" + loanOwed.getLenderOrBorrower() + "钱款";
            money = "-" + moneyFormat.format(loanOwed.getLoanOwedMoney());
            date = "欠款日期：" + dateFormat.format(loanOwed.getLoanOwedDate());
        }
        // Long names shrink only when a memo line also takes space. Otherwise the layout's
        // original size is restored.
        if (person.length() > 10 && !TextUtils.isEmpty(loanOwed.getMemo()))
            holder.personText.setTextSize(14f);
        else
            holder.personText.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.personTextSize);
        // Money is a one-character sign, then digits, a dot and two decimals. So "+999999.99" (10
        // characters) keeps the original size, while "+1000000.00" (11 characters) shrinks. The
        // one-argument setTextSize uses scaled-pixel units, while the restore passes raw pixels
        // because getTextSize reported pixels.
        if (money.length() > 10)
            holder.moneyText.setTextSize(16f);
        else
            holder.moneyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.moneyTextSize);
        holder.personText.setText(person);
        holder.moneyText.setText(money);
        holder.dateText.setText(date);
        // fund ids ending with '5' are loan-out accounts
        String fundId = loanOwed.getThisFund().getFundId();
        // Uses the same last-character rule as the click handler and likewise needs a non-empty
        // fund id.
        if (fundId.charAt(fundId.length() - 1) == '5') {
            holder.icon.setImageResource(R.drawable.ft_jiechukuan);
        } else {
            holder.icon.setImageResource(R.drawable.ft_qiankuan);
        }
        // Settled records, where getIsEnd is not 0, show the end badge; visibility is set both
        // ways for recycled holders.
        if (loanOwed.getIsEnd() == 0) {
            holder.endIcon.setVisibility(View.GONE);
        } else {
            holder.endIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row uses the same layout.
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates LoanOwedHolder instances.
        bindHolder((LoanOwedHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return owedList.size();
    }

    /**
     * The two size fields are read in the constructor before any bind changes them, so they keep
     * the layout's own pixel sizes for restoring shrunk text.
     */
    static class LoanOwedHolder extends RecyclerView.ViewHolder {
        JZImageView icon;

        TextView personText;

        TextView memoText;

        TextView moneyText;

        TextView dateText;

        JZImageView endIcon;

        float personTextSize;

        float moneyTextSize;

        public LoanOwedHolder(View itemView) {
            super(itemView);
            icon = (JZImageView) itemView.findViewById(R.id.icon);
            personText = (TextView) itemView.findViewById(R.id.person);
            personTextSize = personText.getTextSize();
            memoText = (TextView) itemView.findViewById(R.id.memo);
            moneyText = (TextView) itemView.findViewById(R.id.money);
            moneyTextSize = moneyText.getTextSize();
            dateText = (TextView) itemView.findViewById(R.id.date);
            endIcon = (JZImageView) itemView.findViewById(R.id.end_icon);
        }
    }
}
