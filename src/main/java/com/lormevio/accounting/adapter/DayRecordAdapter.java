/*
 * Shows one day's charge records under a header row. Position 0 is the header with date title,
 * income, expense and net total, and position p ≥ 1 binds items[p - 1]. setData replaces the list,
 * date and totals together and refreshes everything. Tapping a record opens ChargeDetailActivity
 * for that record's charge id.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.skin.loader.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DayRecordAdapter extends RecyclerView.Adapter
{
    private Context context;
    private List<ChargeItemData> items = new ArrayList<>();
    /**
     * Defaults to now, so before setData the header reads as today's bill.
     */
    private Date date = new Date();
    private double incomeTotal;
    private double expenseTotal;

    public DayRecordAdapter(Context context)
    {
        this.context = context;
    }

    public void setData(List<ChargeItemData> items, Date date, double incomeTotal, double expenseTotal)
    {
        // A null list is ignored entirely; the date and totals are then left unchanged too.
        if (items != null)
        {
            this.items.clear();
            this.items.addAll(items);
            this.date = date;
            this.incomeTotal = incomeTotal;
            this.expenseTotal = expenseTotal;
            notifyDataSetChanged();
        }
    }

    public Date getDate()
    {
        return date;
    }

    public double getIncome()
    {
        return incomeTotal;
    }

    public double getExpense()
    {
        return expenseTotal;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Only position 0 is the header (type 0); every other position is a record (type 1).
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder res;
        if (viewType == 0)
        {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_fund_account_date_money, parent, false);
            res = new DayHeaderHolder(itemView);
        } else
        {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_day_charge_record, parent, false);
            final RecordHolder recordHolder = new RecordHolder(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder with no adapter position returns -1 and is ignored. One is
                    // subtracted for the header, so adapter position 3 opens items[2].
                    if(recordHolder.getAdapterPosition() >=0){
                        int position = recordHolder.getAdapterPosition() - 1;
                        context.startActivity(ChargeDetailActivity.newIntent(context, items.get(position).getChargeId()));
                    }
                }
            });
            res = recordHolder;
        }

        return res;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if (getItemViewType(position) == 0)
        {
            bindHeader((DayHeaderHolder) holder, position);
        } else
        {
            bindRecord((RecordHolder) holder, position);
        }
    }

    private void bindHeader(DayHeaderHolder holder, int position)
    {
        holder.inView.setText("收入: " + AppUtils.formatMoney(incomeTotal, false, false));
        holder.outView.setText("支出: " + AppUtils.formatMoney(expenseTotal, false, false));
        Calendar current = Calendar.getInstance();
        Calendar bind = Calendar.getInstance();
        bind.setTime(date);
        // Day, month and year must all match the current date for the "today" title. Other dates
        // are shown as year.month.day followed by the bill suffix.
        if (bind.get(Calendar.DAY_OF_MONTH) == current.get(Calendar.DAY_OF_MONTH) &&
                bind.get(Calendar.YEAR) == current.get(Calendar.YEAR) &&
                bind.get(Calendar.MONTH) == current.get(Calendar.MONTH))
        {
            holder.dateView.setText("今日账单");
        } else
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINA);
            holder.dateView.setText(format.format(date) + "账单");
        }
        // Net is income minus expense, so income 100 and expense 30 give 70. Zero also counts as
        // income-colored.
        double total = incomeTotal - expenseTotal;
        int color = SkinManager.getInstance().getResources().getColor(total >= 0 ? "skin_color_form_curve_view_in_color"
                : "skin_color_form_curve_view_out_color");
        // When the skin lookup yields -1, the app's bundled color resource of the same name is
        // used instead.
        if (color == -1)
        {
            if (total >= 0)
            {
                color = ContextCompat.getColor(context, R.color.skin_color_form_curve_view_in_color);
            } else
            {
                color = ContextCompat.getColor(context, R.color.skin_color_form_curve_view_out_color);
            }
        }
        holder.totalView.setTextColor(color);
        holder.totalView.setText(AppUtils.formatMoney(total, true, true));
    }

    private void bindRecord(RecordHolder holder, int position)
    {
        // The divider shows only when there is exactly one record, i.e. header plus one row.
        holder.divider.setVisibility(getItemCount() == 2 ? View.VISIBLE : View.GONE);
        // The bottom divider is hidden on the last row and the top one on the first record
        // (position 1); INVISIBLE keeps their space.
        holder.dividerBottom.setVisibility(position + 1 == getItemCount() ? View.INVISIBLE : View.VISIBLE);
        holder.dividerTop.setVisibility(position == 1 ? View.INVISIBLE : View.VISIBLE);
        //item从index1开始
        ChargeItemData chargeItemData = items.get(position - 1);
        holder.timeView.setText(chargeItemData.getTime());
        holder.typeName.setText(chargeItemData.getTypeName());
        // Type 0 is shown positive and any other type negative, so money 25 with type 1 displays
        // as -25.
        double money = chargeItemData.getType() == 0 ? chargeItemData.getMoney() : -chargeItemData.getMoney();
        holder.moneyView.setText(AppUtils.formatMoney(money, true, true));
        holder.typeIcon.setImageState(new JZImageView.ImageStateBuilder()
                .image(chargeItemData.getIcon())
                .fillColor(chargeItemData.getColor())
                .imageColor(chargeItemData.getColor()));
        // The extra block shows when there is a memo or an image; the divider between them appears
        // only when both are present.
        if (TextUtils.isEmpty(chargeItemData.getMemo()) && TextUtils.isEmpty(chargeItemData.getImageUrl()))
        {
            holder.extraLayout.setVisibility(View.GONE);
        } else
        {
            holder.extraLayout.setVisibility(View.VISIBLE);
            holder.accountMemo.setText(chargeItemData.getMemo());
            holder.markPicture.setVisibility(TextUtils.isEmpty(chargeItemData.getImageUrl()) ? View.GONE : View.VISIBLE);
            if (holder.markPicture.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(chargeItemData.getMemo()))
            {
                holder.dividerMemo.setVisibility(View.VISIBLE);
            } else
            {
                holder.dividerMemo.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // The extra row is the header; with no records only the header shows.
        return items.size() + 1;
    }

    /**
     * Caches the record row's views once per inflated row so binding does not search the layout
     * again.
     */
    private static class RecordHolder extends RecyclerView.ViewHolder
    {
        View divider;
        View dividerTop;
        View dividerBottom;
        JZImageView typeIcon;
        TextView typeName;
        TextView moneyView;
        TextView timeView;
        TextView accountMemo;
        View markPicture;
        View extraLayout;
        View dividerMemo;

        RecordHolder(View itemView)
        {
            super(itemView);
            divider = itemView.findViewById(R.id.divider);
            dividerTop = itemView.findViewById(R.id.divider_top);
            dividerBottom = itemView.findViewById(R.id.divider_bottom);
            typeIcon = (JZImageView) itemView.findViewById(R.id.type_icon);
            typeName = (TextView) itemView.findViewById(R.id.type_name);
            moneyView = (TextView) itemView.findViewById(R.id.money);
            timeView = (TextView) itemView.findViewById(R.id.time_to_minutes);
            markPicture = itemView.findViewById(R.id.mark_picture);
            accountMemo = (TextView) itemView.findViewById(R.id.account_memo);
            extraLayout = itemView.findViewById(R.id.ll_extra);
            dividerMemo =  itemView.findViewById(R.id.divider_memo);
        }
    }

    /**
     * Caches the header's date, net total, income and expense text views.
     */
    private static class DayHeaderHolder extends RecyclerView.ViewHolder
    {
        private TextView dateView;
        private TextView totalView;
        private TextView inView;
        private TextView outView;

        DayHeaderHolder(View itemView)
        {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.date);
            totalView = (TextView) itemView.findViewById(R.id.day_total);
            inView = (TextView) itemView.findViewById(R.id.day_in);
            outView = (TextView) itemView.findViewById(R.id.day_out);
        }
    }
}
