/*
 * Shows proportion items in a ListView as a vertical timeline. Each row has a dot and connecting
 * lines in barColor, a range label, the percentage and the money. setData stores displayMode,
 * which getView passes to ChartDataUtil to build each row's label.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ProportionItem;
import com.lormevio.accounting.ui.DotDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ChartDataUtil;

import java.util.List;
import java.util.Locale;

public class FormCurveAdapter extends BaseListAdapter<ProportionItem>
{

    /**
     * Applied only when a row is first inflated, so set it before the list draws; rows reused
     * later keep their old color.
     */
    private int barColor;
    private int displayMode;

    public FormCurveAdapter(Context context)
    {
        super(context);
    }

    public void setBarColor(int barColor)
    {
        this.barColor = barColor;
    }

    public int getBarColor()
    {
        return barColor;
    }

    /**
     * displayMode is stored after super.setData, and every later getView uses it for labels.
     */
    public void setData(List<ProportionItem> data, boolean clearPrevious, int displayMode){
        super.setData(data, clearPrevious);
        this.displayMode = displayMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
        {
            convertView = getInflater().inflate(R.layout.list_form_curve_item, parent, false);
            ImageView lineDot = (ImageView) ViewFinder.findCachedView(convertView, R.id.line_dot);
            View lineAbove = ViewFinder.findCachedView(convertView, R.id.line_above);
            View lineBelow = ViewFinder.findCachedView(convertView, R.id.line_below);
            lineDot.setImageDrawable(new DotDrawable(barColor));
            lineAbove.setBackgroundColor(barColor);
            lineBelow.setBackgroundColor(barColor);
        }
        View lineAbove = ViewFinder.findCachedView(convertView, R.id.line_above);
        View lineBelow = ViewFinder.findCachedView(convertView, R.id.line_below);
        View lineBottom = ViewFinder.findCachedView(convertView, R.id.line_bottom);
        TextView itemName = (TextView) ViewFinder.findCachedView(convertView, R.id.item_name);
        TextView itemMoney = (TextView) ViewFinder.findCachedView(convertView, R.id.item_money);
        TextView itemPercent = (TextView) ViewFinder.findCachedView(convertView, R.id.item_percent);
        // The first row hides the line above, the last hides both lines below; a single row hides
        // all three.
        lineAbove.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        boolean last = position == getCount() - 1;
        lineBelow.setVisibility(last ? View.GONE : View.VISIBLE);
        lineBottom.setVisibility(last ? View.GONE : View.VISIBLE);
        //绑定数据
        ProportionItem item =getData().get(position);
        String dateTime[] =  ChartDataUtil.getRangeLabels(displayMode, item.getStartDate(),item.getEndDate());

        // Mode 0 parses the first label as an integer and appends the day suffix, so "05" shows as
        // "5日". A label that is not a number throws NumberFormatException.
        if(displayMode == 0){
            itemName.setText(Integer.valueOf(dateTime[0])+"日");
        }else{
            itemName.setText(dateTime[0]);
        }
        // The fraction is shown times 100 with two decimals: 0.1234 becomes "12.34%".
        itemPercent.setText(String.format(Locale.getDefault(), "%.2f%%", item.getPercent() * 100));
        itemMoney.setText(AppUtils.formatMoney(item.getMoney(), false, false));
        return convertView;
    }
}
