/*
 * Shows the user's bill types as a list of selectable rows followed by one trailing add row, and
 * tracks which types are selected. Selection is kept twice: as row positions in selectedPositions,
 * which drive the check icons, and as type ids in selectedTypeIds, which are reported out.
 * setBills, addBill, filterBillTypes and row clicks change these sets. filterBillTypes turns a
 * stored id string into a selection, and getSelectedTypeIds turns the selection back into such a
 * string. Each bill click also posts a BillTypeSelectAllEvent telling whether every bill is now
 * selected.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.event.BillTypeSelectAllEvent;
import com.lormevio.accounting.jz.AddUserBillActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Jz
 * Description: 账单类型管理
 */

public class BillTypeAdapter extends RecyclerView.Adapter {
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_ADD = 1;
    /**
     * Marker meaning every type is selected. filterBillTypes accepts it and getSelectedTypeIds
     * returns it.
     */
    private static final String ALL_VALUE = "all";
    /**
     * Tint for the add row's icon, read once from the active skin when the adapter is built.
     */
    int textSecondColor;
    private Context context;
    private List<UserBill> bills;
    /**
     * Ids of the selected types in insertion order; getSelectedTypeIds joins them in this order.
     */
    private List<String> selectedTypeIds;
    /**
     * Adapter positions of the selected bills; bindTypeViewHolder checks each row against this
     * set. filterBillTypes rebuilds it from the current bill list.
     */
    private Set<Integer> selectedPositions;
    private com.skin.loader.SkinResources skinResources;

    public BillTypeAdapter(Context context) {
        bills = new ArrayList<>();
        selectedTypeIds = new LinkedList<>();
        selectedPositions = new HashSet<>();
        skinResources = com.skin.loader.SkinManager.getInstance().getResources();
        textSecondColor = skinResources.getColor("skin_color_text_second");
        this.context = context;
    }

    public void setBills(List<UserBill> bills) {
        // A null or empty list is ignored and the current bills stay. Neither selection set is
        // touched here; filterBillTypes rebuilds them against whatever list is current.
        if (bills == null || bills.size() == 0)
            return;
        if (this.bills.size() > 0) {
            this.bills.clear();
        }
        this.bills.addAll(bills);
        this.notifyDataSetChanged();
    }

    public void addBill(UserBill bill) {
        if (bill != null) {
            bills.add(bill);
            // A newly added bill starts out selected, recorded both by its position and by its id.
            selectedPositions.add(bills.indexOf(bill));
            selectedTypeIds.add(bill.getBillType().getId());
            // The bill goes in before the add row; the first bill also brings the add row.
            notifyItemRangeInserted(bills.size() - 1, bills.size() == 1 ? 2 : 1);
        }
    }

