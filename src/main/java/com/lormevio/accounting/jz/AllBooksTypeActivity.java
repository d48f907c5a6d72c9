/*
 * Builds a statistics screen for the current user: all-time income and expense totals, a period
 * picker (month, year, all, or a custom range), a pie chart of bill types with a matching list,
 * and a curve chart over time. onCreate first builds the views and the list header, then loads the
 * all-time totals and the earliest bill date. That date sets the picker's minimum and gates both
 * chart loading and custom-range editing. Picker callbacks, custom-range results and tab clicks
 * set the shared fields rangeMode, calendar, startDate, endDate, selectedTab and selectedInOut.
 * loadChartData then zips three queries into a ChartData, which bindChartData pushes into the
 * header views. Event-bus user or account changes reload the totals and the earliest date.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundStatisticsAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.ChargeQueryService;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.AccountEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.data.BillRecord;
import com.lormevio.accounting.data.ChargePeriodSummary;
import com.lormevio.accounting.data.PieItemData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.ChartDataUtil;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.ui.FormCurveView;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.FundFormPieView;
import com.skin.loader.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Handles clicks on the header tabs and the range controls itself, and receives the month picker's
 * selection through onDatePicked.
 */
public class AllBooksTypeActivity extends BaseActivity implements View.OnClickListener, FormMonthPickerView.OnMonthPickedListener {

    /**
     * Request code for the custom-range picker; onActivityResult acts only when this code comes
     * back with RESULT_OK.
     */
    private static final int DATE_RANGE_REQUEST_CODE = 34;

