/*
 * Turns a list of fund transfer pairs into a RecyclerView list where each month heading is
 * followed by its transfers. setData flattens the input into one mixed list of month-title strings
 * and FundTransferMergeData records, and every other callback reads that list: the element type
 * picks the view type, the layout and the binding. A transfer row shows the outgoing charge's
 * date, amount and memo with the incoming charge's account icon. Tapping a row logs an analytics
 * event and opens the transfer detail screen.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.FundTransferMergeData;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.jz.FundTransferDetailActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FundTransferRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used both to inflate rows and to start the detail activity from a row click.
     */
    private Context context;

    private static final int TYPE_ITEM = 0;

    private static final int TYPE_TITLE = 1;

    // month titles (String) interleaved with transfer records
    private List items = new ArrayList();

    /**
     * Rows format only month and day; the month heading above them carries the year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd", Locale.getDefault());

    public FundTransferRecordAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null list is ignored and leaves the current rows in place. Otherwise the flat list is
     * rebuilt from scratch: for each record, the month of its outgoing charge's date is added as a
     * title the first time it is seen, and then the record itself is added. Titles are never
     * repeated, so records must arrive grouped by month. If a month recurs after another month, it
     * gets no new heading, and its later records sit under the preceding month's heading.
     */
    public void setData(List<FundTransferMergeData> list) {
        if (list != null) {
            if (items.size() > 0) {
                items.clear();
            }
            String month;
            // The title pattern is fixed to year and month with Chinese markers, and its output
            // strings double as the de-duplication keys for the contains check below.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);
            for (FundTransferMergeData data : list) {
                month = sdf.format(data.getOutCharge().getDate());
                // contains compares Strings by equality across the whole flat list, so each record
                // costs a linear scan.
                if (!items.contains(month))
                    items.add(month);
                items.add(data);
            }
            // A full refresh is used because every position may have shifted.
            notifyDataSetChanged();
        }
    }

    /**
     * Every element that is not a FundTransferMergeData counts as a title; setData inserts only
     * month Strings besides records.
     */
    private boolean isTitle(int position) {
        return !(items.get(position) instanceof FundTransferMergeData);
    }

    @Override
    public int getItemViewType(int position) {
        if (isTitle(position))
            return TYPE_TITLE;
        else
            return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;
        // viewType comes from getItemViewType, so TYPE_ITEM gets the record layout and any other
        // value gets the month layout.
        if (viewType == TYPE_ITEM) {
            view = LayoutInflater.from(context).inflate(R.layout.list_fund_transfet_record_item,
                    parent, false);
            viewHolder = new TransferRecordHolder(view);
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.list_fund_transfer_record_title,
                    parent, false);
            viewHolder = new MonthHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the same instanceof test as isTitle, so the holder cast below matches the holder
        // created for this view type.
        if (items.get(position) instanceof FundTransferMergeData) {
            TransferRecordHolder transferRecordHolder = (TransferRecordHolder) holder;
            final FundTransferMergeData mergeData = (FundTransferMergeData) items.get(position);
            UserCharge charge = mergeData.getOutCharge();
            // The incoming side supplies only the icon and the destination name; the date, amount,
            // source name and memo all come from the outgoing charge.
            UserCharge to = mergeData.getInCharge();
            String dateText = dateFormat.format(charge.getDate());
            String fromToText;

            transferRecordHolder.timeText.setText(dateText);
            transferRecordHolder.toIcon.setImageState(new JZImageView.ImageStateBuilder().image(to
                    .getFundAccount().getIcon()).imageColor(to.getFundAccount().getColor()));
            transferRecordHolder.moneyText.setText(AppUtils.formatMoney(charge.getMoney(), false, true));
            fromToText = charge.getFundAccount().getAccountName() + "转到"
                    + to.getFundAccount().getAccountName();
            transferRecordHolder.fromToText.setText(fromToText);
            // Visibility is set on both branches because holders are recycled, and a memo shown
            // for one transfer would otherwise linger on a row without one.
            if (TextUtils.isEmpty(charge.getMemo())) {
                transferRecordHolder.memoText.setVisibility(View.GONE);
            } else {
                transferRecordHolder.memoText.setVisibility(View.VISIBLE);
                transferRecordHolder.memoText.setText(charge.getMemo());
            }
            // A new listener is attached on every bind, so the captured mergeData always matches
            // the row's current record.
            transferRecordHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The analytics event is logged before the detail activity is started.
                    Analytics.onEvent(JZApp.getAppContext(), "fund_transform_detail", "转账详情");
                    Intent intent = FundTransferDetailActivity.buildIntent(context, mergeData);
                    context.startActivity(intent);
                }
            });
        } else {
            MonthHolder monthHolder = (MonthHolder) holder;
            monthHolder.monthText.setText((String) items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the row's child views once per inflated item layout, so binding avoids repeated
     * findViewById calls.
     */
    static class TransferRecordHolder extends RecyclerView.ViewHolder {

        TextView timeText;

        JZImageView toIcon;

        TextView moneyText;

        TextView memoText;

        TextView fromToText;

        public TransferRecordHolder(View itemView) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.transfer_time);
            toIcon = (JZImageView) itemView.findViewById(R.id.transfer_to_img);
            moneyText = (TextView) itemView.findViewById(R.id.transfer_money);
            memoText = (TextView) itemView.findViewById(R.id.transfer_memo);
            fromToText = (TextView) itemView.findViewById(R.id.transfer_from_to);
        }
    }

    /**
     * Holds the single heading TextView of a month title row.
     */
    static class MonthHolder extends RecyclerView.ViewHolder {

        TextView monthText;

        public MonthHolder(View itemView) {
            super(itemView);
            monthText = (TextView) itemView.findViewById(R.id.transfer_month);
        }
    }
}
