/*
 * Drives the reports screen: it tracks a statistics cycle picked on a month picker (all time, a
 * year or a month), an optional custom date range from a separate picker activity, and the
 * earliest bill date, and hands them to a pie or line chart child fragment through ChartUpdater.
 * Switching chart type builds a fresh child with the current values. Date picks, range edits and,
 * in range mode, a newly loaded earliest date push values into the existing child through
 * refreshChart. A custom range wins over the picked cycle whenever both its ends are set, and a
 * month-picker pick clears it. Event bus messages reload the earliest date, the books icon or the
 * title padding, and every date field is kept across recreation through the saved state.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import rx.Subscriber;
import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.AccountEvent;
import com.lormevio.accounting.event.BooksChangedEvent;
import com.lormevio.accounting.event.BusEvent;
import com.lormevio.accounting.event.DrawerOpenEvent;
import com.lormevio.accounting.event.StatusBarStyleChangedEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.loader.SkinManager;
import com.skin.loader.SkinResources;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Hosts exactly one chart child at a time in R.id.chart_container, and that child must implement
 * ChartUpdater.
 */
public class FormsFragment extends BaseStateFragment implements View.OnClickListener, FormMonthPickerView.OnMonthPickedListener {

    /**
     * Start and end of the custom range; the range counts as active only when both are non-null.
     */
    private Date dateRangeStart;
    private Date dateRangeEnd;
    private boolean showPieChart = true;
    private View rootView;
    private Date firstChargeDate; //首次记账时间
    /**
     * The day of month of this date encodes the cycle kind (1 = all, 2 = year, 3 = month); null
     * means nothing was picked yet, which getCycleType treats as all time.
     */
    private Date statisticsCycleDate;//统计周期
    private Logger logger = new Logger();
    /**
     * The chart child last committed by showChart; null until the first commit.
     */
    private ChartUpdater chartFragment;


    @Override
    int getLayoutId() {
        return R.layout.fragment_forms;
    }

