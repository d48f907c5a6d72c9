/*
 * Shows one category's amounts over time as a curve chart with a list of periods beneath it, for a
 * chosen month, year, all time or custom date range. Arguments are read first, then the views are
 * wired, then the earliest bill date is fetched to bound the month picker. Each picker, cycle tab
 * or range change updates `dateMode`, `cycleMode` and the range fields, then calls
 * `loadChartData`. `loadChartData` builds `ProportionItem`s that feed the curve, the summary texts
 * and `chartItems`. A range selected on the curve filters `chartItems` into the list adapter.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import rx.Subscriber;
import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FormCurveAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.AccountEvent;
import com.lormevio.accounting.event.BusEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.data.ChargePeriodSummary;
import com.lormevio.accounting.data.ProportionItem;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ChartDataUtil;
import com.lormevio.accounting.ui.FormItemCurveView;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.skin.loader.SkinManager;
import com.skin.loader.SkinResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class FormCurveItemActivity extends BaseActivity implements View.OnClickListener, FormItemCurveView.OnCurveRangeListener, FormMonthPickerView.OnMonthPickedListener {
    /**
     * Keys for the extras read back in `readArguments` and `applyToolbarSkin`; the date range and
     * cycle extras use literal keys shared by `createIntent` and `readArguments`.
     */
    static final String EXTRA_BILL_ID = "PARAM_BILL_ID";
    static final String EXTRA_BILL_NAME = "PARAM_BILL_NAME";
    static final String EXTRA_BILL_COLOR = "PARAM_BILL_COLOR";
    static final String EXTRA_RECORD_TYPE = "PARAM_RECORD_TYPE";
    static final String EXTRA_CURRENT_PICKER_DATE = "PARAM_CURRENT_PICKER_DATE";

    private View rootView;
    /**
     * Bucket size of the chart: 0 day, 1 week, 2 month, matching the order of the three cycle tabs
     * in `setCycleMode`.
     */
    private int cycleMode;
    /**
     * Period kind: 0 one month, 1 one year, 2 all time since `firstChargeDate`, 3 custom range in
     * `dateRangeStart`/`dateRangeEnd`; `onDatePicked` and `onActivityResult` set it.
     */
    private int dateMode;
    private String billId;
    /**
     * Earliest bill date for this category; it bounds the picker and the custom range dialog and
     * is the start of the all-time period.
     */
    private Date firstChargeDate;
    private Date pickerDate;
    private Date dateRangeStart;
    private Date dateRangeEnd;
    private List<ProportionItem> chartItems = new ArrayList<>(0);
    private FormCurveAdapter adapter;
    /**
     * Mode restored when a custom range is deleted; it starts at all time and is only ever set to
     * a non-custom mode.
     */
    private int lastDateMode = 2;
    /**
     * Set when a bus event makes the data stale, so that a null earliest date in
     * `handleFirstChargeDate` closes the screen instead of falling back to today.
     */
    private boolean reloadPending;

    /**
     * Null dates are stored as -1. The picker date travels in the range-start slot, and
     * `readArguments` moves it into `pickerDate` unless the mode is custom (3).
     */
    public static Intent createIntent(Context context, int dateMode, Date currentPickerDate, @Nullable Date calendarDate, String classifyId, String className, int classifyColor, int recordType) {
        Intent intent = new Intent(context, FormCurveItemActivity.class);
        intent.putExtra("PARAM_STATISTICS_CYCLE", dateMode);
        intent.putExtra("PARAM_DATE_RANGE_START", currentPickerDate == null ? -1 : currentPickerDate.getTime());
        intent.putExtra("PARAM_DATE_RANGE_END", calendarDate == null ? -1 : calendarDate.getTime());
        intent.putExtra(EXTRA_BILL_ID, classifyId);
        intent.putExtra(EXTRA_BILL_NAME, className);
        intent.putExtra(EXTRA_BILL_COLOR, classifyColor);
        intent.putExtra(EXTRA_RECORD_TYPE, recordType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the layout is wired, because `applyToolbarSkin` and `applyBackground`
        // read `pickerDate`, `dateMode` and the range fields it sets.
        readArguments(savedInstanceState);
        setContentView(R.layout.activity_form_curve_item);
        applyToolbarSkin();
        applyBackground();
        // Installs the default `firstChargeDate`, so the range dialogs in `onClick` never see
        // null, and starts fetching the real earliest bill date.
        unsubscribeAll();
        // Any account change, a user change flagged as changed, or a bus event of type 1 marks the
        // data stale and fetches the earliest date again; the `rootView` check skips events that
        // arrive before the layout exists.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof AccountEvent) {
                    if (rootView != null) {
                        reloadPending = true;
                        unsubscribeAll();
                    }
                } else if (o instanceof UserChangedEvent) {
                    if (rootView != null && ((UserChangedEvent) o).changed) {
                        reloadPending = true;
                        unsubscribeAll();
                    }
                } else if (o instanceof BusEvent) {
                    if (rootView != null && ((BusEvent) o).type == 1) {
                        reloadPending = true;
                        unsubscribeAll();
                    }
                }
            }
        }));
    }

    private void readArguments(Bundle savedInstanceState) {
        // A restored state stores only non-null dates, so a missing key reads as 0 and becomes
        // null through the `e > 0` checks.
        if (savedInstanceState != null) {
            long e = savedInstanceState.getLong("mDateRangeStart");
            dateRangeStart = e > 0 ? new Date(e) : null;
            e = savedInstanceState.getLong("mDateRangeEnd");
            dateRangeEnd = e > 0 ? new Date(e) : null;
            e = savedInstanceState.getLong("dFirst");
            firstChargeDate = e > 0 ? new Date(e) : null;
            dateMode = savedInstanceState.getInt("mCycle");
            // Without a saved picker date this falls back to the intent extra; -1 from either
            // source leaves `pickerDate` null.
            e = savedInstanceState.getLong("mPickerDate", getIntent().getLongExtra(EXTRA_CURRENT_PICKER_DATE, -1));
            pickerDate = e != -1 ? new Date(e) : null;
        } else {
            long dateStart = getIntent().getLongExtra("PARAM_DATE_RANGE_START", -1);
            long dateEnd = getIntent().getLongExtra("PARAM_DATE_RANGE_END", -1);
            dateMode = getIntent().getIntExtra("PARAM_STATISTICS_CYCLE", -1);
            dateRangeStart = dateStart == -1 ? null : new Date(dateStart);
            dateRangeEnd = dateEnd == -1 ? null : new Date(dateEnd);
            // Outside custom mode the start extra carries the picker date, so it is moved out and
            // the range is left empty; `applyBackground` then shows the picker.
            if (dateMode != 3) {
                pickerDate = dateRangeStart;
                dateRangeStart = null;
            }
        }
        billId = getIntent().getStringExtra(EXTRA_BILL_ID);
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
        if (firstChargeDate != null) {
            outState.putLong("dFirst", firstChargeDate.getTime());
        }
        // Saved as `dateMode` under this key, matching what `readArguments` reads back.
        outState.putInt("mCycle", dateMode);
        if (pickerDate != null) {
            outState.putLong("mPickerDate", pickerDate.getTime());
        }
    }

    private void applyToolbarSkin() {
        rootView = findViewById(R.id.rootView);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getIntent().getStringExtra(EXTRA_BILL_NAME));
        View header1 = ViewFinder.findCachedView(rootView, R.id.list_header);
        View header2 = ViewFinder.findCachedView(rootView, R.id.list_header2);
        ListView listView = (ListView) ViewFinder.findCachedView(rootView, R.id.form_list);
        // Both headers are detached from the layout and added to the list; header2 goes in first,
        // so it sits above header1, and item positions shift by the header count.
        listView.addHeaderView(AppUtils.removeFromParent(header2));
        listView.addHeaderView(AppUtils.removeFromParent(header1));
        ViewFinder.findCachedView(rootView, R.id.cycle_day).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.cycle_week).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.cycle_month).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.date_range_title).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.date_range_edit).setOnClickListener(this);
        ViewFinder.findCachedView(rootView, R.id.axis_help).setOnClickListener(this);
        adapter = new FormCurveAdapter(getContext());
        adapter.setBarColor(getIntent().getIntExtra(EXTRA_BILL_COLOR, Color.RED));
        listView.setAdapter(adapter);
        FormMonthPickerView datePickerView = (FormMonthPickerView) ViewFinder.findCachedView(rootView, R.id.date_picker);
        datePickerView.setListener(this);
        // The picker only needs restoring for month, year or all-time modes; mode 0 selects year
        // and month, mode 1 selects the year alone with month -1, and anything else selects the
        // all-time slot.
        if (pickerDate != null && dateMode != 3) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(pickerDate);
            // 还原当时选择状态
            if (dateMode == 1) {
                datePickerView.setDefaultPos(calendar.get(Calendar.YEAR), -1);
            } else if (dateMode == 0) {
                datePickerView.setDefaultPos(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
            } else {
                datePickerView.setDefaultPos(-1, -1);
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int headerCount = listView.getHeaderViewsCount();
                // The position includes header rows, so subtracting the header count and checking
                // against `adapter.getCount()` ignores clicks on headers or footers.
                int pos = position - headerCount;
                if (pos >= 0 && pos < adapter.getCount()) {
                    Analytics.onEvent(getContext(), "forms_item_detail", "分类折线图-点击流水");
                    ProportionItem item = (ProportionItem) adapter.getData().get(pos);
                    // The bar color string and `billId` are passed together with the clicked
                    // item's start and end dates, so the next screen covers exactly that one
                    // period.
                    String bookId = AppUtils.formatColor(adapter.getBarColor());
                    Intent intent = FormBillFlowActivity.createIntent(getContext(), bookId, billId,
                            3, item.getStartDate(), item.getEndDate(), false);
                    startActivity(intent);
                }
            }
        });
        FormItemCurveView cv = (FormItemCurveView) ViewFinder.findCachedView(rootView, R.id.form_curve);
        cv.setListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cycle_day:
                Analytics.onEvent(getContext(), "forms_classify_cycle_day", "分类折线图-日");
                // Each cycle tab loads with `autoAdjust` false, so the cycle the user chose is
                // kept instead of one derived from the period.
                setCycleMode(0);
                loadChartData(false);
                break;
            case R.id.cycle_week:
                Analytics.onEvent(getContext(), "forms_classify_cycle_week", "分类折线图-周");
                setCycleMode(1);
                loadChartData(false);
                break;
            case R.id.cycle_month:
                Analytics.onEvent(getContext(), "forms_classify_cycle_month", "分类折线图-月");
                setCycleMode(2);
                loadChartData(false);
                break;
            case R.id.date_range_title:
                startActivityForResult(DataExportSegmentPickActivity.createIntent(
                        getContext(), firstChargeDate.getTime(), -1, "自定义时间"), FormsFragment.REQUEST_PICK_DATE_RANGE);
                break;
            case R.id.date_range_edit:
                // The same button either opens the range picker, when no custom range is set, or
                // deletes the range, restores the mode used before it, and reloads with the cycle
                // picked automatically.
                if (dateRangeStart == null) {
                    Analytics.onEvent(JZApp.getAppContext(), "form_item_date_custom", "分类折线图-编辑时间");
                    startActivityForResult(DataExportSegmentPickActivity.createIntent(
                            getContext(), firstChargeDate.getTime(), -1, "自定义时间"), FormsFragment.REQUEST_PICK_DATE_RANGE);
                } else {
                    Analytics.onEvent(JZApp.getAppContext(), "form_date_custom_delete", "报表-删除自定义饼图时间");
                    dateRangeStart = dateRangeEnd = null;
                    dateMode = lastDateMode;
                    applyBackground();
                    loadChartData(true);
                }
                break;
            case R.id.axis_help:
                // The help toggle only makes sense in week cycle, the only mode in which
                // `setCycleMode` shows its icon.
                if (cycleMode != 1) {
                    helper.d("onClick help with illegal state!");
                    break;
                }
                View msgView = ViewFinder.findCachedView(rootView, R.id.axis_help_msg);
                msgView.setVisibility(msgView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
        }
    }

    @Override
    public void onDatePicked(int year, int month) {
        Analytics.onEvent(JZApp.getAppContext(), "form_date_picked", "报表-点击时间轴");
        // Captured before the range is cleared: if a custom range was showing, the header must
        // swap back from the range title to the picker.
        boolean doReload = dateRangeEnd != null;
        Calendar calendar = Calendar.getInstance();
        // `year` -1 selects all time and `month` -1 selects a whole year. The all-time date is a
        // placeholder that `loadChartData` never reads in mode 2. Months are zero-based as in
        // `Calendar`, matching `setDefaultPos`.
        if (year == -1) {
            calendar.set(0, 0, 1);
            dateMode = 2;
        } else if (month == -1) {
            calendar.set(year, 0, 1);
            dateMode = 1;
        } else {
            calendar.set(year, month, 1);
            dateMode = 0;
        }
        pickerDate = calendar.getTime();
        dateRangeStart = dateRangeEnd = null;
        if (doReload) {
            applyBackground();
        }
        loadChartData(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == FormsFragment.REQUEST_PICK_DATE_RANGE) {
            // 日期选择完成
            long startTime = data.getLongExtra("RESULT_START_DATE",
                    firstChargeDate == null ? -1 : firstChargeDate.getTime());
            // A missing start falls back to `firstChargeDate` and a missing end to now; a value
            // that is not positive leaves that end null, which `applyBackground` treats as having
            // no range.
            long endTime = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
            dateRangeStart = startTime > 0 ? new Date(startTime) : null;
            dateRangeEnd = endTime > 0 ? new Date(endTime) : null;
            // 清空时间才有用,以后需要恢复这个时间
            if (dateMode != 3) {
                // Only a non-custom mode is remembered, so picking a second custom range does not
                // overwrite it with 3.
                lastDateMode = dateMode;
            }
            dateMode = 3;
            applyBackground();
            loadChartData(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void applyBackground() {
        ImageView dateRangeEdit = (ImageView) ViewFinder.findCachedView(rootView, R.id.date_range_edit);
        SkinResources skinResources = SkinManager.getInstance().getResources();
        FormMonthPickerView datePickerView = (FormMonthPickerView) ViewFinder.findCachedView(rootView, R.id.date_picker);
        // A range counts only when both ends are set; otherwise the month picker shows and the
        // button gets the edit icon. A skin drawable that is missing leaves the current icon
        // unchanged.
        if (dateRangeStart == null || dateRangeEnd == null) {
            datePickerView.setVisibility(View.VISIBLE);
            ViewFinder.findCachedView(rootView, R.id.date_range_title).setVisibility(View.GONE);
            Drawable daw = skinResources.getDrawable("skin_drawable_date_edit");
            if (daw != null) {
                dateRangeEdit.setImageDrawable(daw);
            }
        } else {
            datePickerView.setVisibility(View.GONE);
            ViewFinder.findCachedView(rootView, R.id.date_range_title).setVisibility(View.VISIBLE);
            Drawable daw = skinResources.getDrawable("skin_drawable_delete");
            if (daw != null) {
                dateRangeEdit.setImageDrawable(daw);
            }
            TextView tv = (TextView) ViewFinder.findCachedView(rootView, R.id.date_range_title);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            // Renders the inclusive range as two `yyyy-MM-dd` dates joined by " ~ ".
            tv.setText(format.format(dateRangeStart) + " ~ " + format.format(dateRangeEnd));
        }
    }

    private void unsubscribeAll() {
        if (firstChargeDate == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(2015, 11, 1); // 默认为2015年12月1日
            firstChargeDate = calendar.getTime();
        }
        String userId = JZApp.getCurrentUser().getUserId();
        String booksId = JZApp.getCurrentUser().getBooksType().getBooksId();
        // Asks for the earliest bill date of the current user, book and `billId` and delivers it
        // through `workerThreadChange`; errors are only logged, so the default date remains.
        addSubscription(DataManager.getInstance().getUserChargeService().getEarliestBillDate(getContext(), userId, booksId, billId)
                .compose(JZApp.<Date>workerThreadChange())
                .subscribe(new Subscriber<Date>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        helper.d("readFirstChargeDate failed!", e);
                    }

                    @Override
                    public void onNext(Date date) {
                        handleFirstChargeDate(date);
                    }

                    private void handleFirstChargeDate(Date date) {
                        // Null means the category has no bills; after a bus event that closes the
                        // screen, otherwise today is used so the picker still has a lower bound.
                        if (date == null) {
                            if (reloadPending) {
                                finish();
                                return;
                            }
                            date = new Date();
                        }
                        reloadPending = false;
                        firstChargeDate = date;
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        FormMonthPickerView datePickerView = (FormMonthPickerView) ViewFinder.findCachedView(rootView, R.id.date_picker);
                        // Limits the picker to the year and month of the earliest bill.
                        datePickerView.setMinDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                        // Only a custom range is reloaded here; the other modes are not reloaded
                        // by this callback.
                        if (dateMode == 3) {
                            loadChartData(true);
                        }
                    }
                }));
    }

    private void loadChartData(boolean autoAdjust) {
        Date dateStart, dateEnd;
        // Starts from the current cycle; with `autoAdjust` a cycle is derived from the period:
        // year to month buckets (2), month to week buckets (1), and custom or all-time ranges
        // through `ChartDataUtil.getRangeType`.
        int finalCycle = cycleMode;
        if (dateMode == 1) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(pickerDate);
            // The year runs from Jan 1 at 00:00:01 to exactly one year later; milliseconds keep
            // the value from the current time because `set` does not touch them.
            startCal.set(startCal.get(Calendar.YEAR), 0, 1, 0, 0, 1);
            dateStart = startCal.getTime();
            startCal.add(Calendar.YEAR, 1);
            dateEnd = startCal.getTime();
            if (autoAdjust) {
                finalCycle = 2;
            }
        } else if (dateMode == 0) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(pickerDate);
            startCal.set(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), 1, 0, 0, 1);
            dateStart = startCal.getTime();
            // 结束日期为当月最后一天
            startCal.add(Calendar.MONTH, 1);
            startCal.add(Calendar.DATE, -1);
            dateEnd = startCal.getTime();
            if (autoAdjust) {
                finalCycle = 1;
            }
        } else if (dateMode == 3) {
            dateStart = dateRangeStart;
            dateEnd = dateRangeEnd;
            if (autoAdjust) {
                finalCycle = ChartDataUtil.getRangeType(dateStart, dateEnd);
            }
        } else {
            // All time runs from the earliest bill, or now while it is unknown, up to now.
            dateStart = firstChargeDate == null ? new Date() : firstChargeDate;
            dateEnd = new Date();
            if (autoAdjust) {
                finalCycle = ChartDataUtil.getRangeType(dateStart, dateEnd);
            }
        }
        if (autoAdjust && finalCycle != cycleMode) {
            setCycleMode(finalCycle);
        }
        // Final copies let the mapping and subscriber callbacks use the period and cycle of this
        // particular call.
        final int cycle = finalCycle;
        final Date startDate = dateStart;
        final Date endDate = dateEnd;
        final User user = JZApp.getCurrentUser();
        // Loads per-period summaries, fills periods with no summary through `fillMissingDates`,
        // then converts them into `ProportionItem`s that are bounded by the start and end dates.
        addSubscription(DataManager.getInstance().getChargeService()
                .loadChargeCategories(getContext(), cycle, user, user.getBooksType().getBooksId(), dateStart, dateEnd, billId)
                .map(new Func1<List<ChargePeriodSummary>, List<ChargePeriodSummary>>() {
                    @Override
                    public List<ChargePeriodSummary> call(List<ChargePeriodSummary> summaries) {
                        return ChartDataUtil.fillMissingDates(cycle, summaries);
                    }
                })
                .map(new Func1<List<ChargePeriodSummary>, List<ProportionItem>>() {
                    @Override
                    public List<ProportionItem> call(List<ChargePeriodSummary> summaries) {
                        return ChartDataUtil.buildProportionData(cycle, summaries, startDate, endDate);
                    }
                })
                .compose(JZApp.<List<ProportionItem>>workerThreadChange())
                .subscribe(new Subscriber<List<ProportionItem>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        helper.d("loadChartData failed!", e);
                    }

                    @Override
                    public void onNext(List<ProportionItem> items) {
                        // When data is present, `chartItems` is replaced here so
                        // `onCurveRangeSelected` indexes the same list the curve was built from.
                        // When empty, the chart list is hidden and the adapter and `chartItems`
                        // are cleared.
                        if (items != null && items.size() != 0) {
                            ViewFinder.findCachedView(rootView, R.id.empty_form).setVisibility(View.GONE);
                            ViewFinder.findCachedView(rootView, R.id.form_list).setVisibility(View.VISIBLE);
                            updateCurve(items, cycle);
                            chartItems.clear();
                            chartItems.addAll(items);
                            updateSummary(items);
                        } else {
                            ViewFinder.findCachedView(rootView, R.id.empty_form).setVisibility(View.VISIBLE);
                            ViewFinder.findCachedView(rootView, R.id.form_list).setVisibility(View.GONE);
                            adapter.clear();
                            chartItems.clear();
                        }
                    }
                }));
    }

    private void updateSummary(List<ProportionItem> items) {
        // Only positive amounts count toward the sum, count and max; e.g. amounts 0, 30, 50 give a
        // total of 80, count 2, average 40 and max 50. With no positive amount the average stays 0
        // and the max stays `Double.MIN_VALUE`.
        double avgVal = 0, maxVal = Double.MIN_VALUE, monthSum = 0;
        int avgCnt = 0;
        for (ProportionItem prop : items) {
            double val = prop.getMoney();
            if (val > 0) {
                monthSum += val;
                avgCnt++;
                if (val > maxVal) {
                    maxVal = val;
                }
            }
        }
        if (avgCnt > 0) {
            avgVal = monthSum / avgCnt;
        }
        // 设置统计数据
        TextView avgTV = (TextView) ViewFinder.findCachedView(rootView, R.id.range_avg_money);
        TextView maxTV = (TextView) ViewFinder.findCachedView(rootView, R.id.range_max_money);
        TextView totalTV = (TextView) ViewFinder.findCachedView(rootView, R.id.range_total_money);
        SkinResources skinResources = SkinManager.getInstance().getResources();
        int greyColor = skinResources.getColor("skin_color_text_third");
        int darkColor = skinResources.getColor("skin_color_text_primary");
        // Record type 0 labels the average as expense, any other value as income; the unit label
        // follows `cycleMode`, with week for 1, month for 2 and day otherwise.
        int typeInc = getIntent().getIntExtra(EXTRA_RECORD_TYPE, 0);
        String avgLabel = typeInc == 0 ? "支出" : "收入";
        String modeLabel = cycleMode == 1 ? "周" :
                cycleMode == 2 ? "月" : "日";
        avgTV.setText(buildSummarySpan(avgVal, modeLabel + "均" + avgLabel, darkColor));
        maxTV.setText(buildSummarySpan(maxVal, "最大值", darkColor));
        totalTV.setText(buildSummarySpan(monthSum, "合计", greyColor));
    }

    @Override
    public void onCurveRangeSelected(int mode, int startIdx, int endIdx) {
        int len = chartItems.size();
        // Clamps the start to a valid index and turns the inclusive end into an exclusive bound.
        // E.g. with 10 items, start 3 and end 5 take items 3, 4 and 5. An empty list gives an
        // empty range.
        startIdx = Math.max(0, Math.min(startIdx, len - 1));
        endIdx = Math.max(0, Math.min(endIdx + 1, len));
        List<ProportionItem> tmp = chartItems.subList(startIdx, endIdx);
        List<ProportionItem> result = new LinkedList<>();
        for (ProportionItem prop : tmp) {
            if (prop.getMoney() > 0) {
                // Only positive amounts are listed, and inserting each at the front reverses the
                // order so the latest period comes first.
                result.add(0, prop);
            }
        }
        adapter.setData(result, false, mode);
    }

    private CharSequence buildSummarySpan(double sum, String title, int numColor) {
        String str = AppUtils.formatMoney(sum, false, false);
        SpannableString content = new SpannableString(str + "\n" + title);
        // The amount on the first line gets the given color and an 18dp size; the title on the
        // second line keeps the view's own style.
        content.setSpan(new ForegroundColorSpan(numColor), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setSpan(new AbsoluteSizeSpan(18, true), 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return content;
    }

    private void updateCurve(List<ProportionItem> items, final int cycle) {
        addSubscription(Observable.from(items)
                .map(new Func1<ProportionItem, FormItemCurveView.CurveEntry>() {
                    @Override
                    public FormItemCurveView.CurveEntry call(ProportionItem item) {
                        // Each point gets two axis labels for its period from
                        // `ChartDataUtil.getRangeLabels` at the given cycle, plus its amount,
                        // collected into one list for the curve view.
                        String[] labels = ChartDataUtil.getRangeLabels(cycle, item.getStartDate(), item.getEndDate());
                        return new FormItemCurveView.CurveEntry(labels[0], labels[1], item.getMoney());
                    }
                })
                .toList()
                .compose(JZApp.<List<FormItemCurveView.CurveEntry>>workerThreadChange())
                .subscribe(new Subscriber<List<FormItemCurveView.CurveEntry>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        helper.d("updateChartData failed!", e);
                    }

                    @Override
                    public void onNext(List<FormItemCurveView.CurveEntry> curveEntries) {
                        showCurve(curveEntries);
                    }

                    private void showCurve(List<FormItemCurveView.CurveEntry> items) {
                        FormItemCurveView cv = (FormItemCurveView) ViewFinder.findCachedView(rootView, R.id.form_curve);
                        // Draws the curve in the same bar color as the list.
                        cv.setData(items, adapter.getBarColor(), cycle);
                    }
                }));
    }

    private void setCycleMode(final int mode) {
        cycleMode = mode;
        final TextView[] tvArr = new TextView[3];
        tvArr[0] = (TextView) ViewFinder.findCachedView(rootView, R.id.cycle_day);
        tvArr[1] = (TextView) ViewFinder.findCachedView(rootView, R.id.cycle_week);
        tvArr[2] = (TextView) ViewFinder.findCachedView(rootView, R.id.cycle_month);
        SkinResources skinResources = SkinManager.getInstance().getResources();
        final int color1 = skinResources.getColor("skin_color_text_third");
        int color2 = skinResources.getColor("skin_color_text_second");
        for (int i = 0; i < tvArr.length; i++) {
            // The tab index equals the mode, so the selected tab gets the third text color and the
            // other two the second.
            tvArr[i].setTextColor(i == mode ? color1 : color2);
        }
        final View indicator = ViewFinder.findCachedView(rootView, R.id.cycle_indicator);
        // Posted so the tab width is read after layout; the indicator moves by one tab width per
        // mode, e.g. a width of 120px in mode 2 gives 240px, which holds only while the tabs are
        // of equal width.
        indicator.post(new Runnable() {
            @Override
            public void run() {
                int width = tvArr[0].getWidth();
                int translate = width * mode;
                indicator.setTranslationX(translate);
            }
        });
        // The help icon appears only in week cycle; leaving it hides the open help message too.
        if (mode == 1) {
            ViewFinder.findCachedView(rootView, R.id.axis_help).setVisibility(View.VISIBLE);
        } else {
            ViewFinder.findCachedView(rootView, R.id.axis_help).setVisibility(View.GONE);
            ViewFinder.findCachedView(rootView, R.id.axis_help_msg).setVisibility(View.GONE);
        }
    }
}
