/*
 * Lists the categories of one record type as rows built in code, followed by one extra row for
 * adding a category, so the item count is the list size plus one. Position alone decides the view
 * type: indexes below the list size are categories, and the last index is the add row. The adapter
 * keeps the selection itself. A tap on a category moves the selection and redraws only the old and
 * new rows. A tap on the add row starts AddUserBillActivity for a result with the stored record
 * type.
 */
package com.lormevio.accounting.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.jz.AddUserBillActivity;
import com.lormevio.accounting.jz.ChargeCategoryActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Categories (user bills) of one record type to pick one from, plus a trailing row that opens
 * AddUserBillActivity for a new category of that type. The activity receives the new bill in
 * onActivityResult (ChargeCategoryActivity.REQUEST_CODE_CATEGORY) and adds it with addBill.
 */
public class ChargeCategoryAdapter extends RecyclerView.Adapter<ChargeCategoryAdapter.CategoryViewHolder> {

    /**
     * Both view types use the same holder layout. They differ only in how onBindViewHolder fills
     * it and in what a click does.
     */
    private static final int TYPE_BILL = 0;
    private static final int TYPE_ADD = 1;

    private Activity activity;
    private int billType;
    private List<UserBill> bills = new ArrayList<>();
    /**
     * -1 means no selection. Otherwise it indexes bills, because only category positions are ever
     * stored here.
     */
    private int selectedIndex = -1;

    /**
     * @param billType the record type (income/expense) of the categories shown
     */
    public ChargeCategoryAdapter(Activity activity, int billType) {
        this.activity = activity;
        this.billType = billType;
    }

    /**
     * Replaces the categories; nothing is selected afterwards.
     */
    public void setBills(List<UserBill> bills) {
        // The categories are copied into the adapter's own list, so later changes to the caller's
        // list are not seen.
        this.bills.clear();
        if (bills != null) {
            this.bills.addAll(bills);
        }
        selectedIndex = -1;
        notifyDataSetChanged();
    }

    public void addBill(UserBill bill) {
        bills.add(bill);
        // The new row goes after the last category, where the add row was, and the add row shifts
        // down by one. For example, with 5 categories the new bill takes position 5 and the add
        // row moves to 6. The selection is left as it was.
        notifyItemInserted(bills.size() - 1);
    }

    /**
     * Selects the first category of that bill type (matched by id); none when there is no match.
     */
    public void selectBillType(BillType type) {
        selectedIndex = -1;
        // A null type just clears the selection. Bills whose own type is null are skipped, but
        // each bill type that is compared needs a non-null id, since equals is called on it.
        if (type != null) {
            for (int i = 0; i < bills.size(); i++) {
                BillType bt = bills.get(i).getBillType();
                if (bt != null && bt.getId().equals(type.getId())) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        // The whole list is redrawn, because the previously selected index was already overwritten
        // above and its row cannot be targeted.
        notifyDataSetChanged();
    }

    /**
     * @return the selected category, null when none is selected
     */
    public UserBill getSelectedBill() {
        if (selectedIndex >= 0 && selectedIndex < bills.size()) {
            return bills.get(selectedIndex);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // The extra item is the add row, so even with no categories the list shows it at position
        // 0.
        return bills.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < bills.size() ? TYPE_BILL : TYPE_ADD;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final CategoryViewHolder holder = new CategoryViewHolder(activity);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, because rows may have moved or been inserted
                // since binding. NO_POSITION means the row is being removed or the layout is
                // pending, so that tap is dropped.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (getItemViewType(position) == TYPE_ADD) {
                    // The record type given to the constructor decides which kind of category the
                    // new screen creates.
                    activity.startActivityForResult(AddUserBillActivity.newIntent(activity, billType),
                            ChargeCategoryActivity.REQUEST_CODE_CATEGORY);
                } else {
                    // Only the old and new rows are rebound. For example, moving from 2 to 4
                    // rebinds row 2 and then row 4, and tapping the selected row rebinds it twice
                    // with no visible change.
                    int old = selectedIndex;
                    selectedIndex = position;
                    // With nothing selected (-1) there is no old row to clear.
                    if (old >= 0) {
                        notifyItemChanged(old);
                    }
                    notifyItemChanged(position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ADD) {
            holder.icon.setImageDrawable(null);
            // INVISIBLE rather than GONE keeps the 32dp icon space, so the add label lines up with
            // the category names.
            holder.icon.setVisibility(View.INVISIBLE);
            holder.name.setText("+ 添加类别");
            holder.name.setTextColor(ContextCompat.getColor(activity, R.color.skin_color_text_second));
            holder.check.setVisibility(View.GONE);
        } else {
            // The bill type is used without a null check, so every category shown needs one.
            BillType type = bills.get(position).getBillType();
            int color = Color.GRAY;
            // Color.parseColor throws on a null or malformed string, and the catch then leaves the
            // grey default.
            try {
                color = Color.parseColor(type.getColor());
            } catch (Exception e) {
                // an unreadable colour keeps grey
            }
            // A recycled add row had its icon hidden, so it is made visible again here.
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(BookIconAdapter.getDrawableId(activity, String.valueOf(type.getIcon())));
            holder.icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            holder.name.setText(type.getName());
            holder.name.setTextColor(ContextCompat.getColor(activity, R.color.skin_color_text_primary));
            // The check mark shows only on the selected row and takes the category's colour.
            holder.check.setVisibility(position == selectedIndex ? View.VISIBLE : View.GONE);
            holder.check.setTextColor(color);
        }
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView check;

        /**
         * Builds a horizontal row in code: a 32dp icon with a 15dp gap after it, a 15sp name whose
         * zero width and weight 1 make it fill the remaining space, and an 18sp check mark at the
         * end, with 15dp side and 10dp vertical padding.
         */
        CategoryViewHolder(Context context) {
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            int padding = LoanOwedChargeAdapter.dp(context, 15);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, LoanOwedChargeAdapter.dp(context, 10), padding, LoanOwedChargeAdapter.dp(context, 10));
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            int size = LoanOwedChargeAdapter.dp(context, 32);
            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(size, size);
            iconParams.rightMargin = padding;
            row.addView(icon, iconParams);

            name = new TextView(context);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            check = new TextView(context);
            check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            check.setText("\u2713");
            row.addView(check, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