    @Override
    void onInitViews(View rootView, @Nullable Bundle savedInstanceState) {
        // Kept so the event bus handler and the update helpers can reach the views and tell
        // whether the views exist yet.
        this.rootView = rootView;
        ((FormMonthPickerView) ViewFinder.findCachedView(rootView, R.id.date_picker)).setListener(this);
        ViewFinder.findCachedView(rootView, R.id.type_pie_chart).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.type_line_chart).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.account_books).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.date_range_title).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.date_range_edit).setOnClickListener(this);
        updateTitlePadding();
        if (savedInstanceState != null) {
            // getLong returns 0 for a key that was never written, and onSaveInstanceState writes
            // each date only when it is set, so a value of 0 or below means absent.
            long start = savedInstanceState.getLong("mDateRangeStart");
            if (start > 0) {
                dateRangeStart = new Date(start);
            }

            long end = savedInstanceState.getLong("mDateRangeEnd");
            if (end > 0) {
                dateRangeEnd = new Date(end);
            }

            showPieChart = savedInstanceState.getBoolean("currentShowPieChart", true);
            // The all-time cycle is a year-0 date with a negative time, so presence is checked
            // instead.
            if (savedInstanceState.containsKey("mStatisticsCycleDate")) {
                statisticsCycleDate = new Date(savedInstanceState.getLong("mStatisticsCycleDate"));
            }
            long first = savedInstanceState.getLong("mFirstChargeDate");
            if (first > 0) {
                firstChargeDate = new Date(first);
            }
            if (statisticsCycleDate != null && firstChargeDate != null) {
                // The picker keeps no state: it gets the restored pick, which it reports again
                // once loadFirstChargeDate sets its first month.
                FormMonthPickerView picker = (FormMonthPickerView) ViewFinder.findCachedView(rootView, R.id.date_picker);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(firstChargeDate);
                // Detaching the listener keeps any pick reported while the first month changes
                // from reaching onDatePicked, which would overwrite statisticsCycleDate and clear
                // the restored range.
                picker.setListener(null);
                picker.setMinDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                picker.setListener(this);
                calendar.setTime(statisticsCycleDate);
                int tag = calendar.get(Calendar.DAY_OF_MONTH);
                // Maps the cycle code back to picker arguments, for example a cycle date of
                // 2019-01-02 (code 2, year) gives setDefaultPos(2019, -1), and code 1 (all) gives
                // (-1, -1).
                picker.setDefaultPos(tag == 1 ? -1 : calendar.get(Calendar.YEAR), tag == 3 ? calendar.get(Calendar.MONTH) : -1);
            }
        }
        // Runs after the restore so a restored first date is kept instead of the placeholder, then
        // the query replaces it.
        loadFirstChargeDate();
        updateDateRangeViews();
        updateAccountBooksIcon();
        showChart(showPieChart);

        // Bus events may arrive before the views are bound, hence the rootView checks;
        // updateTitlePadding does its own check.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {

            @Override
            public void call(Object event) {
                if (event instanceof AccountEvent) {
                    if (rootView != null) {
                        loadFirstChargeDate();
                    }
                } else if (event instanceof UserChangedEvent) {
                    if (rootView != null) {
                        // A user change reloads the earliest date only when the event asks for a
                        // refresh, and only BusEvent type 1 does the same below.
                        if (((UserChangedEvent) event).needRefresh) {
                            loadFirstChargeDate();
                        }
                    }
                } else if (event instanceof BusEvent) {
                    if (rootView != null) {
                        if (((BusEvent) event).type == 1) {
                            loadFirstChargeDate();
                        }
                    }
                } else if (event instanceof BooksChangedEvent) {
                    if (rootView != null) {
                        updateAccountBooksIcon();
                    }
                } else if (event instanceof StatusBarStyleChangedEvent) {
                    updateTitlePadding();
                }
            }
        }));
    }

    @Override
    protected void onReload() {
        super.onReload();
        updateTitlePadding();
    }

    private void updateTitlePadding() {
        if (rootView != null) {
            View viewById = rootView.findViewById(R.id.form_title);
            // Assumes the host activity is a BaseActivity; with an immersive status bar the title
            // is pushed down by the status bar height so it is not drawn under the bar.
            if (((BaseActivity) getActivity()).isImmersiveStatusBar()) {
                viewById.setPadding(0, AppUtils.getStatusBarHeight(getContext()), 0, 0);
            } else {
                viewById.setPadding(0, 0, 0, 0);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (dateRangeStart != null) {
            outState.putLong("mDateRangeStart", dateRangeStart.getTime());
        }
        if (dateRangeEnd != null) {
            outState.putLong("mDateRangeEnd", dateRangeEnd.getTime());
        }
        outState.putBoolean("currentShowPieChart", showPieChart);
        // Saved whenever set, even for the all-time cycle whose time is negative, which is why the
        // restore checks for the key instead of the sign.
        if (statisticsCycleDate != null) {
            outState.putLong("mStatisticsCycleDate", statisticsCycleDate.getTime());
        }
        if (firstChargeDate != null) {
            outState.putLong("mFirstChargeDate", firstChargeDate.getTime());
        }
    }

    @Override
    public void onDatePicked(int year, int month) {
        Analytics.onEvent(JZApp.getAppContext(), "form_date_picked", "报表-点击时间轴");
        Calendar calendar = Calendar.getInstance();
        // the day of month encodes the picked cycle: 1 = all, 2 = whole year, 3 = single month
        if (year == -1) {
            // Calendar.set keeps the current time of day, so only year, month and day carry
            // meaning; year 0 marks the all-time cycle.
            calendar.set(0, 0, 1);
        } else if (month == -1) {
            calendar.set(year, 0, 2);
        } else {
            calendar.set(year, month, 3);
        }
        // The range views only need redrawing when a custom range was showing, because clearing it
        // brings the month picker back.
        boolean changed = (dateRangeEnd != null);

        statisticsCycleDate = calendar.getTime(); //用户指定时间
        // Both range ends are cleared so getCycleType falls back to the cycle just picked.
        dateRangeStart = null;
        dateRangeEnd = null;
        if (changed) {
            updateDateRangeViews();
        }

        refreshChart();
    }

    private void updateAccountBooksIcon() {
        JZImageView view = (JZImageView) ViewFinder.findCachedView(rootView, R.id.account_books);
        String icon = JZApp.getCurrentUser().getBooksType().getIcon();
        String color = JZApp.getCurrentUser().getBooksType().getColor();
        // An empty books color falls back to the card_1 resource color; a non-empty value goes to
        // Color.parseColor, which throws on a malformed color string.
        int colorInt = TextUtils.isEmpty(color) ? ContextCompat.getColor(getContext(), R.color.card_1) : Color.parseColor(color);
        JZImageView.ImageStateBuilder imageStateBuilder = new JZImageView.ImageStateBuilder();
        view.setImageState(imageStateBuilder.image(icon).imageColor(colorInt));
    }

    private void updateDateRangeViews() {
        ImageView dateRangeEdit = (ImageView) ViewFinder.findCachedView(rootView, R.id.date_range_edit);
        SkinResources resources = SkinManager.getInstance().getResources();
        FormMonthPickerView datePicker = (FormMonthPickerView) ViewFinder.findCachedView(rootView, R.id.date_picker);
        // In range mode the picker is hidden and the title shows the range, for example
        // "2020-01-05 ~ 2020-02-10", and the edit button takes the delete icon; a skin drawable
        // that is missing leaves the current image in place.
        if (dateRangeStart != null && dateRangeEnd != null) {
            datePicker.setVisibility(View.GONE);
            ViewFinder.findCachedView(rootView, R.id.date_range_title).setVisibility(View.VISIBLE);
            Drawable drawableDelete = resources.getDrawable("skin_drawable_delete");
            if (drawableDelete != null) {
                dateRangeEdit.setImageDrawable(drawableDelete);
            }
            TextView rangeTitle = (TextView) ViewFinder.findCachedView(rootView, R.id.date_range_title);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            rangeTitle.setText(dateFormat.format(dateRangeStart) + " ~ " + dateFormat.format(dateRangeEnd));
        } else {
            datePicker.setVisibility(View.VISIBLE);
            ViewFinder.findCachedView(rootView, R.id.date_range_title).setVisibility(View.GONE);
            Drawable dateEditDrawable = resources.getDrawable("skin_drawable_date_edit");
            if (dateEditDrawable != null) {
                dateRangeEdit.setImageDrawable(dateEditDrawable);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.date_range_edit:
                // The edit button toggles: with no range it opens the range picker, otherwise it
                // deletes the range and returns to the picked cycle.
                if (dateRangeStart == null) {
                    Analytics.onEvent(JZApp.getAppContext(), "form_date_custom", "报表-编辑饼图时间");
                    // firstChargeDate is dereferenced here, which relies on loadFirstChargeDate
                    // having set at least the placeholder date.
                    startActivityForResult(DataExportSegmentPickActivity.createIntent(getContext(), firstChargeDate.getTime(), -1, "自定义时间"), REQUEST_PICK_DATE_RANGE);
                } else {
                    Analytics.onEvent(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");
                    dateRangeEnd = null;
                    dateRangeStart = null;
                    updateDateRangeViews();
                    refreshChart();
                }
                break;
            case R.id.date_range_title:
                // Tapping the range title always reopens the picker to edit the current range,
                // with no delete branch.
                startActivityForResult(DataExportSegmentPickActivity.createIntent(getContext(), firstChargeDate.getTime(), -1, "自定义时间"), REQUEST_PICK_DATE_RANGE);
                break;
            case R.id.account_books:
                Analytics.onEvent(getContext(), "forms_open_account_books", "报表-打开账本");
                // The books drawer is opened by whoever listens for DrawerOpenEvent on the bus.
                JZApp.getEBus().post(new DrawerOpenEvent());
                break;
            case R.id.type_pie_chart:
                showChart(true);
                break;
            case R.id.type_line_chart:
                showChart(false);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICK_DATE_RANGE) {
            // A missing start defaults to the earliest bill date and a missing end to now; a value
            // of 0 or below becomes null, which leaves range mode off because both ends are
            // required.
            long start = data.getLongExtra("RESULT_START_DATE", firstChargeDate.getTime());
            long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
            dateRangeStart = start > 0 ? new Date(start) : null;
            dateRangeEnd = end > 0 ? new Date(end) : null;
            updateDateRangeViews();
            refreshChart();
        }

        // The super call runs for every result, including ones this method already handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showChart(boolean showPieChart) {
        this.showPieChart = showPieChart;
        TextView typePieChart = (TextView) ViewFinder.findCachedView(rootView, R.id.type_pie_chart);
        TextView typeLineChart = (TextView) ViewFinder.findCachedView(rootView, R.id.type_line_chart);
        SkinResources resources = SkinManager.getInstance().getResources();
        int selColor = resources.getColor("skin_color_text_third");
        int unselColor = resources.getColor("skin_color_text_second");
        // The selected tab gets the third text color and a selected background, the other tab the
        // second color and a normal background.
        if (showPieChart) {
            typePieChart.setTextColor(selColor);
            typeLineChart.setTextColor(unselColor);
            Drawable drawable1 = resources.getDrawable("skin_bg_title_tab_left_sel");
            Drawable drawable2 = resources.getDrawable("skin_bg_title_tab_right_nor");
            typeLineChart.setBackgroundDrawable(drawable2);
            typePieChart.setBackgroundDrawable(drawable1);
        } else {
            typePieChart.setTextColor(unselColor);
            typeLineChart.setTextColor(selColor);
            Drawable drawable1 = resources.getDrawable("skin_bg_title_tab_left_nor");
            Drawable drawable2 = resources.getDrawable("skin_bg_title_tab_right_sel");
            typeLineChart.setBackgroundDrawable(drawable2);
            typePieChart.setBackgroundDrawable(drawable1);
        }
        int cycleType = getCycleType();
        Date cycleDate = getCycleStartDate(cycleType);
        // A new child is built on every call, so toggling chart type discards the old chart and
        // starts the new one from the current fields.
        chartFragment = (ChartUpdater) (showPieChart
                ? FormsPieFragment.newInstance(firstChargeDate, cycleDate, dateRangeEnd, cycleType)
                : FormsLineFragment.newInstance(firstChargeDate, cycleDate, dateRangeEnd, cycleType));
        try {
            // commitNow applies the swap at once so chartFragment and the shown child match before
            // refreshChart can run; a failed commit is only logged.
            getChildFragmentManager().beginTransaction().replace(R.id.chart_container, (Fragment) chartFragment).commitNow();
        } catch (Exception e) {
            logger.d("change fragment failed!", e);
        }

    }

    private void refreshChart() {
        // Does nothing before the first showChart; otherwise it reuses the live child instead of
        // replacing it.
        if (chartFragment != null) {
            int cycleType = getCycleType();
            Date cycleDate = getCycleStartDate(cycleType);
            // cycleEnd is dateRangeEnd, so it is null for every cycle except the custom range.
            chartFragment.updateChart(firstChargeDate, cycleDate, dateRangeEnd, cycleType);
        }
    }

    // 0 = month, 1 = year, 2 = all, 3 = custom range
    private int getCycleType() {
        // Defaults to all time when nothing is picked; a complete custom range takes priority over
        // the picked cycle, for example a cycle date with day 3 and no range gives 0 (month).
        int type = 2;
        if (dateRangeStart != null && dateRangeEnd != null) {
            type = 3;
        } else if (statisticsCycleDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(statisticsCycleDate);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            if (day == 1) {
                type = 2;
            } else if (day == 2) {
                type = 1;
            } else {
                type = 0;
            }
        }
        return type;
    }

    private Date getCycleStartDate(int cycleType) {
        Date startDate;
        if (cycleType == 3) {
            startDate = dateRangeStart;
        } else if (cycleType == 2) {
            // For all time this is the year-0 marker date, or null when nothing has been picked.
            startDate = statisticsCycleDate;
        } else {
            Calendar cycleCalendar = Calendar.getInstance();
            cycleCalendar.setTime(statisticsCycleDate);
            // Month and year cycles start on day 1, for example a month cycle stored as 2020-03-03
            // gives 2020-03-01 and a year cycle stored as 2020-01-02 gives 2020-01-01, with the
            // time of day left as stored.
            cycleCalendar.set(Calendar.DAY_OF_MONTH, 1);
            startDate = cycleCalendar.getTime();
        }
        return startDate;
    }

    private void loadFirstChargeDate() {
        // A placeholder (December 1, 2015, since months start at 0) keeps firstChargeDate non-null
        // for onClick and onActivityResult until the query returns.
        if (firstChargeDate == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(2015, 11, 1);
            firstChargeDate = calendar.getTime();
        }
        String userId = JZApp.getCurrentUser().getUserId();
        String booksId = JZApp.getCurrentUser().getBooksType().getBooksId();

        // The earliest bill date is queried for the current user and books; each new call adds
        // another subscription, and an error only logs and keeps the previous date.
        addSubscription(DataManager.getInstance().getUserChargeService().getEarliestBillDate(getContext(), userId, booksId)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Subscriber<Date>() {

                    @Override
                    public void onNext(Date date) {
                        handleFirstChargeDate(date);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("readFirstChargeDate failed!", e);
                    }

                    public void handleFirstChargeDate(Date date) {
                        if (date == null) {
                            // With no bills yet, today becomes the earliest date, so the picker
                            // starts at the current month.
                            date = new Date();
                        }
                        firstChargeDate = date;
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        FormMonthPickerView datePicker = (FormMonthPickerView) ViewFinder.findCachedView(rootView, R.id.date_picker);
                        // The picker cannot go back before the month of the earliest bill.
                        datePicker.setMinDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                        // The chart is refreshed with the new first date here only while a custom
                        // range is active.
                        if (getCycleType() == 3) {
                            refreshChart();
                        }
                    }
                }));
    }

    static final String DATE_RANGE_START_KEY = "PARAM_DATE_RANGE_START"; //区间的开始日期
    static final String DATE_RANGE_END_KEY = "PARAM_DATE_RANGE_END"; //区间的结束日期
    static final String STATISTICS_CYCLE_KEY = "PARAM_STATISTICS_CYCLE"; //统计周期
    static final String CHARGE_START_KEY = "PARAM_CHARGE_START"; //首次记账时间
    /**
     * Request code that onActivityResult matches to accept a range from
     * DataExportSegmentPickActivity.
     */
    static final int REQUEST_PICK_DATE_RANGE = 34;

    /**
     * Implemented by the pie and line chart fragments so this fragment can push new dates without
     * replacing them; cycleType uses the codes from getCycleType.
     */
    interface ChartUpdater {

        void updateChart(Date chargeStart, Date cycleStart, Date cycleEnd, int cycleType);
    }
}