    private FundStatisticsAdapter listAdapter;
    private Logger logger = new Logger();
    /**
     * Custom range bounds; updateDateRange enters custom mode (rangeMode 3) only when both are
     * non-null, and onDatePicked clears both.
     */
    private Date startDate;
    private Date endDate = new Date();
    private View headerView;
    /**
     * Earliest bill date of the current user; while it is still null, loadChartData and both range
     * buttons return without doing anything.
     */
    private Date firstChargeDate;
    /**
     * Start of the period picked in the picker; set to the first day of the month or year, or to
     * year 0 for the all-time choice.
     */
    private Calendar calendar = Calendar.getInstance();
    // 0: month, 1: year, 2: all, 3: user-defined range
    private int rangeMode = 0;
    /**
     * Curve granularity tab index in the order day, week, month; it drives the curve only when
     * loadChartData runs with autoRangeMode false.
     */
    private int selectedTab;
    /**
     * Income/expense tab index: 0 is the expense tab (type_out) and 1 is the income tab (type_in).
     */
    private int selectedInOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_books_type);
        // Must run before the two loads, because their callbacks use headerView and the picker
        // inside it, which are set up here.
        applyBackground();
        loadTotals();
        loadFirstChargeDate();
        subscribeEvents();
    }

    private void subscribeEvents() {
        // The subscription goes through addSubscription. Both event types reload the totals and
        // the earliest date, so the figures and the picker minimum follow the current user.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {
                if (event instanceof UserChangedEvent) {
                    loadTotals();
                    loadFirstChargeDate();
                } else if (event instanceof AccountEvent) {
                    loadTotals();
                    loadFirstChargeDate();
                }
            }
        }));
    }

    private void applyBackground() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A result of -1 from the skin lookup is treated as missing, and the color is taken from
        // the app's own resource instead.
        int color = SkinManager.getInstance().getResources().getColor("skin_color_all_books_bg");
        if (color == -1) {
            color = ContextCompat.getColor(this, R.color.skin_color_all_books_bg);
        }
        // Raises the alpha by half, capped at 255 while RGB stays the same: alpha 128 becomes 192,
        // and alpha 200 becomes 300, which is clamped to 255.
        int dest = Color.argb(Math.min(255, (int) (Color.alpha(color) * 1.5f)), Color.red(color), Color.green(color), Color.blue(color));
        ColorDrawable colorDrawable = new ColorDrawable(dest);
        toolbar.setBackgroundDrawable(colorDrawable);
        findViewById(R.id.total_msg_container).setBackgroundDrawable(colorDrawable);
        // Gradient from a fully transparent version of the same RGB to the toolbar color, running
        // bottom-left to top-right; the four dividers share one drawable.
        int transparentDest = Color.argb(0, Color.red(color), Color.green(color), Color.blue(color));
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[]{transparentDest, dest});
        findViewById(R.id.div1).setBackgroundDrawable(gradientDrawable);
        findViewById(R.id.div2).setBackgroundDrawable(gradientDrawable);
        findViewById(R.id.div3).setBackgroundDrawable(gradientDrawable);
        findViewById(R.id.div4).setBackgroundDrawable(gradientDrawable);
        final ListView listView = (ListView) findViewById(R.id.form_list);
        listAdapter = new FundStatisticsAdapter(this);
        headerView = findViewById(R.id.list_header);
        ((ViewGroup) headerView.getParent()).removeView(headerView);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // The header is added as not selectable, but it still counts toward item positions, which
        // is why the click handler subtracts the header count.
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(listAdapter);
        ViewFinder.findCachedView(headerView, R.id.type_day).setOnClickListener(this);
        ViewFinder.findCachedView(headerView, R.id.type_week).setOnClickListener(this);
        ViewFinder.findCachedView(headerView, R.id.type_month).setOnClickListener(this);
        ViewFinder.findCachedView(headerView, R.id.type_in).setOnClickListener(this);
        ViewFinder.findCachedView(headerView, R.id.type_out).setOnClickListener(this);
        ViewFinder.findCachedView(headerView, R.id.date_range_edit).setOnClickListener(this);
        ViewFinder.findCachedView(headerView, R.id.date_range_title).setOnClickListener(this);
        FormMonthPickerView datePicker = (FormMonthPickerView)ViewFinder.findCachedView(headerView, R.id.date_picker);
        datePicker.setDefaultPos(-1);
        datePicker.setListener(this);

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With one header, position 0 is the header and is ignored; position 1 maps to
                // adapter item 0.
                int headerCount = listView.getHeaderViewsCount();
                if (position >= headerCount) {
                    BillRecord bill = (BillRecord) listAdapter.getData().get(position - headerCount);
                    String title = AppUtils.formatTitle(bill.getLabel());
                    // A custom range starts the bill flow at startDate; otherwise it uses the
                    // start of the picked period (year 0 for all-time).
                    Date fundStartDate = rangeMode == 3 ? startDate : calendar.getTime();
                    // Only pie rows open the bill flow; the intent carries the bill's color and
                    // name, rangeMode and endDate.
                    if (bill instanceof PieItemData) {
                        PieItemData pie = (PieItemData) bill;
                        Intent intent = FormBillFlowActivity.createIntent(getContext(), AppUtils.formatColor(pie.getColor()), pie.getName(), rangeMode, fundStartDate, endDate, true);
                        getContext().startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.type_day:
                // Granularity tabs reload with autoRangeMode false, so selectedTab drives the
                // curve, and without pie animation; the in/out tabs below reload with animation.
                updateTypeTabs(0);
                loadChartData(false, false);
                break;
            case R.id.type_week:
                updateTypeTabs(1);
                loadChartData(false, false);
                break;
            case R.id.type_month:
                updateTypeTabs(2);
                loadChartData(false, false);
                break;
            case R.id.date_range_edit:
                if (firstChargeDate == null) {
                    return;
                }
                // Acts as a toggle: with no custom start it opens the range picker from the
                // earliest bill date; otherwise it clears both bounds, and updateDateRange returns
                // to the picker's period.
                if (startDate == null) {
                    Analytics.onEvent(JZApp.getAppContext(), "form_date_custom", "报表-编辑饼图时间");
                    startActivityForResult(
                            DataExportSegmentPickActivity.createIntent(getContext(), firstChargeDate.getTime(), -1L, "自定义时间"),
                            DATE_RANGE_REQUEST_CODE);
                } else {
                    Analytics.onEvent(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");
                    endDate = null;
                    startDate = null;
                    updateDateRange();
                }
                break;
            case R.id.date_range_title:
                if (firstChargeDate == null) {
                    return;
                }
                // Tapping the range title always reopens the picker so an existing custom range
                // can be replaced.
                startActivityForResult(
                        DataExportSegmentPickActivity.createIntent(getContext(), firstChargeDate.getTime(), -1L, "自定义时间"),
                        DATE_RANGE_REQUEST_CODE);
                break;
            case R.id.type_out:
                updateInOutTabs(0);
                loadChartData(false, true);
                break;
            case R.id.type_in:
                updateInOutTabs(1);
                loadChartData(false, true);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == DATE_RANGE_REQUEST_CODE) {
            // A missing start extra defaults to the earliest bill date and a missing end to now. A
            // value of zero or less becomes null, which makes updateDateRange leave custom mode.
            long start = data.getLongExtra("RESULT_START_DATE", firstChargeDate.getTime());
            long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
            startDate = start > 0 ? new Date(start) : null;
            endDate = end > 0 ? new Date(end) : null;
            updateDateRange();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Highlights the tab whose index matches rangeType, using left, center and right skin
     * drawables by position. A value outside 0..2 leaves all three tabs in the normal state. Also
     * records the value in selectedTab.
     */
    private void updateTypeTabs(int rangeType) {
        selectedTab = rangeType;
        TextView dayTv = (TextView) ViewFinder.findCachedView(headerView, R.id.type_day);
        TextView weekTv = (TextView) ViewFinder.findCachedView(headerView, R.id.type_week);
        TextView monthTv = (TextView) ViewFinder.findCachedView(headerView, R.id.type_month);
        TextView[] tabs = new TextView[]{dayTv, weekTv, monthTv};
        com.skin.loader.SkinResources resources = SkinManager.getInstance().getResources();
        Drawable[] nors = new Drawable[]{resources.getDrawable("skin_bg_title_tab_left_nor"),
                resources.getDrawable("skin_bg_title_tab_center_nor"),
                resources.getDrawable("skin_bg_title_tab_right_nor")};
        Drawable[] sels = new Drawable[]{resources.getDrawable("skin_bg_title_tab_left_sel"),
                resources.getDrawable("skin_bg_title_tab_center_sel"),
                resources.getDrawable("skin_bg_title_tab_right_sel")};
        int selColor = resources.getColor("skin_color_text_third");
        int normalColor = resources.getColor("skin_color_text_second");
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setBackgroundDrawable(i == rangeType ? sels[i] : nors[i]);
            tabs[i].setTextColor(i == rangeType ? selColor : normalColor);
        }
    }

    /**
     * Same highlighting for the two-tab in/out switch: index 0 is the expense tab and index 1 is
     * the income tab.
     */
    private void updateInOutTabs(int inOutType) {
        selectedInOut = inOutType;
        TextView outTv = (TextView) ViewFinder.findCachedView(headerView, R.id.type_out);
        TextView inTv = (TextView) ViewFinder.findCachedView(headerView, R.id.type_in);
        TextView[] tabs = new TextView[]{outTv, inTv};
        com.skin.loader.SkinResources resources = SkinManager.getInstance().getResources();
        Drawable[] nors = new Drawable[]{resources.getDrawable("skin_bg_title_tab_left_nor"), resources.getDrawable("skin_bg_title_tab_right_nor")};
        Drawable[] sels = new Drawable[]{resources.getDrawable("skin_bg_title_tab_left_sel"), resources.getDrawable("skin_bg_title_tab_right_sel")};
        int selColor = resources.getColor("skin_color_text_third");
        int normalColor = resources.getColor("skin_color_text_second");
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setBackgroundDrawable(i == inOutType ? sels[i] : nors[i]);
            tabs[i].setTextColor(i == inOutType ? selColor : normalColor);
        }
    }

    @Override
    public void onDatePicked(int year, int month) {
        Analytics.onEvent(JZApp.getAppContext(), "form_date_picked", "报表-点击时间轴");
        // A year of -1 means all-time: the calendar goes to year 0 and rangeMode to 2. A month of
        // -1 selects the whole year; otherwise the 0-based month is used. Calendar.set(y, m, d)
        // leaves the time fields unchanged.
        if (year == -1) {
            calendar.set(0, 0, 1);
            rangeMode = 2;
        } else if (month == -1) {
            calendar.set(year, 0, 1);
            rangeMode = 1;
        } else {
            calendar.set(year, month, 1);
            rangeMode = 0;
        }
        // Picking a period ends any custom range; the reload picks the curve granularity
        // automatically and animates the pie.
        startDate = null;
        endDate = null;
        loadChartData(true, true);
    }

    /**
     * With both bounds set, hides the picker, shows the range as "yyyy-MM-dd ~ yyyy-MM-dd", turns
     * the icon into a delete action and sets rangeMode 3. Otherwise it restores the picker and
     * reapplies its current selection through onDatePicked, which resets rangeMode to 0, 1 or 2.
     */
    private void updateDateRange() {
        ImageView editIcon = (ImageView) ViewFinder.findCachedView(headerView, R.id.date_range_edit);
        FormMonthPickerView temPicker = (FormMonthPickerView) ViewFinder.findCachedView(headerView, R.id.date_picker);
        com.skin.loader.SkinResources resources = SkinManager.getInstance().getResources();
        if (startDate != null && endDate != null) {
            temPicker.setVisibility(View.GONE);
            ViewFinder.findCachedView(headerView, R.id.date_range_title).setVisibility(View.VISIBLE);
            Drawable delete = resources.getDrawable("skin_drawable_delete");
            // If the skin has no such drawable, the current icon stays.
            if (delete != null) {
                editIcon.setImageDrawable(delete);
            }
            TextView desc = (TextView) ViewFinder.findCachedView(headerView, R.id.date_range_title);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            desc.setText(sdf.format(startDate) + " ~ " + sdf.format(endDate));
            rangeMode = 3;
        } else {
            temPicker.setVisibility(View.VISIBLE);
            ViewFinder.findCachedView(headerView, R.id.date_range_title).setVisibility(View.GONE);
            Drawable date = resources.getDrawable("skin_drawable_date_edit");
            if (date != null) {
                editIcon.setImageDrawable(date);
            }
            FormMonthPickerView.MonthPosition defaultDate = temPicker.getCurrentDate();
            if (defaultDate != null) {
                onDatePicked(defaultDate.year, defaultDate.month);
            }
        }
        // Runs in both branches, so after the picker branch the chart loads once from onDatePicked
        // and again here.
        loadChartData(true, true);
    }

    private void loadTotals() {
        // Range type 3 with null dates is the same value loadChartData uses for all-time, so this
        // fills the top header with lifetime totals; index 0 is income and index 1 is expense.
        addSubscription(DataManager.getInstance().getChargeService().getInOutStatistics(this, null, 3,
                JZApp.getCurrentUser(), null, null)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<double[]>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("load user total failed!", e);
                    }

                    @Override
                    public void onNext(double[] totals) {
                        showTotals(totals);
                    }

                    private void showTotals(double[] totals) {
                        TextView totalIn = (TextView) findViewById(R.id.total_in);
                        TextView totalOut = (TextView) findViewById(R.id.total_out);
                        // A null result is shown as zero income and zero expense.
                        if (totals == null) {
                            totals = new double[2];
                        }
                        totalIn.setText(AppUtils.formatMoney(totals[0], false, false));
                        totalOut.setText(AppUtils.formatMoney(totals[1], false, false));
                    }
                }));
    }

    private void loadFirstChargeDate() {
        // If the user has no bills, the date falls back to now, so the picker's minimum becomes
        // the current month. Once this arrives, range editing and chart loading are enabled.
        addSubscription(DataManager.getInstance().getUserChargeService().getEarliestBillDate(getContext(), JZApp.getCurrentUser().getUserId(), null)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("readFirstChargeDate failed!", e);
                    }

                    @Override
                    public void onNext(Object o) {
                        showFirstChargeDate((Date) o);
                    }

                    private void showFirstChargeDate(Date date) {
                        if (date != null) {
                            firstChargeDate = date;
                        } else {
                            firstChargeDate = new Date();
                        }
                        // A local Calendar shadows the field, so setting the picker minimum does
                        // not disturb the selected period.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(firstChargeDate);
                        ((FormMonthPickerView) ViewFinder.findCachedView(headerView, R.id.date_picker)).setMinDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                    }
                }));
    }

    /**
     * Builds pie, totals and curve queries for the current mode and binds their combined result.
     * With autoRangeMode true, the curve granularity comes from the period: day for a month, month
     * for a year, and ChartDataUtil for custom and all-time ranges. Otherwise selectedTab is used.
     */
    private void loadChartData(boolean autoRangeMode, final boolean needAnimation) {
        if (firstChargeDate == null) {
            return;
        }
        final User currentUser = JZApp.getCurrentUser();
        Observable<List<PieItemData>> pieObs;
        Observable<double[]> userTotalsObs;
        Observable<List<FormCurveView.CurvePoint>> curveObs;
        int tepRangeType;
        Date tempStartFundDate;
        Date tempEndDate;
        final Calendar temPieDate;
        final Calendar temPieDateEnd;
        int realRangeType;
        // Captured now, so an in/out tap made while the queries are running does not change how
        // this result is labelled.
        final int inOut = selectedInOut;
        if (rangeMode == 1) {
            //某年
            tepRangeType = autoRangeMode ? 2 : selectedTab;
            Calendar startCal = Calendar.getInstance();
            // Year mode runs from January 1 at 00:00:01 to one year later minus a day, that is
            // December 31 at the same time; the pie uses realRangeType 2.
            startCal.set(calendar.get(Calendar.YEAR), 0, 1, 0, 0, 1);
            Date startDate = startCal.getTime();
            startCal.add(Calendar.YEAR, 1);
            startCal.add(Calendar.DAY_OF_MONTH, -1);
            tempStartFundDate = startDate;
            tempEndDate = startCal.getTime();
            temPieDate = calendar;
            temPieDateEnd = null;
            realRangeType = 2;
        } else if (rangeMode == 0) {
            //某月
            tepRangeType = autoRangeMode ? 0 : selectedTab;
            Calendar startCal = Calendar.getInstance();
            // Month mode runs from the 1st at 00:00:01 to the last day of the month; for February
            // in a non-leap year, March 1 minus one day gives February 28. The pie uses
            // realRangeType 1.
            startCal.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 1);
            Date startDate = startCal.getTime();
            startCal.add(Calendar.MONTH, 1);
            startCal.add(Calendar.DAY_OF_MONTH, -1);
            tempStartFundDate = startDate;
            tempEndDate = startCal.getTime();
            temPieDate = calendar;
            temPieDateEnd = null;
            realRangeType = 1;
        } else if (rangeMode == 3) {
            //用户自定义时间段
            realRangeType = 4;
            tempStartFundDate = startDate;
            tempEndDate = endDate;
            tepRangeType = autoRangeMode ? ChartDataUtil.getRangeType(tempStartFundDate, tempEndDate) : selectedTab;
            temPieDate = Calendar.getInstance();
            temPieDate.setTime(startDate);
            temPieDateEnd = Calendar.getInstance();
            temPieDateEnd.setTime(endDate);
        } else {
            //全部
            tempStartFundDate = firstChargeDate;
            tempEndDate = new Date();
            tepRangeType = autoRangeMode ? ChartDataUtil.getRangeType(tempStartFundDate, tempEndDate) : selectedTab;
            realRangeType = 3;
            temPieDate = Calendar.getInstance();
            temPieDate.setTime(tempStartFundDate);
            temPieDateEnd = Calendar.getInstance();
            temPieDateEnd.setTime(tempEndDate);
        }
        ChargeQueryService queryService = DataManager.getInstance().getChargeService();
        // The income/expense flag is inverted for the query: selectedInOut 1 (income) passes 0,
        // and 0 (expense) passes 1. The end calendar is non-null only in custom and all-time
        // modes.
        pieObs = queryService.getBillTypeStatistics(getContext().getApplicationContext(), temPieDate, realRangeType, currentUser, inOut == 1 ? 0 : 1, null, temPieDateEnd);

        userTotalsObs = queryService.getInOutStatistics(getContext().getApplicationContext(), temPieDate, realRangeType, currentUser, null, temPieDateEnd);

        // Final copies for the anonymous mappers below.
        final int typeCopy = tepRangeType;
        final Date startCopy = tempStartFundDate;
        final Date endCopy = tempEndDate;
        // Period summaries at the chosen granularity are gap-filled by ChartDataUtil, then turned
        // into curve points bounded by the same start and end.
        curveObs = queryService.loadChargeCategories(AllBooksTypeActivity.this, tepRangeType, currentUser, null, tempStartFundDate, tempEndDate, null)
                .map(new Func1<List<ChargePeriodSummary>, List<ChargePeriodSummary>>() {
                    @Override
                    public List<ChargePeriodSummary> call(List<ChargePeriodSummary> periodSummaries) {
                        return ChartDataUtil.fillMissingDates(typeCopy, periodSummaries);
                    }
                })
                .map(new Func1<List<ChargePeriodSummary>, List<FormCurveView.CurvePoint>>() {
                    @Override
                    public List<FormCurveView.CurvePoint> call(List<ChargePeriodSummary> periodSummaries) {
                        return ChartDataUtil.buildCurveData(typeCopy, periodSummaries, startCopy, endCopy);
                    }
                });
        final int rangeType = tepRangeType;
        // zip pairs each pie list with one totals array; a null totals array leaves both totals at
        // 0. If any of the three queries fails, onError only logs and the views keep their old
        // data.
        addSubscription(pieObs.zipWith(userTotalsObs, new Func2<List<PieItemData>, double[], ChartData>() {
            @Override
            public ChartData call(List<PieItemData> pieItemDatas, double[] userTolals) {
                ChartData chartData = new ChartData();
                chartData.bills = pieItemDatas;
                if (userTolals != null) {
                    chartData.incomeTotal = userTolals[0];
                    chartData.expenseTotal = userTolals[1];
                }
                return chartData;
            }
        })
                .zipWith(curveObs, new Func2<ChartData, List<FormCurveView.CurvePoint>, ChartData>() {
                    @Override
                    public ChartData call(ChartData chartData, List<FormCurveView.CurvePoint> curvePoints) {
                        chartData.curvePoints = curvePoints;
                        // Holds the curve granularity, not the period mode; bindChartData uses it
                        // to highlight the matching tab.
                        chartData.rangeMode = rangeType;
                        chartData.inOutType = inOut;
                        return chartData;
                    }
                })
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("load Charge data failed!", e);
                    }

                    @Override
                    public void onNext(Object o) {
                        showChartData((ChartData) o);
                    }

                    private void showChartData(ChartData chartData) {
                        bindChartData(chartData, needAnimation);
                    }
                }));
    }

    private void bindChartData(ChartData cd, boolean needAnimation) {
        FundFormPieView pieView = (FundFormPieView) ViewFinder.findCachedView(headerView, R.id.form_pie_view);
        // The copy becomes the list shared by the adapter and the pie; cd.bills must not be null,
        // because the ArrayList copy constructor rejects null.
        List<BillRecord> items = new ArrayList<BillRecord>(cd.bills);
        listAdapter.setData(items, false);
        pieView.setData(items, needAnimation);

        TextView totalInOutDesc = (TextView) ViewFinder.findCachedView(headerView, R.id.total_in_out_desc);
        TextView totalInOutMoney = (TextView) ViewFinder.findCachedView(headerView, R.id.total_in_out);
        // inOutType 1 shows the income label and income total; any other value shows the expense
        // label and expense total.
        if (cd.inOutType == 1) {
            totalInOutDesc.setText("总收入");
            totalInOutMoney.setText(AppUtils.formatMoney(cd.incomeTotal, false, false));
        } else {
            totalInOutDesc.setText("总支出");
            totalInOutMoney.setText(AppUtils.formatMoney(cd.expenseTotal, false, false));
        }
        // Formatted amounts longer than five characters drop from 16sp to 13sp; for example, a
        // seven-character string gets 13sp.
        if (totalInOutMoney.getText().length() > 5) {
            totalInOutMoney.setTextSize(13);
        } else {
            totalInOutMoney.setTextSize(16);
        }

        View pieTotal = ViewFinder.findCachedView(headerView, R.id.form_pie_total);

        View pieEmpty = ViewFinder.findCachedView(headerView, R.id.form_pie_empty);
        // An empty bill list hides the pie and its total and shows the empty placeholder instead.
        if (items.size() == 0) {
            pieView.setVisibility(View.GONE);
            pieTotal.setVisibility(View.GONE);
            pieEmpty.setVisibility(View.VISIBLE);
        } else {
            pieView.setVisibility(View.VISIBLE);
            pieTotal.setVisibility(View.VISIBLE);
            pieEmpty.setVisibility(View.GONE);
        }
        // Also overwrites selectedTab, so the setData call below draws the curve at the
        // granularity this load chose.
        updateTypeTabs(cd.rangeMode);
        FormCurveView curveView = (FormCurveView) ViewFinder.findCachedView(headerView, R.id.form_curve);
        View curveEmpty = ViewFinder.findCachedView(headerView, R.id.form_curve_empty);
        // A missing or empty point list shows the curve's empty placeholder.
        if (cd.curvePoints == null || cd.curvePoints.size() == 0) {
            curveEmpty.setVisibility(View.VISIBLE);
            curveView.setVisibility(View.GONE);
        } else {
            curveView.setData(cd.curvePoints, selectedTab);
            curveView.setVisibility(View.VISIBLE);
            curveEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the merged result of the three queries; the totals stay 0 when the totals query
     * returns null.
     */
    static class ChartData {
        double incomeTotal = 0;
        double expenseTotal = 0;
        List<PieItemData> bills;
        List<FormCurveView.CurvePoint> curvePoints;
        int rangeMode;
        int inOutType;
    }
}
