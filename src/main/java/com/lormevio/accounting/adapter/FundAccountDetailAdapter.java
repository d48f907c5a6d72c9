/*
 * Feeds an expandable list with one header row per month summary and, beneath it, that month's
 * records split into per-day sections. The caller calls setGroups first, then addChildren for each
 * month as its records load; until then the month shows a single loading row. Each child position
 * is mapped to a day header or a record by walking the month's item list in order, so
 * getChildrenCount, getChild and getChildType must agree on that walk. Name, icon and loan lookup
 * maps are merged in separately and read when rows are bound or tapped. Credit mode adds
 * bill-cycle and due-date text to expanded headers.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.ChargeDaySummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.CreditBillItem;
import com.lormevio.accounting.data.RepaymentSummary;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.jz.AdditionalLoanOwedActivity;
import com.lormevio.accounting.jz.ChargeDetailActivity;
import com.lormevio.accounting.jz.CreditRefundActivity;
import com.lormevio.accounting.jz.FundTransferDetailActivity;
import com.lormevio.accounting.jz.InstallmentDetailActivity;
import com.lormevio.accounting.jz.LOChangeChargeActivity;
import com.lormevio.accounting.jz.ReceiveRefundMoneyActivity;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FundAccountDetailAdapter extends BaseExpandableListAdapter {
    /**
     * Child view types. getChildTypeCount returns TYPE_RECORD + 1, so these must stay 0, 1 and 2
     * for row reuse to pick the right layout.
     */
    private static final int TYPE_EMPTY = 0;
    private static final int TYPE_DATE = 1;
    private static final int TYPE_RECORD = 2;
    /**
     * Example: group 2 gets id 20000000, and its child 0 gets 20000001.
     */
    private final int idStride = 10000000;//groupId以此为倍数，childId=groupId+childPosition+1
    private Context context;
    /**
     * One entry per header row; each title is a yyyy-MM-dd string that is parsed for display and
     * used as the key into chargeItems.
     */
    private List<RepaymentSummary> groups = new ArrayList<>();
    /**
     * Keyed by an item's date formatted with dateFormat; the day-header rows are looked up here.
     */
    private Map<String, ChargeDaySummary> daySummaries = new HashMap<>();
    /**
     * Keyed by group title; a month with no entry is still loading and shows one TYPE_EMPTY child.
     */
    private Map<String, List<ChargeItemData>> chargeItems = new HashMap<>();
    /**
     * Display names for rows whose rowType is 1, keyed by chargeId.
     */
    private Map<String, String> typeNames = new HashMap<>();
    /**
     * Filled from setLoanInfos together with loanIcons and loanIconTypes and used for rowTypes
     * outside 0, 1 and 7; clearData never empties these lookup maps, so they only grow.
     */
    private Map<String, String> loanNames = new HashMap<>();
    private Map<String, LoanOwed> loanOwedById = new HashMap<>();//点击进入需要借还款
    private Map<String, String> loanIcons = new HashMap<>();
    private Map<String, String> loanIconTypes = new HashMap<>();
    /**
     * Display names for rows whose rowType is 7, keyed by chargeId.
     */
    private Map<String, String> installmentNames = new HashMap<>();
    private DecimalFormat moneyFormat = new DecimalFormat("0.00");
    /**
     * Parses group titles and day-summary dates, and formats item dates into daySummaries keys.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);
    /**
     * Day header text, month, day and weekday name.
     */
    private SimpleDateFormat dayFormat = new SimpleDateFormat("MM月dd日 E", Locale.CHINA);
    /**
     * Short form used for both ends of the bill cycle.
     */
    private SimpleDateFormat shortDateFormat = new SimpleDateFormat("M.d", Locale.CHINA);
    /**
     * Queried for expansion state instead of the isExpanded argument, so header detail and credit
     * text follow the checker's answer.
     */
    private ExpandChecker expandChecker;
    /**
     * When true, expanded headers also show bill-cycle and due-date text from creditInfo.
     */
    private boolean creditMode;
    private CreditBillItem creditInfo;
    /**
     * Only read when a rowType 7 row with subType "3" or "4" is tapped, so it must be set before
     * such a tap.
     */
    private FundAccount fundAccount;

    public FundAccountDetailAdapter(Context context, ExpandChecker checker) {
        this.context = context;
        this.expandChecker = checker;
        // The fields are assigned before the check, but a null argument still aborts construction.
        if (context == null || expandChecker == null) {
            throw new NullPointerException("param null !");
        }
    }

    public void setFundAccount(FundAccount account) {
        this.fundAccount = account;
    }

    /**
     * Does nothing unless credit mode is on; otherwise it leaves normal mode and drops all loaded
     * rows, so the caller must call setGroups again.
     */
    public void resetCreditMode() {
        if (creditMode) {
            creditMode = false;
            creditInfo = null;
            clearData();
            notifyDataSetChanged();
        }
    }

    /**
     * Enters credit mode and empties the list; the month data must be reloaded afterwards for the
     * credit headers to appear.
     */
    public void setCreditInfo(@NonNull CreditBillItem creditInfo) {
        this.creditMode = true;
        this.creditInfo = creditInfo;
        if (this.creditInfo == null) {
            throw new IllegalArgumentException("参数不可为空！");
        }
        clearData();
        notifyDataSetChanged();
    }

    /**
     * Drops groups, day summaries and loaded items but keeps every name, icon and loan lookup map;
     * the list is not refreshed here.
     */
    public void clearData() {
        groups.clear();
        daySummaries.clear();
        chargeItems.clear();
    }

    /**
     * Replaces the previous data rather than appending: every month goes back to the loading state
     * until addChildren is called for it again.
     */
    public void setGroups(List<RepaymentSummary> groups) {
        clearData();
        if (groups != null) {
            this.groups.addAll(groups);
        }
        notifyDataSetChanged();
    }

    public void setTypeNames(Map<String, String> typeNames) {
        if (typeNames != null) {
            this.typeNames.putAll(typeNames);
            notifyDataSetChanged();
        }
    }

    /**
     * The list must hold the maps in this order: names, icons, then icon types, all keyed by
     * chargeId. A non-empty list with fewer than three maps fails on get.
     */
    public void setLoanInfos(List<Map<String, String>> loanInfos) {
        if (loanInfos.size() > 0) {
            loanNames.putAll(loanInfos.get(0));
            loanIcons.putAll(loanInfos.get(1));
            loanIconTypes.putAll(loanInfos.get(2));
            notifyDataSetChanged();
        }
    }

    /**
     * Does not refresh the list, because these values are only read when a record is tapped.
     */
    public void setLoanOwedById(Map<String, LoanOwed> loanOwedById) {
        if (loanOwedById != null) {
            this.loanOwedById.putAll(loanOwedById);
        }
    }

    public void setInstallmentNames(Map<String, String> installmentNames) {
        if (installmentNames != null) {
            this.installmentNames.putAll(installmentNames);
            notifyDataSetChanged();
        }
    }

    /**
     * The month key must equal the group's title. Within items, records for the same day must be
     * adjacent, because a new day header starts whenever the date differs from the previous item.
     */
    public void addChildren(String month, List<ChargeItemData> items, Map<String, ChargeDaySummary> children) {
        if (children != null) {
            this.daySummaries.putAll(children);
        }
        if (items != null) {
            this.chargeItems.put(month, items);
        }
        notifyDataSetChanged();
    }


    public RepaymentSummary getGroupSummary(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * Returns null for a month whose records have not been loaded yet.
     */
    public List<ChargeItemData> getChargeItems(String month) {
        return chargeItems.get(month);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * A month that is not loaded yet reports one child, the loading row.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        RepaymentSummary summary = groups.get(groupPosition);
        int count = 1;
        if (chargeItems.containsKey(summary.getTitle())) {
            // The walk in getChild assumes this sum equals the number of items plus the number of
            // date runs. A larger value would index past the end of the item list.
            count = summary.totalPeriods + summary.paidPeriods;
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * Returns a ChargeDaySummary for header positions and a ChargeItemData for record positions,
     * or null when the month is not loaded.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        RepaymentSummary summary = groups.get(groupPosition);
        String month = summary.getTitle();
        if (chargeItems.containsKey(month)) {
            //判断childPosition算数量时，第一个item需要为类型date
            List<ChargeItemData> items = chargeItems.get(month);
            // Position 0 is always the header for the first item's day.
            if (childPosition == 0) {
                return daySummaries.get(dateFormat.format(items.get(0).getDate()));//无数据时为null
            } else {
                int count = summary.paidPeriods + summary.totalPeriods;
                long lastTime = -1L;
                int n = 0;
                int index = 0;
                // Each item adds a header first if its date differs from the previous item's, then
                // one slot for itself. Example: dates A, A, B give positions 0 header A, 1 item 0,
                // 2 item 1, 3 header B, 4 item 2.
                while (index < count) {
                    ChargeItemData item = items.get(n);
                    // lastTime starts at -1, so the first item always opens a header. The dates
                    // are compared as exact millisecond values.
                    if (lastTime != item.getDate().getTime()) {
                        if (index++ == childPosition) {
                            return daySummaries.get(dateFormat.format(item.getDate()));
                        }
                    }
                    if (index++ == childPosition) {
                        return chargeItems.get(month).get(n);
                    }
                    lastTime = item.getDate().getTime();
                    n++;
                }
            }
        }
        return null;
    }

    @Override
    public int getChildTypeCount() {
        return TYPE_RECORD + 1;
    }

    /**
     * Uses the same walk as getChild, so both must change together.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        RepaymentSummary summary = groups.get(groupPosition);
        String month = summary.getTitle();
        if (chargeItems.containsKey(month)) {
            if (childPosition == 0) {
                return TYPE_DATE;
            } else {
                List<ChargeItemData> items = chargeItems.get(month);
                int count = summary.paidPeriods + summary.totalPeriods;
                long lastTime = -1L;
                int n = 0;
                int index = 0;
                while (index < count) {
                    ChargeItemData item = items.get(n);
                    if (lastTime != item.getDate().getTime()) {
                        if (index++ == childPosition) {
                            return TYPE_DATE;
                        }
                    }
                    if (index++ == childPosition) {
                        return TYPE_RECORD;
                    }
                    lastTime = item.getDate().getTime();
                    n++;
                }
                // Reached only when childPosition lies beyond what the count and the item list
                // produce.
                throw new IllegalStateException("child type none->groupPosition=" + groupPosition + "; childPosition=" + childPosition);
            }
        } else {
            return TYPE_EMPTY;
        }
    }

    /**
     * Ids are derived from positions, so they change whenever groups are inserted or reordered.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return idStride * groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return idStride * groupPosition + childPosition + 1;
    }

    @Override
    public boolean hasStableIds() {
        // False because the ids depend only on position and not on the data.
        return false;
    }

    /**
     * The net total is principal minus interest, shown as income and expense. Whether repayment
     * text is shown, and which total is printed, depends on the repayment and paidAmount fields.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_fund_acc_detail_group, parent, false);
        }
        TextView month = (TextView) ViewFinder.findCachedView(convertView, R.id.month);
        TextView totalMoney = (TextView) ViewFinder.findCachedView(convertView, R.id.total_money);
        View totalDetailMsg = ViewFinder.findCachedView(convertView, R.id.total_detail_msg);
        TextView totalIn = (TextView) ViewFinder.findCachedView(convertView, R.id.total_in);
        TextView totalOut = (TextView) ViewFinder.findCachedView(convertView, R.id.total_out);

        RepaymentSummary summary = groups.get(groupPosition);
        try {
            // Shows the year and month when the title parses as yyyy-MM-dd; otherwise the raw
            // title is shown.
            month.setText(monthFormat.format(dateFormat.parse(summary.getTitle())));
        } catch (Exception e) {
            month.setText(summary.getTitle());
        }
        double realTotalMoney = summary.principal - summary.interest;//收入 - 支出
        // With no repayment object, a zero paidAmount means no repayment text; any other
        // paidAmount shows how much of the bill is settled.
        if (summary.repayment == null) {
            if (summary.paidAmount == 0) {
                //无还款
                ViewFinder.findCachedView(convertView, R.id.ll_credit_repay_msg).setVisibility(View.GONE);
                ViewFinder.findCachedView(convertView, R.id.iv_huanqing).setVisibility(View.GONE);
                totalMoney.setText(AppUtils.formatMoney(realTotalMoney, true, false));
            } else {
                //有本月的还款信息
                ViewFinder.findCachedView(convertView, R.id.ll_credit_repay_msg).setVisibility(View.VISIBLE);
                TextView tv_repay_msg = (TextView) ViewFinder.findCachedView(convertView, R.id.credit_repay_text);
                TextView tv_repay_money = (TextView) ViewFinder.findCachedView(convertView, R.id.credit_repay_money);
                tv_repay_money.setVisibility(View.GONE);
                ViewFinder.findCachedView(convertView, R.id.line_delete).setVisibility(View.GONE);
                // Example: principal 0, interest 500, paidAmount 300 and repayExpense 0 give -200,
                // so the text reads paid 300.00 with 200.00 remaining.
                realTotalMoney = realTotalMoney + summary.paidAmount - summary.repayExpense;
                String repayMsg = "";
                if (realTotalMoney >= 0) {
                    //已还清
                    repayMsg = "账单已还清";
                    ViewFinder.findCachedView(convertView, R.id.iv_huanqing).setVisibility(View.VISIBLE);
                } else {
                    //未还清
                    repayMsg = String.format("账单已还%s元,剩余应还%s元", moneyFormat.format(summary.paidAmount), moneyFormat.format(Math.abs(realTotalMoney)));
                    ViewFinder.findCachedView(convertView, R.id.iv_huanqing).setVisibility(View.GONE);
                }
                tv_repay_msg.setText(repayMsg);
                // Removes the repayment adjustment again, so the big number is still the plain net
                // (-500.00 in the example). The colour below, however, uses the adjusted value.
                totalMoney.setText(moneyFormat.format(realTotalMoney + summary.repayExpense - summary.paidAmount));
            }

        } else {
            // This branch sets text and views only when the bill was split into instalments.
            if (summary.getRepayment().getInstalmentCount() > 0) {
                //分期还款账单
                ViewFinder.findCachedView(convertView, R.id.ll_credit_repay_msg).setVisibility(View.VISIBLE);
                ViewFinder.findCachedView(convertView, R.id.iv_huanqing).setVisibility(View.GONE);
                TextView creditRepayText = (TextView) ViewFinder.findCachedView(convertView, R.id.credit_repay_text);
                TextView creditRepayMoney = (TextView) ViewFinder.findCachedView(convertView, R.id.credit_repay_money);
                double userShouldPay = summary.repayment.getRepaymentMoney();
                if (summary.paidAmount > 0) {
                    creditRepayText.setText(String.format("账单已还%s元,分期%s元", moneyFormat.format(summary.paidAmount), moneyFormat.format(userShouldPay)));
                } else {
                    // The adjustment is applied only when nothing is paid. Example: principal 0,
                    // interest 1000, repayment 600 and nothing paid give -1000 + 600 = -400, which
                    // shows 400.00 due.
                    realTotalMoney = realTotalMoney + summary.paidAmount - summary.repayExpense;
                    if (realTotalMoney + userShouldPay > 0) {
                        //账单已分期，本期应付0
                        creditRepayText.setText(String.format("(账单已分期,本期应还%s元)", "0.00"));
                    } else {
                        creditRepayText.setText(String.format("(账单已分期,本期应还%s元)", moneyFormat.format(Math.abs(realTotalMoney + userShouldPay))));
                    }
                }
                creditRepayMoney.setText("-" + moneyFormat.format(summary.repayment.getRepaymentMoney()));
                //创建删除线样式
                View deleteView = ViewFinder.findCachedView(convertView, R.id.line_delete);
                deleteView.setVisibility(View.VISIBLE);
                // Tilts the line view so it reads as a strike-through over the repayment amount.
                deleteView.setRotation(10f);
                // For the example above this prints -400.00.
                totalMoney.setText(moneyFormat.format(userShouldPay + realTotalMoney - summary.repayExpense));
            }
        }
        // Zero or negative values get the expense colour; only a strictly positive value gets the
        // income colour.
        totalMoney.setTextColor(realTotalMoney > 0 ? ContextCompat.getColor(context, R.color.color_shouru) : ContextCompat.getColor(context, R.color.color_zhichu));
        // Expanded headers show the income and expense breakdown with an up arrow; collapsed
        // headers hide it and show a down arrow.
        if (expandChecker.isExpanded(groupPosition)) {
            totalDetailMsg.setVisibility(View.VISIBLE);
            totalIn.setText("收入：" + AppUtils.formatMoney(summary.principal, false, false));
            totalOut.setText("支出：" + AppUtils.formatMoney(summary.interest, false, false));
            totalMoney.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
        } else {
            totalDetailMsg.setVisibility(View.GONE);
            totalMoney.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
        }
        bindCreditInfo(convertView, groupPosition);
        return convertView;
    }

    /**
     * Works out the due date from the group's bill date and the card's bill and due days, then
     * shows either a countdown or a today message, plus the bill cycle.
     */
    private void bindCreditInfo(View groupView, int groupPosition) {
        View creditExtraMsg = ViewFinder.findCachedView(groupView, R.id.credit_extra_msg);
        if (creditMode && expandChecker.isExpanded(groupPosition)) {
            creditExtraMsg.setVisibility(View.VISIBLE);
            TextView tvBillCycle = (TextView) ViewFinder.findCachedView(groupView, R.id.credit_bill_cycle);
            TextView tvRepayGap = (TextView) ViewFinder.findCachedView(groupView, R.id.credit_bill_date_gap);
            try {
                RepaymentSummary item = getGroupSummary(groupPosition);
                // The group title is treated as the bill date of this cycle.
                Date monthBetween = dateFormat.parse(item.getTitle());
                int billDay = creditInfo.getCreditExtra().getBillDate();
                int repayDay = creditInfo.getCreditExtra().getPaymentDueDate();
                Calendar calendar = Calendar.getInstance();
                AppUtils.clearTime(calendar);
                calendar.setTime(monthBetween);
                Date next;//还款日
                // A due day after the bill day falls in the same month; otherwise it falls in the
                // next month. Example: a bill on the 5th with due day 25 gives the 25th, while due
                // day 3 gives the 3rd of the next month.
                if (repayDay > billDay) {
                    calendar.set(Calendar.DAY_OF_MONTH, repayDay);
                    next = calendar.getTime();
                } else {
                    calendar.add(Calendar.MONTH, 1);
                    calendar.set(Calendar.DAY_OF_MONTH, repayDay);
                    next = calendar.getTime();
                }
                Calendar today = Calendar.getInstance();
                AppUtils.clearTime(today);
                // Once the due date has passed, no countdown is shown.
                if (today.getTime().after(next)) {
                    //还款日已过
                    tvRepayGap.setVisibility(View.GONE);
                } else {
                    tvRepayGap.setVisibility(View.VISIBLE);
                    // Between the bill date and the due date, both exclusive, the days left until
                    // the due date are shown; other dates fall through to the today checks or to
                    // the countdown to the bill date.
                    if (today.getTime().before(next) && today.getTime().after(monthBetween)) {
                        tvRepayGap.setVisibility(View.VISIBLE);
                        // Whole days by integer division of the millisecond gap. Example: 20 ×
                        // 86,400,000 ms gives 20.
                        int gap = (int) ((next.getTime() - today.getTime().getTime()) / (24 * 3600 * 1000));
                        tvRepayGap.setText(String.format(Locale.getDefault(), "距还款日%d天", gap));
                    } else if (today.getTime().equals(next)) {
                        tvRepayGap.setVisibility(View.VISIBLE);
                        tvRepayGap.setText("今天是还款日");
                    } else if (today.getTime().equals(monthBetween)) {
                        tvRepayGap.setVisibility(View.VISIBLE);
                        tvRepayGap.setText("今天是账单日");
                    } else {
                        tvRepayGap.setVisibility(View.VISIBLE);
                        // Reached when today is before the bill date, so the gap counts down to
                        // the bill date instead.
                        int gap = (int) ((monthBetween.getTime() - today.getTime().getTime()) / (24 * 3600 * 1000));
                        tvRepayGap.setText(String.format(Locale.getDefault(), "距账单日%d天", gap));
                    }
                }
                // The cycle runs from one month before the bill date plus one day up to the bill
                // date. Example: a bill on the 10th gives the 11th of the previous month through
                // the 10th. A 31st whose previous month has 30 days clamps to the 30th, and adding
                // one day gives the 1st.
                Calendar preCalendar = Calendar.getInstance();
                Calendar nextCalendar = Calendar.getInstance();
                preCalendar.setTime(monthBetween);
                preCalendar.add(Calendar.MONTH, -1);
                preCalendar.add(Calendar.DAY_OF_MONTH, 1);
                nextCalendar.setTime(monthBetween);
                tvBillCycle.setText(String.format("账单周期：%s-%s", shortDateFormat.format(preCalendar.getTime()), shortDateFormat.format(nextCalendar.getTime())));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            creditExtraMsg.setVisibility(View.GONE);
        }

    }

    /**
     * Inflates or reuses a layout for the row's type, then binds the loading row, a day header, or
     * a record with its own click handling.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        int childType = getChildType(groupPosition, childPosition);
        if (childType == TYPE_EMPTY) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_fund_acc_detail_empty, parent, false);
            }
            View loading = ViewFinder.findCachedView(convertView, R.id.loading);
            // Only position 0 exists while loading, so the loading indicator shows there.
            loading.setVisibility(childPosition == 0 ? View.VISIBLE : View.GONE);
        } else if (childType == TYPE_DATE) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_fund_acc_detail_date, parent, false);
            }
            TextView date = (TextView) ViewFinder.findCachedView(convertView, R.id.date);
            TextView totalMoney = (TextView) ViewFinder.findCachedView(convertView, R.id.total_money);
            // Header positions must map to a stored day summary; a missing one is treated as a
            // data error.
            ChargeDaySummary chargeDaySummary = (ChargeDaySummary) getChild(groupPosition, childPosition);
            if (chargeDaySummary == null) {
                throw new RuntimeException("no chargeItem after node!");
            }
            try {
                date.setText(dayFormat.format(dateFormat.parse(chargeDaySummary.getDate())));
            } catch (Exception e) {
                date.setText(chargeDaySummary.getDate());
            }
            totalMoney.setText(AppUtils.formatMoney(chargeDaySummary.getTotal(), true, false));
            totalMoney.setTextColor(chargeDaySummary.getTotal() > 0 ? ContextCompat.getColor(context, R.color.color_shouru) : ContextCompat.getColor(context, R.color.color_zhichu));
        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_fund_acc_detail_record, parent, false);
            }

            // Record positions must map to an item; otherwise this throws.
            final ChargeItemData item = (ChargeItemData) getChild(groupPosition, childPosition);
            if (item == null) {
                throw new NullPointerException("ChargeItemData not found!");
            }

            JZImageView typeIcon = (JZImageView) ViewFinder.findCachedView(convertView, R.id.type_icon);
            TextView typeName = (TextView) ViewFinder.findCachedView(convertView, R.id.type_name);
            TextView money = (TextView) ViewFinder.findCachedView(convertView, R.id.money);
            View markPicture = ViewFinder.findCachedView(convertView, R.id.mark_picture);
            View markPictureLine = ViewFinder.findCachedView(convertView, R.id.mark_picture_line);
            TextView accountMemo = (TextView) ViewFinder.findCachedView(convertView, R.id.account_memo);
            View divider = ViewFinder.findCachedView(convertView, R.id.divider);

            final String title = item.getTypeName();
            final int type = item.getRowType();
            final String chargeId = item.getChargeId();
            // rowType 0 uses the item's own name and icon with a stroke. rowType 1 and 7 look up
            // names by chargeId. All other types use the loan maps. If a lookup misses, the reused
            // view keeps its earlier text or icon.
            if (type == 0) {
                typeName.setText(title);
                typeIcon.setImageState(new JZImageView.ImageStateBuilder().image(item.getIcon()).imageColor(item.getColor()).strokeColor(item.getColor()));
            } else if (type == 1) {
                if (typeNames.containsKey(item.getChargeId())) {
                    typeName.setText(typeNames.get(chargeId));
                }
                typeIcon.setImageState(new JZImageView.ImageStateBuilder().image(item.getIcon()).imageColor(item.getColor()));
            } else if (type == 7) {
                if (installmentNames.containsKey(chargeId)) {
                    typeName.setText(installmentNames.get(chargeId));
                }
                typeIcon.setImageState(new JZImageView.ImageStateBuilder().image(item.getIcon()).imageColor(item.getColor()));
            } else {
                if (loanNames.containsKey(chargeId)) {
                    typeName.setText(loanNames.get(chargeId));
                }
                if (loanIcons.containsKey(chargeId)) {
                    String icon = loanIcons.get(chargeId);
                    String iconType = loanIconTypes.get(chargeId);
                    typeIcon.setImageState(new JZImageView.ImageStateBuilder().image(icon).imageColor(iconType));
                }
            }
            // Only rowType 0 icons get the 3-pixel inset.
            if (type == 0) {
                typeIcon.setPadding(3, 3, 3, 3);
            } else {
                typeIcon.setPadding(0, 0, 0, 0);
            }
            // inOutType 0 shows the amount as positive; any other value shows it negated.
            money.setText(AppUtils.formatMoney(item.getInOutType() == 0 ? item.getMoney() : -item.getMoney(), true, false));
            // A divider is drawn only when the next child is another record, so the last record
            // before a new day header or the end of the group has none.
            divider.setVisibility(childPosition < getChildrenCount(groupPosition) - 1 && getChildType(groupPosition, childPosition + 1) == TYPE_RECORD ? View.VISIBLE : View.GONE);
            markPicture.setVisibility(TextUtils.isEmpty(item.getImageUrl()) ? View.GONE : View.VISIBLE);
            markPictureLine.setVisibility(TextUtils.isEmpty(item.getImageUrl()) ? View.GONE : View.VISIBLE);
            if (TextUtils.isEmpty(item.getMemo())) {
                accountMemo.setVisibility(View.GONE);
            } else {
                accountMemo.setVisibility(View.VISIBLE);
                accountMemo.setText(item.getMemo());
            }
            // Rows with neither memo nor picture are 50dp tall; rows with either are 65dp. This
            // relies on the inflated view already having layout params.
            if (TextUtils.isEmpty(item.getMemo()) && TextUtils.isEmpty(item.getImageUrl())) {
                ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
                layoutParams.height = AppUtils.dip2px(context, 50f);
                convertView.setLayoutParams(layoutParams);
            } else {
                ViewGroup.LayoutParams layoutParams = convertView.getLayoutParams();
                layoutParams.height = AppUtils.dip2px(context, 65f);
                convertView.setLayoutParams(layoutParams);
            }
            // Looked up at bind time and captured by the listener; rowTypes 2 to 6 need it present
            // when tapped.
            final LoanOwed loanOwed = loanOwedById.get(chargeId);
            // A new listener is set on each bind, so a reused view opens the detail screen for its
            // current item.
            convertView.setOnClickListener(new View.OnClickListener() {//根据type打开对应详情页
                @Override
                public void onClick(View v) {
                    Intent intent = null;
                    // Repayment or collection rows open the receive screen; rowType 5 opens the
                    // additional-loan screen; rowTypes 2 and 6 open the change screen. All of
                    // these use the loan id and type from loanOwed.
                    if (type == 3 || type == 4) {
                        intent = ReceiveRefundMoneyActivity.createIntent(context, loanOwed.getLoanId(), loanOwed.getType(), chargeId);
                    } else if (type == 5) {
                        intent = AdditionalLoanOwedActivity.createIntent(context, loanOwed.getLoanId(), loanOwed.getType(), chargeId);
                    } else if (type == 2 || type == 6) {
                        intent = LOChangeChargeActivity.createIntent(context, loanOwed.getLoanId(), chargeId);
                    } else if (type == 1) {
                        intent = FundTransferDetailActivity.buildIntentForChargeId(context, item.getChargeId());
                    } else if (type == 0) {
                        intent = ChargeDetailActivity.newIntent(context, item.getChargeId());
                    } else if (type == 7) {
                        // subType "3" or "4" opens the credit refund screen for this fund account;
                        // any other subType opens the instalment detail.
                        String installmentType = item.getSubType();
                        if (installmentType.equals("3")
                                || installmentType.equals("4")) {
                            intent = CreditRefundActivity.getStartIntent(context, fundAccount.getFundId(), item.getChargeId());
                        } else {
                            intent = InstallmentDetailActivity.getStartIntent(context, item.getChargeId());
                        }
                    }
                    context.startActivity(intent);
                }
            });
        }
        return convertView;
    }

    /**
     * Taps on children go only through the click listener set in getChildView.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Supplied by the owner of the list so the adapter can ask whether a group is currently
     * expanded.
     */
    public interface ExpandChecker {
        boolean isExpanded(int groupPosition);
    }

}
