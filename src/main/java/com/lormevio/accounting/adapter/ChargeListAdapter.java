/*
 * Shows income and expense records in a ListView grouped by day. Each day contributes a header row
 * with its date and net total, followed by that day's record rows. Records live in the base
 * adapter's data list and day summaries live in dayGroups. Every position lookup walks the
 * summaries, so both lists must be changed together through updateData. Tapping a record row opens
 * that record's detail screen and then runs the optional change callback.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeDaySummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 收支记录适配器
 */

public class ChargeListAdapter extends BaseListAdapter<ChargeItemData> {

    /**
     * View type of a day header row; TYPE_RECORD is the type of a single charge row.
     */
    private static final int TYPE_DATE = 0;
    private static final int TYPE_RECORD = 1;

    /**
     * Day summaries in display order. Each summary's count must equal the number of its records at
     * the matching place in the base data list, or positions map to the wrong items.
     */
    private ArrayList<ChargeDaySummary> dayGroups = new ArrayList<>();
    /**
     * When false, header rows hide the day total.
     */
    private boolean showTotal = true;
    private Runnable changeListener;
    /**
     * Parses the stored day strings; weekdayFormat prints the same day again with the weekday name
     * of the default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat weekdayFormat = new SimpleDateFormat("yyyy-MM-dd E", Locale.getDefault());

    public ChargeListAdapter(Context context) {
        super(context);
    }

    @Override
    public void setData(List<ChargeItemData> data, boolean rightNow) {
        // Blocked so records cannot be set without their day summaries, which would break the
        // mapping between header and record positions.
        throw new RuntimeException("please call updateData(List<UserCharge> datas, double[] dayTotal, boolean isAdd)");
    }

    @Override
    public int getCount() {
        // One row per record plus one header row per day.
        return getData().size() + dayGroups.size();
    }

    @Override
    public void clear() {
        // Summaries are dropped together with the records so the position mapping stays
        // consistent.
        dayGroups.clear();
        super.clear();
    }

    public void setShowTotal(boolean show) {
        this.showTotal = show;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Walks the groups, adding each day's record count plus one for its header. A position below
     * the running sum is a record, and a position equal to it is the next day's header. Example:
     * counts 2 and 3 give a header at 0, records at 1-2, a header at 3 and records at 4-6. A
     * position past every group throws.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return TYPE_DATE;
        int daySum = 0;
        for (int i = 0; i < dayGroups.size(); i++) {
            daySum += dayGroups.get(i).getCount() + 1;
            if (position < daySum)
                return TYPE_RECORD;
            if (position == daySum)
                return TYPE_DATE;
        }
        throw new IllegalStateException(String.format(Locale.getDefault(), "未找到%d位置的数据类型", position));
    }

    public void setOnChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    // 每天先有一行日期，后跟当天的记录；把列表位置换算成日期组或记录的下标
    private int getDataPosition(int position) {
        // The first row is always the first day's header, which is group 0.
        if (position == 0)
            return 0;
        int daySum = 0;
        for (int i = 0; i < dayGroups.size(); i++) {
            daySum += dayGroups.get(i).getCount() + 1;
            if (position < daySum)
                return position - i - 1;
            if (position == daySum)
                return i + 1;
        }
        throw new IllegalStateException(String.format(Locale.getDefault(), "未找到%d位置的数据类型", position));
    }

    /**
     * With isAdd false the summaries start over; with isAdd true the new ones are appended to the
     * existing ones. The records go to the base setData with the same flag. A null summaries list
     * adds no headers.
     */
    public void updateData(List<ChargeItemData> datas, List<ChargeDaySummary> summaries, boolean isAdd) {
        if (!isAdd) {
            dayGroups.clear();
        }
        if (summaries != null)
            dayGroups.addAll(summaries);
        super.setData(datas, isAdd);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (convertView == null) {
            if (type == TYPE_DATE) {
                convertView = getInflater().inflate(R.layout.list_fund_acc_detail_date, parent, false);
            } else {
                convertView = getInflater().inflate(R.layout.list_fund_acc_detail_record, parent, false);
            }
        }
        // For a header dp indexes dayGroups; for a record it indexes the base data list.
        int dp = getDataPosition(position);
        if (type == TYPE_DATE) {
            TextView dateView = (TextView) ViewFinder.findCachedView(convertView, R.id.date);
            TextView totalView = (TextView) ViewFinder.findCachedView(convertView, R.id.total_money);
            ChargeDaySummary ds = dayGroups.get(dp);
            // A date that does not match yyyy-MM-dd is shown as stored, without the weekday.
            try {
                dateView.setText(weekdayFormat.format(dateFormat.parse(ds.getDate())));
            } catch (Exception e) {
                dateView.setText(ds.getDate());
            }
            if (showTotal) {
                // Positive totals take the income colour; zero and negative totals take the
                // expense colour.
                totalView.setTextColor(ds.getTotal() > 0 ? ContextCompat.getColor(getContext(), R.color.color_shouru) :
                        ContextCompat.getColor(getContext(), R.color.color_zhichu));
                totalView.setVisibility(View.VISIBLE);
            } else {
                totalView.setVisibility(View.GONE);
            }
            totalView.setText(AppUtils.formatMoney(ds.getTotal(), true, true));

            // Header rows carry no click handler.
            convertView.setOnClickListener(null);
        } else {
            JZImageView typeIcon = (JZImageView) ViewFinder.findCachedView(convertView, R.id.type_icon);
            TextView typeName = (TextView) ViewFinder.findCachedView(convertView, R.id.type_name);
            TextView money = (TextView) ViewFinder.findCachedView(convertView, R.id.money);
            View divView = ViewFinder.findCachedView(convertView,R.id.divider);
            View markPictureView = ViewFinder.findCachedView(convertView, R.id.mark_picture);
            View markPictureViewLine = ViewFinder.findCachedView(convertView,R.id.mark_picture_line);
            TextView markContentView = (TextView) ViewFinder.findCachedView(convertView, R.id.account_memo);
            ChargeItemData data = getData().get(dp);
            typeName.setText(data.getTypeName());
            // Type 0 keeps the amount positive; any other type shows it negated.
            double sum = data.getType() == 0 ? data.getMoney() : -data.getMoney();
            money.setText(AppUtils.formatMoney(sum, true, false));
            typeIcon.setImageState(new JZImageView.ImageStateBuilder().image(data.getIcon())
                    .imageColor(data.getColor()).strokeColor(data.getColor()));


            markPictureView.setVisibility(TextUtils.isEmpty(data.getImageUrl()) ? View.GONE : View.VISIBLE);
            markPictureViewLine.setVisibility(TextUtils.isEmpty(data.getImageUrl()) ? View.GONE : View.VISIBLE);
            if (TextUtils.isEmpty(data.getMemo())) {
                markContentView.setVisibility(View.GONE);
            } else {
                markContentView.setVisibility(View.VISIBLE);
                markContentView.setText(data.getMemo());
            }
            // Rows with neither memo nor picture are 50dp tall, and all others are 65dp. The
            // height is set on every bind because a reused record view may come from a row of the
            // other size.
            if (TextUtils.isEmpty( data.getMemo()) && TextUtils.isEmpty(data.getImageUrl())){
                ViewGroup.LayoutParams params = convertView.getLayoutParams();
                params.height = AppUtils.dip2px(getContext(),50f);
                convertView.setLayoutParams(params);
            }else {
                ViewGroup.LayoutParams params = convertView.getLayoutParams();
                params.height = AppUtils.dip2px(getContext(),65f);
                convertView.setLayoutParams(params);
            }
            // The divider shows only when the next row is another record of the same day, so the
            // last record of a day and the last row of the list have none.
            divView.setVisibility((position+1 != getCount() && getItemViewType(position+1) == TYPE_RECORD) ? View.VISIBLE : View.GONE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The data index is recomputed from the captured list position at click time.
                    Intent intent = ChargeDetailActivity.newIntent(getContext(),
                            getData().get(getDataPosition(position)).getChargeId());
                    getContext().startActivity(intent);
                    // The callback runs after the detail screen has been started.
                    if (changeListener != null)
                        changeListener.run();
                }
            });
        }
        return convertView;
    }

    /**
     * Returns the date of the record in the last row, or null when the list is empty. With counts
     * 2 and 3, the last position 6 maps to record 4.
     */
    public Date getLastDate() {
        return getCount() > 0 ? getData().get(getDataPosition(getCount() - 1)).getDate() : null;
    }
}
