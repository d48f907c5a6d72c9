/*
 * Binds each BillRecord in a ListView row to a tinted icon, a label, an optional percentage and an
 * amount with two decimals. setHidePercent switches the percentage column for every row at the
 * next bind.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.ui.JZImageView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

public class FundStatisticsAdapter extends BaseListAdapter<BillRecord>
{
    /**
     * Always two decimals: 12.5 becomes "12.50" and 3.456 becomes "3.46".
     */
    private NumberFormat moneyFormat = new DecimalFormat("0.00");
    /**
     * One decimal for the percentage, so a fraction of 0.256 is shown as "25.6" before the % sign
     * is added.
     */
    private NumberFormat percentFormat = new DecimalFormat("0.0");
    private boolean showTotal = true;
    private boolean hidePercent = false;
    private Date date = new Date();

    public FundStatisticsAdapter(Context context)
    {
        super(context);
    }

    public void setShowTotal(boolean showTotal)
    {
        this.showTotal = showTotal;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public void setHidePercent(boolean hidePercent){
        this.hidePercent = hidePercent;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = getInflater().inflate(R.layout.list_fund_statistics_item, parent, false);
        }
        JZImageView typeIcon = (JZImageView) ViewFinder.findCachedView(convertView, R.id.type_icon);
        TextView typeName = (TextView) ViewFinder.findCachedView(convertView, R.id.type_name);
        TextView typePercent = (TextView) ViewFinder.findCachedView(convertView, R.id.type_percent);
        TextView typeMoney = (TextView) ViewFinder.findCachedView(convertView, R.id.type_money);
        JZImageView arrowRight = (JZImageView) ViewFinder.findCachedView(convertView, R.id.arrow_right);
        //bind data
        BillRecord billRecord = getData().get(position);
        // The drawable is set first, then the tint and stroke state, and refreshState redraws the
        // icon with both.
        typeIcon.setImageDrawable(billRecord.getIcon());
        typeIcon.setImageState(new JZImageView.ImageStateBuilder()
                .imageColor(billRecord.getColor())
                .strokeColor(billRecord.getColor()));
        typeIcon.refreshState();
        typeName.setText(billRecord.getLabel());
        // Hidden percentages use GONE, so the column takes no space; visible ones are reset each
        // bind because rows are reused.
        if(hidePercent){
            typePercent.setVisibility(View.GONE);
        }else {
            typePercent.setVisibility(View.VISIBLE);
            typePercent.setText(percentFormat.format(billRecord.getPercent() * 100) + "%");
        }
        typeMoney.setText(moneyFormat.format(billRecord.getAmount()));
        return convertView;
    }
}