    /**
     * 根据id设置选中的类型
     *
     * @param ids 可能有以下形式(”1,2,34“, "1", "all", "")
     */
    public void filterBillTypes(String ids) {
        // Both selections are cleared first, so each call replaces the previous selection instead
        // of adding to it.
        if (selectedPositions.size() > 0) {
            selectedPositions.clear();
        }
        if (selectedTypeIds.size() > 0) {
            selectedTypeIds.clear();
        }
        if (TextUtils.isEmpty(ids)) {
            // A null or empty string selects nothing. -1 matches no row position, so every check
            // icon is drawn unselected.
            selectedPositions.add(-1);
        } else if (ids.equals(ALL_VALUE)) {
            for (int i = 0; i < bills.size(); i++) {
                selectedPositions.add(i);
                selectedTypeIds.add(bills.get(i).getBillType().getId());
            }
        } else {
            // Each bill is tested against every id. For example, "2,5" with bills whose ids are 5,
            // 7 and 2 selects positions 0 and 2 and stores the ids "5" and "2" in bill order. An
            // id that matches no bill is dropped.
            String[] idArray = ids.split(",");
            for (int i = 0; i < bills.size(); i++) {
                for (int j = 0; j < idArray.length; j++) {
                    if (bills.get(i).getBillType().getId().equals(idArray[j])) {
                        selectedPositions.add(i);
                        selectedTypeIds.add(bills.get(i).getBillType().getId());
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns "all" when every bill is selected; the stored ids stay as they are. Returns null
     * when none is selected. Otherwise the ids are joined with commas, e.g. ["3","7","12"] gives
     * "3,7,12".
     */
    public String getSelectedTypeIds() {
        // 返回多个id时，需要将list中的id拼接成 (1,2,3)字符串返回
        String ids = "";
        // With no bills and nothing selected, both sizes are 0, so this check wins and "all" is
        // returned rather than null.
        if (selectedTypeIds.size() == bills.size()) {
            return ALL_VALUE;
        }
        if (selectedTypeIds.size() == 0) {
            return null;
        }
        for (int i = 0; i < selectedTypeIds.size(); i++) {
            if (i < selectedTypeIds.size() - 1) {
                ids += selectedTypeIds.get(i) + ",";
            } else {
                ids += selectedTypeIds.get(i);
            }
        }
        return ids;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is always the add row. With 3 bills the count is 4, so position 3 is
        // TYPE_ADD.
        return position == getItemCount() - 1 ? TYPE_ADD : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // The add row is shown only when at least one bill exists; with no bills the list is
        // empty.
        return bills.size() == 0 ? 0 : bills.size() + 1;
    }

    /**
     * RecyclerView reuses holders only for the same view type, so the click listener can branch on
     * the viewType captured here.
     */
    public BillTypeViewHolder createTypeViewHolder(ViewGroup parent, final int viewType) {
        final BillTypeViewHolder holder = new BillTypeViewHolder(LayoutInflater.from(context).inflate(R.layout.list_bill_type_item, parent, false));
        // The add row has no check mark.
        holder.selectIcon.setVisibility(viewType == TYPE_ADD ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the context to be an Activity. The result comes back to that
                // Activity's onActivityResult with request code 1.
                if (viewType == TYPE_ADD) {
                    ((Activity) context).startActivityForResult(AddUserBillActivity.newIntent(context, 1), 1);
                } else {
                    // The position is read at click time because rows can move after the holder
                    // was bound.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    String id = bills.get(position).getBillType().getId();
                    // A click toggles the bill: its id and position are removed if present and
                    // added otherwise.
                    if (selectedTypeIds.contains(id)) {
                        selectedTypeIds.remove(id);
                        selectedPositions.remove(position);
                    } else {
                        selectedTypeIds.add(id);
                        selectedPositions.add(position);
                    }
                    notifyItemChanged(position);
                    // Posted after every toggle. The value is true only when the number of
                    // selected positions equals the number of bills.
                    if (selectedPositions.size() == bills.size()) {
                        JZApp.getEBus().post(new BillTypeSelectAllEvent(true));
                    } else {
                        JZApp.getEBus().post(new BillTypeSelectAllEvent(false));
                    }
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTypeViewHolder((BillTypeViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTypeViewHolder(parent, viewType);
    }

    public void bindTypeViewHolder(BillTypeViewHolder holder, int position) {
        // Uses the passed position to tell the add row from a bill; the holder's adapter position
        // is unknown while updates are pending.
        if (position == getItemCount() - 1) {
            holder.icon.setImageResource(R.drawable.ic_add);
            holder.icon.setImageColor(textSecondColor);
        } else {
            BillType type = bills.get(position).getBillType();
            holder.icon.setImageState(new JZImageView.ImageStateBuilder().image(type.getIcon()).imageColor(type.getColor()));
            holder.name.setText(type.getName());
            // The check icon's state comes from selectedPositions, not from the ids.
            holder.selectIcon.setImageResource(selectedPositions.contains(position) ? R.drawable.ic_book_edit_sel : R.drawable.ic_book_edit_nol);
        }

    }

    /**
     * Holds the icon, name and check views of one row; bill rows and the add row use the same
     * layout.
     */
    class BillTypeViewHolder extends RecyclerView.ViewHolder {
        JZImageView icon;
        TextView name;
        ImageView selectIcon;

        public BillTypeViewHolder(View itemView) {
            super(itemView);
            icon = ((JZImageView) itemView.findViewById(R.id.type_icon));
            name = ((TextView) itemView.findViewById(R.id.type_name));
            selectIcon = ((ImageView) itemView.findViewById(R.id.select_ok));
        }
    }
}
