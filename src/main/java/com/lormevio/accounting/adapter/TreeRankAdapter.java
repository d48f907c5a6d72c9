/*
 * Shows a fixed list of tree ranks that cannot be tapped. Each row pairs a picture with the rank
 * name at the same position in the treeRank string array.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;

import java.util.Arrays;
import java.util.List;

public class TreeRankAdapter extends BaseListAdapter<String> {

    /**
     * Nine pictures indexed by row position, so index i belongs with the i-th string of the
     * treeRank array.
     */
    Integer[] rankPictures = new Integer[]{R.drawable.ic_zhongzi, R.drawable.ic_shumiao, R.drawable.ic_xiaoshu,
            R.drawable.ic_zhuangshu, R.drawable.ic_dashu, R.drawable.ic_yinshu, R.drawable.ic_jinshu,
            R.drawable.ic_zuanshishu, R.drawable.ic_huangguan};

    public TreeRankAdapter(Context context) {
        super(context);
        List<String> rankList = Arrays.asList(context.getResources().getStringArray(R.array.treeRank));
        setData(rankList, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_tree_picture, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.tree_picture);
        image.setImageResource(rankPictures[position]);
        TextView rankText = (TextView) convertView.findViewById(R.id.tree_rank);
        rankText.setText(getData().get(position));
        return convertView;
    }

    /**
     * Both overrides return false, so every row is disabled: the list draws no selection and
     * reports no item clicks.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }
}
