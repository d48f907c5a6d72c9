/*
 * Lists the entries of the loginDay string array as plain, non-selectable rows in an AdapterView,
 * reusing a recycled row view when one is given.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.util.Arrays;

public class LoginDayAdapter extends BaseListAdapter<String> {

    public LoginDayAdapter(Context context) {
        super(context);
        // The rows are loaded from the resource once, at construction.
        setData(Arrays.asList(context.getResources().getStringArray(R.array.loginDay)), false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = getInflater().inflate(R.layout.list_login_day, parent, false);
        }

        TextView tv = (TextView) ViewFinder.findCachedView(view, R.id.login_day);
        tv.setText(getData().get(position));

        return view;
    }

    /**
     * Returning false for every position, together with areAllItemsEnabled, makes each row
     * non-clickable and unselectable in the list.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
