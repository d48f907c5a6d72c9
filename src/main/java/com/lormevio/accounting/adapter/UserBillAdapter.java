/*
 * Shows a grid of bill types the user picks from, with two modes. Normally one position is
 * highlighted; setSelectedPosition and selectBillType move it and redraw only the old and the new
 * row. When editable, a long press enters multi-select mode, where taps toggle bills in
 * selectedBills and show a pick icon, and leaving that mode empties the set. Every tap is also
 * passed to the OnItemClickListener given to the constructor. Icon colors come from each bill type
 * or from the skin.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.event.EditModeEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.loader.SkinManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserBillAdapter extends RecyclerView.Adapter<UserBillAdapter.UserBillViewHolder> {

    private Context context;
    private List<UserBill> bills = new ArrayList<>();

    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Starts at the first row. A value outside 0 to size-1 means no row is highlighted, and the
     * setters below check that range before notifying.
     */
    private int selectedPosition = 0;
    /**
     * When true, names are hidden and the highlighted icon is filled with selectedColor instead of
     * its own color.
     */
    private boolean selectionHidden = false;
    private boolean editable = false;
    private boolean multiSelectMode = false;
    private int selectedColor = 0xFFFFFFFF;  // white as selected color
    private int normalColor = 0xFF959595;
    /**
     * Holds the bills ticked in multi-select mode. Membership uses UserBill's equals and hashCode,
     * as any HashSet does.
     */
    private Set<UserBill> selectedBills = new HashSet<>();

    public UserBillAdapter(Context context, AdapterView.OnItemClickListener itemClickListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    public void applySkinColors() {
        int normalColor = SkinManager.getInstance().getResources().getColor("skin_color_text_second");
        // A result of -1 is taken as no skin color, so normalColor keeps its previous value.
        if (normalColor != -1) {
            this.normalColor = normalColor;
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public UserBill getSelectedBill() {
        // Returns null when the position is out of range, for example after selectBillType found
        // no match.
        return selectedPosition >= 0 && selectedPosition < bills.size() ? bills.get(selectedPosition) : null;
    }

    /**
     * Copies the given bills in, or none for null, and empties the ticked set. selectedPosition is
     * not reset.
     */
    public void setBills(List<UserBill> bills) {
        this.bills.clear();
        selectedBills.clear();
        if (bills != null) {
            this.bills.addAll(bills);
        }
        notifyDataSetChanged();
    }

    public void replaceBill(UserBill bill) {
        String id = bill.getId();
        int size = bills.size();
        for (int i = 0; i < size; i++) {
            if (id.equals(bills.get(i).getId())) {
                // Inserting at i and then removing i + 1 puts the new bill at the same index. Only
                // the first bill with a matching id is replaced, and an id with no match changes
                // nothing.
                bills.add(i, bill);
                bills.remove(i + 1);
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void removeBills(Collection<UserBill> col) {
        bills.removeAll(col);
        notifyDataSetChanged();
    }

    /**
     * Turning the mode off empties the ticked set. Either way all rows are redrawn so the pick
     * icons appear or disappear.
     */
    public void setMultiSelectMode(boolean multiSelectMode) {
        if (!multiSelectMode) {
            selectedBills.clear();
        }
        this.multiSelectMode = multiSelectMode;
        notifyItemRangeChanged(0, bills.size());
    }

    public boolean canSelect() {
        return editable && multiSelectMode;
    }

    /**
     * Always turns multi-select mode off, without redrawing any rows.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        multiSelectMode = false;
    }

    public void setSelectedPosition(int position) {
        // The old row is redrawn to drop its highlight and the new row to show it. Positions out
        // of range are skipped on either side.
        if (selectedPosition >= 0 && selectedPosition < bills.size()) {
            notifyItemChanged(selectedPosition);
        }
        selectedPosition = position;
        if (position >= 0 && position < bills.size()) {
            notifyItemChanged(position);
        }
    }

    public void selectBillType(BillType type) {
        // Counts rows until one whose type id equals the given type's id or its parent id. With
        // bills A, B, C and a match at B the result is 1. With no match it ends at the list size,
        // so no row is highlighted.
        int selectedPosition = 0;
        for (UserBill bill : bills) {
            String billId = bill.getBillType().getId();
            if (billId.equals(type.getId()) || billId.equals(type.getParentId())) {
                break;
            }
            selectedPosition++;
        }
        setSelectedPosition(selectedPosition);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        if (selectedPosition >= 0 && selectedPosition < bills.size()) {
            notifyItemChanged(selectedPosition);
        }
    }

    public void setSelectionHidden(boolean hidden) {
        selectionHidden = hidden;
        if (selectedPosition >= 0 && selectedPosition < bills.size()) {
            notifyItemChanged(selectedPosition);
        }
    }

    public Set<UserBill> getSelectedBills() {
        return selectedBills;
    }

    @Override
    public UserBillViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_add_user_bill, parent, false);
        final UserBillViewHolder holder = new UserBillViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In multi-select mode a tap toggles the bill. remove returns false when the bill
                // was not ticked, and the bill is then added.
                if (multiSelectMode) {
                    UserBill bill = bills.get(holder.getAdapterPosition());
                    if (!selectedBills.remove(bill)) {
                        selectedBills.add(bill);
                    }
                    notifyItemChanged(holder.getAdapterPosition());
                }
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Only a long press on an editable grid that is not yet in multi-select mode
                // starts that mode. It ticks just the pressed bill and posts an EditModeEvent, and
                // returning true consumes the press so no tap follows.
                if (editable && !multiSelectMode) {
                    setMultiSelectMode(true);
                    selectedBills.clear();
                    selectedBills.add(bills.get(holder.getAdapterPosition()));
                    JZApp.getEBus().post(new EditModeEvent());
                    return true;
                } else {
                    return false;
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(UserBillViewHolder holder, int position) {
        UserBill bill = bills.get(position);
        BillType type = bill.getBillType();
        holder.nameText.setText(type.getName());

        if (multiSelectMode) {
            Drawable unselectedDrawable = SkinManager.getInstance().getResources().getDrawable("skin_pick_nor");
            Drawable selectedDrawable = SkinManager.getInstance().getResources().getDrawable("skin_pick_sel");
            // When the skin has no pick drawables, the bundled ones are used instead.
            if (unselectedDrawable == null) {
                unselectedDrawable = ContextCompat.getDrawable(context, R.drawable.skin_pick_nor);
            }
            if (selectedDrawable == null) {
                selectedDrawable = ContextCompat.getDrawable(context, R.drawable.skin_pick_sel);
            }
            holder.selectIcon.setVisibility(View.VISIBLE);
            if (selectedBills.contains(bill)) {
                holder.selectIcon.setImageDrawable(selectedDrawable);
            } else {
                holder.selectIcon.setImageDrawable(unselectedDrawable);
            }
        } else {
            holder.selectIcon.setVisibility(View.GONE);
        }

        // An empty type color falls back to normalColor. Otherwise the string is parsed with
        // Color.parseColor.
        int color = TextUtils.isEmpty(type.getColor()) ? normalColor : Color.parseColor(type.getColor());
        JZImageView.ImageStateBuilder builder = new JZImageView.ImageStateBuilder().image(type.getIcon());
        // Outside multi-select mode, the highlighted row is filled with selectedColor when names
        // are hidden, or with its own color otherwise. When names are hidden, the other rows are
        // tinted normalColor. When names are shown, only types that carry their own color are
        // tinted.
        if (!multiSelectMode && selectedPosition == position) {
            builder.fillColor(selectionHidden ? selectedColor : color);
        } else if (selectionHidden) {
            builder.imageColor(normalColor);
        } else if (!TextUtils.isEmpty(type.getColor())) {
            // 使用用户自定义颜色
            builder.imageColor(color);
        }
        holder.iconImage.resetState();
        holder.iconImage.setImageState(builder);
        holder.nameText.setVisibility(selectionHidden ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return bills.size();
    }

    static class UserBillViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        JZImageView iconImage;
        ImageView selectIcon;

        public UserBillViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.type_name);
            iconImage = (JZImageView) itemView.findViewById(R.id.type_image);
            selectIcon = (ImageView) itemView.findViewById(R.id.type_sel);
        }

    }

}
