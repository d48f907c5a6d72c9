/*
 * Lists budgets in a RecyclerView, using a total-budget row for items whose bill type is "all" and
 * a category row for every other item. Each row shows the budget period, its date range, a
 * progress view, and the spent and planned amounts, with the amounts enlarged and colored by
 * spans. The total row also shows the money left or overspent. Category rows look up their bill
 * type name and color in maps that the caller fills through setBillTypeNames and
 * setBillTypeColors. Tapping any row opens the budget detail screen for that budget's ID.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.jz.BudgetDetailActivity;
import com.lormevio.accounting.ui.BudgetProgressHView;
import com.lormevio.accounting.ui.BudgetProgressView;
import com.lormevio.accounting.util.Analytics;
import com.skin.loader.SkinResources;
import com.skin.loader.SkinManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BudgetAdapter extends android.support.v7.widget.RecyclerView.Adapter {
    /**
     * View type for rows whose bill type is "all"; getItemViewType picks it and onCreateViewHolder
     * inflates the total layout for it.
     */
    public static final int TYPE_TOTAL = 1;
    /**
     * View type for every other bill type, which uses the category layout.
     */
    public static final int TYPE_PART = 2;
    private List<BudgetOutData> budgets = new ArrayList<>();
    private Context context;
    private Map<String, String> billTypeNames = new HashMap<>();
    /**
     * Keyed by bill type, holding the color strings that parseColor reads; unlike the other maps,
     * it is package-visible.
     */
    Map<String, String> billTypeColors = new HashMap<>();
    /**
     * Formats both the start and end dates as year-month-day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CANADA);
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");
    /**
     * Skin colors are read once, when the adapter is created, and kept in the two fields below.
     */
    private SkinResources skinColors = SkinManager.getInstance().getResources();
    private int secondTextColor = skinColors.getColor("skin_color_text_second");
    private int thirdTextColor = skinColors.getColor("skin_color_text_third");

    public BudgetAdapter(Context context) {
        this.context = context;
    }

    public void setBudgets(List<BudgetOutData> budgets) {
        // A null or empty list is ignored and leaves the current rows shown; any other list
        // replaces the data and redraws all rows.
        if (budgets != null && budgets.size() != 0) {
            if (this.budgets.size() > 0)
                this.budgets.clear();
            this.budgets.addAll(budgets);
            notifyDataSetChanged();
        }
    }

    /**
     * Follows the same null-or-empty rule as setBudgets, but requests no redraw, so new names
     * appear only when rows are next bound.
     */
    public void setBillTypeNames(Map<String, String> types) {
        if (types != null && types.size() != 0) {
            if (billTypeNames.size() > 0)
                this.billTypeNames.clear();
            this.billTypeNames.putAll(types);
        }
    }

    /**
     * Like setBillTypeNames, it replaces the map only on non-empty input, and new colors show only
     * at the next bind.
     */
    public void setBillTypeColors(Map<String, String> types) {
        if (types != null && types.size() != 0) {
            if (billTypeColors.size() > 0)
                this.billTypeColors.clear();
            this.billTypeColors.putAll(types);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder result;
        if (viewType == TYPE_TOTAL) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_total_budget_item, parent, false);
            TotalBudgetViewHolder holder = new TotalBudgetViewHolder(itemView);
            result = holder;
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_part_budget_item, parent, false);
            PartBudgetViewHolder holder = new PartBudgetViewHolder(itemView);
            result = holder;
        }

        // The listener is attached once per holder and reads the current adapter position at tap
        // time, so it stays correct after items move or the holder is reused.
        result.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = result.getAdapterPosition();
                // NO_POSITION is returned for a holder that was removed or is not yet laid out;
                // such a tap is ignored rather than indexing the list with -1.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Budget budget = budgets.get(position).budget;
                String billType = budget.getBillType();
                // Only category budgets log the analytics event, but both kinds open the detail
                // screen.
                if (!"all".equals(billType)) {
                    Analytics.onEvent(v.getContext(), "budget_part_detail", "分类预算详情");
                }
                String budgetId = budget.getBudgetId();
                context.startActivity(BudgetDetailActivity.getStartIntent(context, budgetId));
            }
        });

        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BudgetOutData bod = budgets.get(position);

        if (holder instanceof TotalBudgetViewHolder) {
            TotalBudgetViewHolder h = (TotalBudgetViewHolder) holder;
            // Type 0 is a weekly budget, 1 is monthly, and any other value is yearly.
            if (bod.budget.getType() == 0)
                h.budgetType.setText("周总预算");
            else if (bod.budget.getType() == 1)
                h.budgetType.setText("月总预算");
            else
                h.budgetType.setText("年总预算");
            String date = dateFormat.format(bod.budget.getStartDate()) + "--" + dateFormat.format(bod.budget.getEndDate());
            h.budgetTime.setText(date);
            // Progress is the spent fraction, e.g. 250 spent of a 1000 budget gives 0.25;
            // overspending gives a value above 1.
            h.budgetRatio.setProgress((float) (bod.spent / bod.budget.getBudgetMoney()));
            String cost = moneyFormat.format(bod.spent);
            final SpannableString costString = new SpannableString("已花:" + cost);
            // The span starts at index 3, the length of the "已花:" prefix, and covers only the
            // amount, e.g. "250.00" spans indices 3 to 9, drawn at 18 dip.
            costString.setSpan(new AbsoluteSizeSpan(18, true), 3, 3 + cost.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            String budget = moneyFormat.format(bod.budget.getBudgetMoney());
            final SpannableString budgetString = new SpannableString("计划:" + budget);
            budgetString.setSpan(new AbsoluteSizeSpan(18, true), 3, 3 + budget.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Spending exactly the budget still counts as remaining in the total row.
            if (bod.spent <= bod.budget.getBudgetMoney()) {
                //剩余
                h.leftExceed.setText("剩余");
                h.leftExceed.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
                h.leftMoney.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
                costString.setSpan(new ForegroundColorSpan(secondTextColor), 3, 3 + cost.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                //超支
                h.leftExceed.setText("超支");
                h.leftExceed.setTextColor(Color.WHITE);
                h.leftMoney.setTextColor(Color.WHITE);
                costString.setSpan(new ForegroundColorSpan(thirdTextColor), 3, 3 + cost.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // This value is negative when overspent, e.g. 1000 - 1200 shows "-200.00" next to the
            // overspent label.
            String left = moneyFormat.format(bod.budget.getBudgetMoney() - bod.spent);
            h.leftMoney.setText(left);
            h.costMoney.setText(costString);
            h.budgetMoney.setText(budgetString);
        } else {
            PartBudgetViewHolder h = (PartBudgetViewHolder) holder;
            if (bod.budget.getType() == 0) {
                h.budgetType.setText("周分类预算");
            } else if (bod.budget.getType() == 1) {
                h.budgetType.setText("月分类预算");
            } else {
                h.budgetType.setText("年分类预算");
            }
            // A bill type missing from the names map leaves this label without a name.
            h.budgetBillType.setText(billTypeNames.get(bod.budget.getBillType()));
            String date = dateFormat.format(bod.budget.getStartDate()) + "--" + dateFormat.format(bod.budget.getEndDate());
            h.budgetTime.setText(date);
            // The category view takes spent and budget as two separate values rather than a ratio.
            h.budgetRatio.setProgress((float) bod.spent, (float) bod.budget.getBudgetMoney());
            // A missing or empty color falls back to the skin's budget detail color.
            if (TextUtils.isEmpty(billTypeColors.get(bod.budget.getBillType()))) {
                h.budgetRatio.setDefaultColor(ContextCompat.getColor(context, R.color.skin_color_detail_budget));
            } else {
                h.budgetRatio.setDefaultColor(parseColor(billTypeColors.get(bod.budget.getBillType())));
            }

            // Called after both progress and color are set, so the view redraws with both.
            h.budgetRatio.refresh();

            String cost = moneyFormat.format(bod.spent);
            final SpannableString costString = new SpannableString("已花:" + cost);
            costString.setSpan(new AbsoluteSizeSpan(18, true), 3, 3 + cost.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            String budget = moneyFormat.format(bod.budget.getBudgetMoney());
            final SpannableString budgetString = new SpannableString("计划:" + budget);
            budgetString.setSpan(new AbsoluteSizeSpan(18, true), 3, 3 + budget.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Uses strict less-than, so spending exactly the budget takes the third color here,
            // while the total row treats that case as remaining.
            if (bod.spent < bod.budget.getBudgetMoney()) {
                //剩余
                costString.setSpan(new ForegroundColorSpan(secondTextColor), 3, 3 + cost.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                costString.setSpan(new ForegroundColorSpan(thirdTextColor), 3, 3 + cost.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            h.costMoney.setText(costString);
            h.budgetMoney.setText(budgetString);
        }
    }

    /**
     * Adds a missing "#", e.g. "FF8800" becomes "#FF8800"; empty input, or a string that
     * Color.parseColor rejects, gives black.
     */
    private int parseColor(String textColor) {
        if (!TextUtils.isEmpty(textColor)) {
            try {
                if (!textColor.startsWith("#")) {
                    textColor = "#" + textColor;
                }
                return Color.parseColor(textColor);
            } catch (Exception e) {
                return Color.BLACK;
            }
        }
        return Color.BLACK;
    }

    @Override
    public int getItemCount() {
        return budgets.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Total rows are chosen by the exact string "all"; any other bill type, including one that
        // differs only in case, becomes a category row.
        return budgets.get(position).budget.getBillType().equals("all") ? TYPE_TOTAL : TYPE_PART;
    }

    /**
     * Holds the views of the total-budget layout, looked up once when the holder is created.
     */
    static class TotalBudgetViewHolder extends RecyclerView.ViewHolder {
        TextView budgetType;
        TextView budgetTime;
        BudgetProgressView budgetRatio;
        TextView leftMoney;
        TextView leftExceed;
        TextView costMoney;
        TextView budgetMoney;

        public TotalBudgetViewHolder(View itemView) {
            super(itemView);
            budgetType = (TextView) itemView.findViewById(R.id.budget_type);
            budgetTime = (TextView) itemView.findViewById(R.id.budget_time);
            budgetRatio = (BudgetProgressView) itemView.findViewById(R.id.budget_ratio);
            leftMoney = (TextView) itemView.findViewById(R.id.left_money);
            leftExceed = (TextView) itemView.findViewById(R.id.left_exceed);
            costMoney = (TextView) itemView.findViewById(R.id.cost_money);
            budgetMoney = (TextView) itemView.findViewById(R.id.budget_money);
        }
    }

    /**
     * Holds the views of the category layout; its budgetRatio is the BudgetProgressHView type
     * rather than the total row's progress view.
     */
    static class PartBudgetViewHolder extends RecyclerView.ViewHolder {
        TextView budgetType;
        TextView budgetBillType;
        TextView budgetTime;
        BudgetProgressHView budgetRatio;
        TextView costMoney;
        TextView budgetMoney;

        public PartBudgetViewHolder(View itemView) {
            super(itemView);
            budgetType = (TextView) itemView.findViewById(R.id.budget_type);
            budgetBillType = (TextView) itemView.findViewById(R.id.budget_bt);
            budgetTime = (TextView) itemView.findViewById(R.id.budget_time);
            budgetRatio = (BudgetProgressHView) itemView.findViewById(R.id.budget_ratio);
            costMoney = (TextView) itemView.findViewById(R.id.cost_money);
            budgetMoney = (TextView) itemView.findViewById(R.id.budget_money);
        }
    }
}
