/*
 * A report screen that draws a balance curve, shows income, expense and balance totals, and lists
 * per-category amounts for one date window. The window comes from the creation arguments or from
 * the host through updateChart, and loadData turns it into concrete start and end dates according
 * to the cycle mode. loadData then runs three charge queries, zips their results into one
 * FormsLineData and renders it when it arrives. The grouping tabs (day, week, month) and the
 * expense/income tabs change the shared cycleIndex and recordType fields and reload with the
 * window unchanged.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FormLineAdapter;
import com.lormevio.accounting.data.ChargePeriodSummary;
import com.lormevio.accounting.data.PieItemData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.ChargeQueryService;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.ui.FormCurveView;
import com.lormevio.accounting.ui.FormCurveView.CurvePoint;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ChartDataUtil;
import com.lormevio.accounting.util.Logger;
import com.skin.loader.SkinManager;
import com.skin.loader.SkinResources;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static com.lormevio.accounting.adapter.ViewFinder.findCachedView;

/**
 * Needs rootView to be inflated before any findCachedView call, so every view helper here is only
 * valid after onCreateView.
 */
public class FormsLineFragment extends BaseFragment implements View.OnClickListener, FormsFragment
        .ChartUpdater {

    private Logger logger = new Logger();
    /**
     * Start of the whole bill history; used as the window start when the cycle mode is neither 0,
     * 1 nor 3, with the current time as the end.
     */
    private Date chargeStart;
    /**
     * Window mode: 0 is the month containing rangeStart, 1 is the year containing rangeStart, 3 is
     * rangeStart to rangeEnd as given, and any other value runs from chargeStart to now.
     */
    private int cycle;
    private Date rangeStart;
    private Date rangeEnd;
    /**
     * Selected amount tab, 0 for expense and 1 for income; loadData inverts it when it builds the
     * query kind.
     */
    private int recordType = 0;

    /**
     * Grouping granularity of the curve, 0 day, 1 week, 2 month; passed to the queries and the
     * curve view and kept in step with the highlighted tab by selectCycle.
     */
    private int cycleIndex = 0;
    private View rootView;
    private FormLineAdapter adapter;

    /**
     * 使用指定的账单开始时间和时间范围构造一个账单曲线统计折线图实例，同时指定统计周期
     * 控制折线统计图分组粒度。
     *
     * @param chargeStart 账单的起始时间
     * @param rangeStart  时间范围的起始时间
     * @param rangeEnd    时间范围的结束时间
     * @param cycle       曲线统计周期
     */
    public static FormsLineFragment newInstance(@NonNull Date chargeStart, @Nullable
            Date rangeStart, @Nullable Date rangeEnd, int cycle) {

        FormsLineFragment fragment = new FormsLineFragment();
        Bundle args = new Bundle();
        args.putInt("PARAM_STATISTICS_CYCLE", cycle);
        args.putLong("PARAM_CHARGE_START", chargeStart.getTime());
        // A null range bound is stored as -1, which readArguments reads back as a field left null.
        args.putLong("PARAM_DATE_RANGE_START", rangeStart ==
                null ? -1 : rangeStart.getTime());
        args.putLong("PARAM_DATE_RANGE_END", rangeEnd ==
                null ? -1 : rangeEnd.getTime());
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        // Arguments must be read before hasValidRange runs; when the range is incomplete no load
        // starts and the loading view stays visible until updateChart supplies a window.
        readArguments();
        rootView = inflater.inflate(R.layout.fragment_forms_line, container, false);
        initViews();
        showLoading();
        if (hasValidRange()) {
            loadData(true);
        }
        return rootView;
    }

    private boolean hasValidRange() {
        // Custom mode needs both bounds; every other mode needs only rangeStart, even the mode
        // that ignores it and uses chargeStart.
        if (cycle == 3) {
            return rangeStart != null && rangeEnd != null;
        } else {
            return rangeStart != null;
        }
    }

    private void showLoading() {
        if (rootView != null) {
            View loading = findCachedView(rootView, R.id.form_line_loading);
            loading.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (rootView != null) {
            View loading = findCachedView(rootView, R.id.form_line_loading);
            loading.setVisibility(View.GONE);
        }
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // A missing charge start defaults to -1, so chargeStart becomes a Date one millisecond
            // before the epoch rather than null.
            long chargeStart = args.getLong("PARAM_CHARGE_START", -1);
            long rangeStart = args.getLong("PARAM_DATE_RANGE_START", -1);
            long rangeEnd = args.getLong("PARAM_DATE_RANGE_END", -1);
            // With no default given, a missing cycle reads as 0, the monthly mode.
            int cycle = args.getInt("PARAM_STATISTICS_CYCLE");
            this.chargeStart = new Date(chargeStart);
            this.cycle = cycle;
            if (rangeStart != -1) {
                this.rangeStart = new Date(rangeStart);
            }
            if (rangeEnd != -1) {
                this.rangeEnd = new Date(rangeEnd);
            }
        }
    }

    private void initViews() {
        final ListView listView = (ListView) findCachedView(rootView, R.id.form_list);
        View listHeader1 = findCachedView(rootView, R.id.form_line_header1);
        View listHeader2 = findCachedView(rootView, R.id.form_line_header2);
        View listHeader3 = findCachedView(rootView, R.id.form_line_header3);
        // A view can have only one parent, so header2 is detached from the inflated layout before
        // the list adopts it as a header.
        if (listHeader2.getParent() != null) {
            ((ViewGroup) listHeader2.getParent()).removeView(listHeader2);
        }
        // List headers need AbsListView layout params; -1 is MATCH_PARENT width, and the height is
        // fixed at 100dp.
        listHeader2.setLayoutParams(new AbsListView.LayoutParams(-1, AppUtils.dip2px(getContext(), 100)));
        listView.addHeaderView(listHeader2);
        // Headers appear in the order they are added: header2, then header1, then header3.
        listView.addHeaderView(AppUtils.removeFromParent(listHeader1));
        listView.addHeaderView(AppUtils.removeFromParent(listHeader3));
        adapter = new FormLineAdapter(getContext());
        listView.setAdapter(adapter);
        FormCurveView curveView = (FormCurveView) findCachedView(rootView, R.id.form_curve);
        curveView.setListener(new FormCurveView.CurveMoveListener() {
            @Override
            public void onCurveMove(FormCurveView.CurvePoint curvePoint) {
                Analytics.onEvent(JZApp.getAppContext(), "form_curve_move",
                        "报表-折线图-挪动结余线");
            }
        });
        findCachedView(rootView, R.id.cycle_day).setOnClickListener(this);
        findCachedView(rootView, R.id.cycle_week).setOnClickListener(this);
        findCachedView(rootView, R.id.cycle_month).setOnClickListener(this);
        findCachedView(rootView, R.id.recordType_out).setOnClickListener(this);
        findCachedView(rootView, R.id.recordType_in).setOnClickListener(this);
        findCachedView(rootView, R.id.axis_help).setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts header rows, so they are subtracted; with three headers a
                // tap at position 4 maps to adapter item 1, and taps on headers fall outside the
                // range check.
                position -= listView.getHeaderViewsCount();
                if (position >= 0 && position < adapter.getCount()) {
                    Analytics.onEvent(getContext(), "forms_bar_chart",
                            "折线图-类别条形图");
                    final PieItemData item = (PieItemData) adapter.getData().get(position);
                    // Opens the category detail with the current window, mode and amount tab, so
                    // the detail screen shows the same period and kind.
                    Intent formChargeItem = FormCurveItemActivity.createIntent(getContext(), cycle,
                            rangeStart, rangeEnd, item.getName(), item.getLabel(), item.getColor()
                            , recordType);
                    startActivity(formChargeItem);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Tab clicks reload with updateIndex false, so the grouping the user picked is not
        // replaced by the default that loadData derives from the window.
        switch (v.getId()) {
            case R.id.recordType_out:
                selectRecordType(0);
                loadData(false);
                break;
            case R.id.recordType_in:
                selectRecordType(1);
                loadData(false);
                break;
            case R.id.cycle_day:
                Analytics.onEvent(getContext(), "forms_line_day",
                        "折线图-日");
                selectCycle(0);
                loadData(false);
                break;
            case R.id.cycle_week:
                Analytics.onEvent(getContext(), "forms_line_week",
                        "折线图-周");
                selectCycle(1);
                loadData(false);
                break;
            case R.id.cycle_month:
                Analytics.onEvent(getContext(), "forms_line_month",
                        "折线图-月");
                selectCycle(2);
                loadData(false);
                break;
            case R.id.axis_help:
                if (cycleIndex == 1) {// 仅周折线显示坐标轴说明
                    View msgView = findCachedView(rootView, R.id.axis_help_msg);
                    msgView.setVisibility(msgView.getVisibility() == View.VISIBLE ? View.GONE :
                            View.VISIBLE);
                } else {
                    logger.d("onClick help with illegal state!");
                }
                break;
        }
    }

    private void selectCycle(int index) {
        cycleIndex = index;
        final View indicator = findCachedView(rootView, R.id.cycle_indicator);
        final TextView[] cycleViews = new TextView[]{(TextView) findCachedView(rootView, R.id
                .cycle_day), (TextView) findCachedView
                (rootView, R.id.cycle_week), (TextView) findCachedView(rootView, R.id.cycle_month)};
        SkinResources resources = SkinManager.getInstance().getResources();
        int selectedColor = resources.getColor("skin_color_text_third");
        int unselectedColor = resources.getColor("skin_color_text_second");
        for (int i = 0; i < cycleViews.length; i++) {
            cycleViews[i].setTextColor(i == index ? selectedColor : unselectedColor);
        }

        final int finalIndex = index;

        // Posted so the width is read after layout, when it is no longer 0; tabs are treated as
        // equal width, so with 120px tabs index 2 moves the indicator 240px.
        indicator.post(new Runnable() {
            @Override
            public void run() {
                int w = cycleViews[0].getWidth();
                int tx = finalIndex * w;
                indicator.setTranslationX(tx);
            }
        });

        // The axis help button is shown only for weekly grouping, and leaving that grouping also
        // hides any open help text.
        if (index == 1) {
            findCachedView(rootView, R.id.axis_help).setVisibility(View.VISIBLE);
        } else {
            findCachedView(rootView, R.id.axis_help).setVisibility(View.GONE);
            findCachedView(rootView, R.id.axis_help_msg).setVisibility(View.GONE);
        }
    }

    private void selectRecordType(int index) {
        recordType = index;
        final View indicator = findCachedView(rootView, R.id.recordType_indicator);
        final TextView[] typeViews = new TextView[]{(TextView) findCachedView(rootView, R.id
                .recordType_out), (TextView) findCachedView(rootView, R.id.recordType_in)};
        SkinResources resources = SkinManager.getInstance().getResources();
        int selectedColor = resources.getColor("skin_color_text_third");
        int unselectedColor = resources.getColor("skin_color_text_second");
        for (int i = 0; i < typeViews.length; i++) {
            typeViews[i].setTextColor(i == index ? selectedColor : unselectedColor);
        }

        final int finalIndex = index;

        // Same measured-width shift as the cycle indicator: index 1 moves the indicator by one tab
        // width.
        indicator.post(new Runnable() {
            @Override
            public void run() {
                int w = typeViews[0].getWidth();
                int tx = finalIndex * w;
                indicator.setTranslationX(tx);
            }
        });
    }

    @Override
    public void updateChart(Date chargeStart, Date rangeStart, Date rangeEnd, int cycle) {
        // Called by the host when the report window changes; reloading with updateIndex true lets
        // the grouping tab be reset to suit the new window.
        this.cycle = cycle;
        this.chargeStart = chargeStart;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        if (isAdded()) {
            loadData(true);
        }
    }

    private void loadData(boolean updateIndex) {
        // Queries and view updates need a live activity, so loads requested while detached or
        // being removed are dropped.
        if (getActivity() == null || isDetached() || isRemoving()) {
            return;
        }
        Context context = getActivity().getApplicationContext();
        // Starts from the user's current grouping and is replaced by a window-based default only
        // when updateIndex is true.
        int actualCycleIndex = cycleIndex;
        final List<Date> dateRange = new ArrayList<>();
        int proportionCycle;
        if (cycle == 1) {// 账单曲线年度统计
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(rangeStart);
            // Calendar months are zero-based, so this is January 1 at 00:00:01; adding a year and
            // subtracting a day gives December 31, so any day in a year yields that full year,
            // grouped by month.
            calendar.set(calendar.get(Calendar.YEAR), 0, 01, 00, 00, 01);
            Date startDate = calendar.getTime();
            calendar.add(Calendar.YEAR, 1);
            calendar.add(Calendar.DATE, -1);
            Date endDate = calendar.getTime();
            dateRange.add(startDate);
            dateRange.add(endDate);
            proportionCycle = 2;
            if (updateIndex) {
                actualCycleIndex = 2;
            }
        } else if (cycle == 0) {// 账单曲线月度统计
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(rangeStart);
            // Moves to the first of rangeStart's month at 00:00:01; plus one month minus one day
            // gives the last day, so a date on the 10th of a 31-day month yields the 1st to the
            // 31st, grouped by week.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 01, 00, 00, 01);
            Date startDate = calendar.getTime();
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DATE, -1);
            Date endDate = calendar.getTime();
            dateRange.add(startDate);
            dateRange.add(endDate);
            proportionCycle = 1;
            if (updateIndex) {
                actualCycleIndex = 1;
            }
        } else if (cycle == 3) {// 账单曲线自定义统计
            // Custom windows use both bounds unchanged and let ChartDataUtil choose the grouping
            // from their length.
            Date startDate = rangeStart;
            Date endDate = rangeEnd;
            dateRange.add(startDate);
            dateRange.add(endDate);
            proportionCycle = 4;
            if (updateIndex) {
                actualCycleIndex = ChartDataUtil.getRangeType(startDate, endDate);
            }
        } else {
            // Runs from the first bill, or from now if none is known, to the present, with
            // grouping also chosen from the span length.
            Date startDate = chargeStart == null ? new Date() : chargeStart;
            Date endDate = new Date();
            dateRange.add(startDate);
            dateRange.add(endDate);
            proportionCycle = 3;
            if (updateIndex) {
                actualCycleIndex = ChartDataUtil.getRangeType(startDate, endDate);
            }
        }
        // selectCycle also writes cycleIndex, so later tab-driven reloads keep this derived
        // grouping.
        if (updateIndex && actualCycleIndex != cycleIndex) {
            this.selectCycle(actualCycleIndex);
        }
        ChargeQueryService queryService = DataManager.getInstance().getChargeService();
        User user = JZApp.getCurrentUser();
        final Date startDate = dateRange.get(0);
        final Date endDate = dateRange.get(1);
        // The lambdas below need an effectively final copy because actualCycleIndex is reassigned
        // above.
        final int finalIndex = actualCycleIndex;
        // Curve pipeline: per-period summaries are loaded, gaps for periods with no charges are
        // filled, then the summaries become curve points across the exact window.
        Observable<List<CurvePoint>> curvePoints = queryService.loadChargeCategories(context,
                actualCycleIndex, user, user.getBooksType().getBooksId(),
                dateRange.get(0), dateRange.get(1), null)
                .map(new Func1<List<ChargePeriodSummary>, List<ChargePeriodSummary>>() {
                    @Override
                    public List<ChargePeriodSummary> call(List<ChargePeriodSummary> list) {
                        return ChartDataUtil.fillMissingDates(finalIndex, list);
                    }
                })
                .map(new Func1<List<ChargePeriodSummary>, List<CurvePoint>>() {
                    @Override
                    public List<CurvePoint> call(List<ChargePeriodSummary> list) {
                        return ChartDataUtil.buildCurveData(finalIndex, list, startDate, endDate);
                    }
                });

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(dateRange.get(0));
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(dateRange.get(1));
        Observable<FormsLineData> totalObservable = queryService.getInOutStatistics(context,
                startCalendar, 4, user, user.getBooksType().getBooksId(),
                endCalendar)
                .map(new Func1<double[], FormsLineData>() {
                    @Override
                    public FormsLineData call(double[] value) {
                        // A null result becomes the pair -1, -1, which onNext treats as no data
                        // for the window and answers by showing the empty screen.
                        if (value == null) {
                            value = new double[]{-1d, -1d};
                        }
                        double totalIn = value[0];
                        double totalOut = value[1];
                        // Inclusive day count, so a daysBetween result of 30 gives 31; abs keeps
                        // it positive whatever order the dates come in.
                        int dayCount = Math.abs(AppUtils.daysBetween(dateRange.get(0),
                                dateRange.get(1))) + 1;
                        FormsLineData result = new FormsLineData();
                        result.totalIn = totalIn;
                        result.totalOut = totalOut;
                        result.dayCount = dayCount;
                        return result;
                    }
                });
        // The query's kind runs opposite to the tab index: the expense tab (0) sends 1 and the
        // income tab (1) sends 0.
        int kind = recordType == 1 ? 0 : 1;
        Observable<List<PieItemData>> proportions = queryService
                .getBillTypeStatistics(getContext().getApplicationContext(), startCalendar,
                        proportionCycle, user, kind, user.getBooksType().getBooksId(), endCalendar)
                .map(new Func1<List<PieItemData>, List<PieItemData>>() {
                    @Override
                    public List<PieItemData> call(List<PieItemData> pieItemDatas) {
                        // Each weight is the amount relative to the first item, e.g. amounts 200
                        // and 50 give weights 1.0 and 0.25; an empty list passes through
                        // unchanged.
                        if (pieItemDatas.size() > 0) {
                            double max = pieItemDatas.get(0).getAmount();
                            for (PieItemData data : pieItemDatas) {
                                data.setWeight((float) (data.getAmount() / max));
                            }
                        }
                        return pieItemDatas;
                    }
                });

        // zipWith waits for one result from each of the three queries and merges them into a
        // single FormsLineData, so the screen updates once; an error in any query goes to onError.
        addSubscription(totalObservable.zipWith(curvePoints, new Func2<FormsLineData, List<CurvePoint>,
                FormsLineData>() {
            @Override
            public FormsLineData call(FormsLineData totals, List<CurvePoint> curvePoints) {
                totals.curvePoints = curvePoints;
                return totals;
            }
        }).zipWith(proportions, new Func2<FormsLineData, List<PieItemData>,
                FormsLineData>() {
            @Override
            public FormsLineData call(FormsLineData totals, List<PieItemData> pieItemDatas) {
                totals.categoryItems = pieItemDatas;
                return totals;
            }
        }).compose(JZApp.<FormsLineData>workerThreadChange())
                .subscribe(new Subscriber<FormsLineData>() {
                    @Override
                    public void onError(Throwable e) {
                        // On failure only the loading view is hidden, so earlier chart and list
                        // contents stay on screen.
                        logger.d("loadLineFragmentData failed!", e);
                        hideLoading();
                    }

                    @Override
                    public void onCompleted() {
                        hideLoading();
                    }

                    @Override
                    public void onNext(FormsLineData formsLineData) {
                        // Both totals at -1 is the no-data marker set by the totals mapping; a
                        // window with real zero totals still shows the chart.
                        if (formsLineData.totalIn == -1 && formsLineData.totalOut == -1) {
                            findCachedView(rootView, R.id.empty_form).setVisibility(View.VISIBLE);
                            findCachedView(rootView, R.id.form_list).setVisibility(View.GONE);
                        } else {
                            findCachedView(rootView, R.id.empty_form).setVisibility(View.GONE);
                            findCachedView(rootView, R.id.form_list).setVisibility(View.VISIBLE);

                            // An empty category list clears the adapter and shows the empty-list
                            // hint while the totals and curve still render.
                            if (formsLineData.categoryItems != null && formsLineData.categoryItems
                                    .size() > 0) {
                                findCachedView(rootView, R.id.empty_list).setVisibility(View.GONE);
                                ArrayList<com.lormevio.accounting.data.BillRecord> items = new ArrayList<>(formsLineData
                                        .categoryItems);
                                adapter.setData(items, false);
                            } else {
                                adapter.clear();
                                findCachedView(rootView, R.id.empty_list).setVisibility(View
                                        .VISIBLE);
                            }
                            showTotals(formsLineData.totalIn, formsLineData.totalOut,
                                    formsLineData.dayCount);

                            FormCurveView view = (FormCurveView) findCachedView(rootView, R.id
                                    .form_curve);
                            // The curve gets the grouping that was actually queried, which may
                            // differ from what the tab showed before this load.
                            view.setData(formsLineData.curvePoints, finalIndex);
                        }
                    }
                }));
    }

    /**
     * Fills the income, expense and balance labels; a skin color lookup of -1 falls back to the
     * app's own color resources.
     */
    private void showTotals(double totalIn, double totalOut, int dayCount) {
        TextView in = (TextView) findCachedView(rootView, R.id.total_in);
        TextView out = (TextView) findCachedView(rootView, R.id.total_out);
        TextView left = (TextView) findCachedView(rootView, R.id.total_left);
        SkinResources resources = SkinManager.getInstance().getResources();
        int leftColor = resources.getColor("skin_color_text_primary");
        int inColor = resources.getColor("skin_color_form_curve_view_in_color");
        int outColor = resources.getColor("skin_color_form_curve_view_out_color");
        // The income and expense fallbacks read resource colors with the same names as the skin
        // keys.
        if (inColor == -1) {
            inColor = ContextCompat.getColor(getContext(),
                    R.color.skin_color_form_curve_view_in_color);
        }
        if (outColor == -1) {
            outColor = ContextCompat.getColor(getContext(),
                    R.color.skin_color_form_curve_view_out_color);
        }
        in.setText(formatTotal("期间收入（元）", totalIn, inColor));
        out.setText(formatTotal("期间支出（元）", totalOut, outColor));
        // If the skin has no primary text color, the view's current text color is used. The
        // balance is income minus expense, e.g. 1200.5 − 800 shows "400.50".
        if (leftColor == -1) leftColor = left.getCurrentTextColor();
        left.setText(formatTotal("期间结余（元）", totalIn - totalOut, leftColor));
    }

    private CharSequence formatTotal(String label, double total, int inColor) {
        // Always two decimals with no grouping separator, so 1234.5 shows "1234.50" and a negative
        // balance of -12 shows "-12.00".
        String text = new DecimalFormat("0.00").format(total);
        SpannableString spannable = new SpannableString(text + "\n" + label);
        // Size and color cover only the amount, which sits above the label; true makes 20 a dip
        // size, and the label keeps the view's default style.
        spannable.setSpan(new AbsoluteSizeSpan(20, true), 0, text.length(),
                Spannable
                        .SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(inColor), 0, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Mutable holder filled in stages: the totals mapping sets the totals and day count, then each
     * zip step adds the curve points and category items.
     */
    static class FormsLineData {
        double totalIn;
        double totalOut;
        int dayCount;
        List<FormCurveView.CurvePoint> curvePoints;
        List<PieItemData> categoryItems;
    }
}
