/*
 * Binds each BillRecord in a ListView row to a label with its percentage, a money amount and a
 * colored bar sized by the record's weight.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.ui.FormColorPercentColumn;
import com.lormevio.accounting.util.AppUtils;

import java.util.Locale;

public class FormLineAdapter extends BaseListAdapter<BillRecord>
{
    public FormLineAdapter(Context context)
    {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = getInflater().inflate(R.layout.list_form_line, parent, false);
        }
        TextView namePercent = (TextView) ViewFinder.findCachedView(convertView, R.id.name_and_percent);
        TextView money = (TextView) ViewFinder.findCachedView(convertView, R.id.total_money);
        FormColorPercentColumn colorPc = (FormColorPercentColumn) ViewFinder.findCachedView(convertView, R.id.color_percent);
        //do bind jobs
        BillRecord billRecord =  getData().get(position);
        // Percent is a fraction shown times 100 with one decimal after two spaces, so 0.256
        // becomes "label  25.6%".
        namePercent.setText(String.format(Locale.getDefault(), "%s  %.1f%%", billRecord.getLabel(), billRecord.getPercent() * 100));
        money.setText(AppUtils.formatMoney(billRecord.getAmount(),false,false));
        colorPc.setColor(billRecord.getColor());
        // The bar length comes from the weight, a separate value from the percent shown in the
        // text.
        colorPc.setPercent(billRecord.getWeight());
        return convertView;
    }
}
