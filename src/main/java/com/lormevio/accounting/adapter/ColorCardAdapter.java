/*
 * Turns a color array resource into a list of color cards and shows a check on the card at
 * selectedIndex. Selection can be set by index or by color value, and clicks are passed on to an
 * optional AdapterView.OnItemClickListener.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ArrayRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.CardColorView;

import java.util.ArrayList;
import java.util.List;

public class ColorCardAdapter extends BaseListAdapter<Integer> {

    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Defaults to the first color, so getSelectedColor returns a value before any selection is
     * made.
     */
    private int selectedIndex = 0;

    public ColorCardAdapter(Context context, @ArrayRes int colorId) {
        super(context);
        int[] colors = context.getResources().getIntArray(colorId);
        List<Integer> colorList = new ArrayList<>(colors.length);
        for (int color : colors) {
            colorList.add(color);
        }
        setData(colorList, false);
    }

    public void setItemClickListener(AdapterView.OnItemClickListener clickListener) {
        itemClickListener = clickListener;
        // Redraws so that getView attaches click handlers to the views already on screen.
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public void selectColor(int color) {
        // Alpha is forced to 0xff before comparing, so 0x80FF0000 matches a card of 0xFFFF0000. If
        // no card matches, the selection stays as it was.
        color = Color.argb(0xff, Color.red(color), Color.green(color), Color.blue(color));
        List<Integer> colors = getData();
        for (int i = 0; i < colors.size(); i++) {
            if (colors.get(i) == color) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getSelectedColor() {
        return getData().get(selectedIndex);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.view_color_card, parent, false);
        }
        CardColorView card = (CardColorView) convertView.findViewById(R.id.card_img);
        card.setColor(getData().get(position));
        card.setChecked(selectedIndex == position);
        // A view bound while no listener is set gets no click handler. The AdapterView argument
        // passed on is null.
        if (itemClickListener != null) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, v, position, getItemId(position));
                    }
                }
            });
        }
        return convertView;
    }

}
