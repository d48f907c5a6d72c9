/*
 * Lists the income and expense entries of one bill type or one member over a date span, loaded
 * from ChargeQueryService through RxJava. onCreate reads the launch extras and chooses a flat list
 * for one period or an expandable list whose groups are month summaries. In the grouped list, a
 * month's entries are fetched only when its group is expanded and has none cached. Each entry load
 * zips daily summaries with their charge items into a BillResult before passing it to an adapter.
 * Events on the app bus rerun loadData, and a load that leaves a list empty finishes the activity.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeListAdapter;
import com.lormevio.accounting.adapter.FundAccountDetailAdapter;
import com.lormevio.accounting.service.ChargeQueryService;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.event.AccountEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.data.ChargeDaySummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.RepaymentSummary;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.ui.ExpandXListView;
import com.skin.loader.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import junit.framework.Assert;

/**
 * 统计报表界面: 收支明细
 */
public class FormBillFlowActivity extends BaseActivity {


    /**
     * Keys shared by both intent factories and onCreate; EXTRA_BOOKS_ID carries the showAllBooks
     * boolean, not an id.
     */
    private static String EXTRA_TITLE_COLOR = "PARAM_TITLE_COLOR";
    private static String EXTRA_BILL_TYPE_ID = "PARAM_BILL_TYPE_ID";
    private static String EXTRA_STATISTICS_TYPE = "PARAM_STATISTICS_TYPE";
    private static String EXTRA_START_DATE = "PARAM_START_DATE";
    private static String EXTRA_END_DATE = "PARAM_END_DATE";
    private static String EXTRA_MEMBER_ID = "PARAM_MEMBER_ID";
    private static String EXTRA_MEMBER_NAME = "PARAM_MEMBER_NAME";
    private static String EXTRA_RECORD_TYPE = "PARAM_RECORD_TYPE";
    private static String EXTRA_BOOKS_ID = "PARAM_BOOKS_ID";

    /**
     * Pairs one query's daily summaries, keyed by date string, with its charge items, so both
     * reach updateBills in a single onNext.
     */
    static class BillResult{
        Map<String,ChargeDaySummary> dayBills;
        List<ChargeItemData> chargeItems;

        public BillResult(Map<String, ChargeDaySummary> dayBills, List<ChargeItemData> chargeItems) {
            this.dayBills = dayBills;
            this.chargeItems = chargeItems;
        }
    }

    private FundAccountDetailAdapter yearAdapter;
    private ChargeListAdapter monthAdapter;
    private ExpandXListView yearListView;
    private String billTypeId;
    private String memberId;
    private String memberName;
    private int statisticsType;
    private int recordType;
    private Date startDate;
    private Date endDate;

    /**
     * True shows the expandable yearListView, false the flat month list; set once in onCreate from
     * statisticsType.
     */
    private boolean yearMode;

    /**
     * Bill-type entry point: a non-empty billTypeId later selects the bill-type queries. A null
     * endDate is stored as -1.
     */
    public static Intent createIntent(Context context, @Nullable String titleColor, String billTypeId
            , int statisticsType, @NonNull Date startDate, @Nullable Date endDate, boolean showAllBooks) {
        Intent intent = new Intent(context, FormBillFlowActivity.class);
        intent.putExtra(EXTRA_TITLE_COLOR, titleColor);
        intent.putExtra(EXTRA_BILL_TYPE_ID, billTypeId);
        intent.putExtra(EXTRA_STATISTICS_TYPE, statisticsType);
        intent.putExtra(EXTRA_START_DATE, startDate.getTime());
        intent.putExtra(EXTRA_END_DATE, endDate == null ? -1 : endDate.getTime());
        intent.putExtra(EXTRA_BOOKS_ID, showAllBooks);
        return intent;
    }

    /**
     * Member entry point: with no billTypeId the queries ending in ByType are used, filtered by
     * memberId and recordType.
     */
    public static Intent createMemberIntent(Context context, @Nullable String titleColor, String memberId, String memberName
            , int statisticsType, @NonNull Date startDate, @Nullable Date endDate, int recordType,boolean showAllBooks) {
        Intent intent = new Intent(context, FormBillFlowActivity.class);
        intent.putExtra(EXTRA_TITLE_COLOR, titleColor);
        intent.putExtra(EXTRA_MEMBER_ID, memberId);
        intent.putExtra(EXTRA_MEMBER_NAME, memberName);
        intent.putExtra(EXTRA_STATISTICS_TYPE, statisticsType);
        intent.putExtra(EXTRA_START_DATE, startDate.getTime());
        intent.putExtra(EXTRA_END_DATE, endDate == null ? -1 : endDate.getTime());
        intent.putExtra(EXTRA_RECORD_TYPE, recordType);
        intent.putExtra(EXTRA_BOOKS_ID, showAllBooks);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_flow);
        billTypeId = getIntent().getStringExtra(EXTRA_BILL_TYPE_ID);
        memberId = getIntent().getStringExtra(EXTRA_MEMBER_ID);
        memberName = getIntent().getStringExtra(EXTRA_MEMBER_NAME);
        // A missing type defaults to 2, which gives the grouped list and year -1 in loadYearData;
        // a missing record type defaults to 0.
        statisticsType = getIntent().getIntExtra(EXTRA_STATISTICS_TYPE, 2);
        recordType = getIntent().getIntExtra(EXTRA_RECORD_TYPE,0);
        long startMillis = getIntent().getLongExtra(EXTRA_START_DATE, -1);
        startDate = startMillis == -1 ? null : new Date(startMillis);
        // A missing start date, stored or defaulted as -1, ends the activity before any view is
        // built.
        if (startDate == null) {
            finish();
            return;
        }
        // Types outside 0 to 3 leave yearMode false. endDate is read only for type 3, so every
        // other type passes a null endDate to the queries.
        if (statisticsType == 0) {
            yearMode = false;
        } else if (statisticsType == 1 || statisticsType == 2) {
            yearMode = true;
        } else if (statisticsType == 3) {
            // grouped list only when the range crosses a month
            long endMillis = getIntent().getLongExtra(EXTRA_END_DATE, -1);
            endDate = endMillis == -1 ? null : new Date(endMillis);
            Calendar start = Calendar.getInstance();
            start.setTime(startDate);
            Calendar end = Calendar.getInstance();
            end.setTime(endDate);
            // For example, a span from the 28th of one month to the 3rd of the next differs in
            // MONTH and gives the grouped list; two days in the same month give the flat list.
            yearMode = start.get(Calendar.YEAR) != end.get(Calendar.YEAR)
                    || start.get(Calendar.MONTH) != end.get(Calendar.MONTH);
        }
        initViews();
        loadData();
        // Reloads on an AccountEvent that carries a charge and on a UserChangedEvent marked for
        // refresh; any other event is ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {
                if (event instanceof AccountEvent) {
                    onChargeEvent((AccountEvent) event);
                } else if (event instanceof UserChangedEvent) {
                    onBooksEvent((UserChangedEvent) event);
                }
            }
        }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is "流水" for a bill-type flow and the member's name when no bill type is given.
        setTitle(TextUtils.isEmpty(billTypeId) ? memberName : "流水");
        String titleColor = getIntent().getStringExtra(EXTRA_TITLE_COLOR);
        yearListView = (ExpandXListView) findViewById(R.id.list);
        yearAdapter = new FundAccountDetailAdapter(this, new FundAccountDetailAdapter.ExpandChecker() {
            @Override
            public boolean isExpanded(int position) {
                return yearListView.isGroupExpanded(position);
            }
        });
        yearListView.setAdapter(yearAdapter);
        // Group headers are pinned only when no external skin is active.
        yearListView.setPinnedGroupEnable(!SkinManager.getInstance().isExternalSkin());
        yearListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // The group's title is the month key for both the cache lookup and loadMonthData,
                // so a group that already holds items is not queried again.
                RepaymentSummary summary = yearAdapter.getGroupSummary(groupPosition);
                List<ChargeItemData> chargeItems = yearAdapter.getChargeItems(summary.getTitle());
                if (chargeItems == null || chargeItems.size() == 0) {
                    loadMonthData(summary.getTitle());
                }
            }
        });

        ListView monthListView = (ListView) findViewById(R.id.list_month);
        monthAdapter = new ChargeListAdapter(this);
        Assert.assertNotNull(monthListView);
        monthListView.setAdapter(monthAdapter);
        TextView dateRangeView = (TextView) findViewById(R.id.date_range);
        Assert.assertNotNull(dateRangeView);
        // The range banner shows only for type 3 with distinct start and end, with the caller's
        // title colour string as its background.
        if (statisticsType == 3
                && startDate.getTime() != endDate.getTime()) {
            dateRangeView.setVisibility(View.VISIBLE);
            SimpleDateFormat style = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            dateRangeView.setText(style.format(startDate) + " ~ " + style.format(endDate));
            dateRangeView.setBackgroundColor(Color.parseColor(titleColor));
        } else {
            dateRangeView.setVisibility(View.GONE);
        }

        if (yearMode) {
            yearListView.setVisibility(View.VISIBLE);
            monthListView.setVisibility(View.GONE);
        } else {
            yearListView.setVisibility(View.GONE);
            monthListView.setVisibility(View.VISIBLE);
        }
    }

    private void loadData() {
        if (!yearMode) {
            // In flat mode the start day, formatted as "yyyy-MM-dd", is what goes to the queries
            // as the month argument.
            SimpleDateFormat style = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String day = style.format(startDate);
            loadMonthData(day);
        } else {
            loadYearData();
        }
    }

    private void loadMonthData(final String month) {
        ChargeQueryService model = DataManager.getInstance().getChargeService();
        User user = JZApp.getCurrentUser();
        // showAllBooks true gives a null booksId; otherwise the current user's books id limits the
        // query.
        String booksId = getIntent().getBooleanExtra(EXTRA_BOOKS_ID, false)? null : user.getBooksType().getBooksId();
        Observable<List<ChargeDaySummary>> billsObservable = null;
        Observable<List<ChargeItemData>> itemsObservable = null;
        if (TextUtils.isEmpty(billTypeId)) {
            billsObservable = model.getMemberDailySummariesByType(this, memberId, user, month, booksId, startDate, endDate, recordType);
            itemsObservable = model.getMemberChargeItemsByType(this, memberId,user, month, booksId, startDate, endDate, recordType);
        } else {
            billsObservable = model.getMemberDailySummaries(this, billTypeId, user, month, booksId, startDate, endDate);
            itemsObservable = model.getMemberChargeItems(this,billTypeId,user, month, booksId, startDate, endDate);
        }

        addSubscription(billsObservable.map(new Func1<List<ChargeDaySummary>, Map<String,ChargeDaySummary>>() {
            @Override
            public Map<String,ChargeDaySummary> call(List<ChargeDaySummary> value) {
                if(value==null){
                    return null;
                }
                // LinkedHashMap keeps the query's order; a date listed twice keeps its first
                // position but holds the later summary.
                Map<String,ChargeDaySummary> map = new LinkedHashMap<>(value.size());
                for(ChargeDaySummary s: value){
                    map.put(s.getDate(),s);
                }
                return map;
            }
        }).zipWith(itemsObservable, new Func2<Map<String,ChargeDaySummary>, List<ChargeItemData>, BillResult>() {
            @Override
            public BillResult call(Map<String,ChargeDaySummary> dayChargeDaySummary, List<ChargeItemData> chargeItemData) {
                return new BillResult(dayChargeDaySummary,chargeItemData);
            }
        }).compose(JZApp.workerThreadChange()).subscribe(new Observer() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Failures are only logged, and the lists keep whatever they showed before.
                helper.d("updateMonthData failed！ month=" + month, e);
            }

            @Override
            public void onNext(Object bills) {
                updateBills((BillResult) bills);
            }

            private void updateBills(BillResult bills) {
                if (!yearMode) {
                    // Flat mode copies the day summaries in map order; if the adapter is still
                    // empty after the update, the activity finishes.
                    List<ChargeDaySummary> list = new ArrayList<>(bills.dayBills.size());
                    for(ChargeDaySummary s: bills.dayBills.values()){
                        list.add(s);
                    }
                    monthAdapter.updateData(bills.chargeItems, list, false);
                    if(monthAdapter.getCount()==0){
                        finish();
                    }
                } else {
                    // Grouped mode attaches the items under the group whose title equals month.
                    yearAdapter.addChildren(month, bills.chargeItems, bills.dayBills);
                    if(yearAdapter.getGroupCount()==0){
                        finish();
                    }
                }
            }

        }));
    }

    private void loadYearData() {
        ChargeQueryService model = DataManager.getInstance().getChargeService();
        User user = JZApp.getCurrentUser();
        String booksId = getIntent().getBooleanExtra(EXTRA_BOOKS_ID, false)? null : user.getBooksType().getBooksId();
        // Types 2 and 3 (a span that may cross a new year) pass -1 as the year; other types use the start date's year.
        int year = 0;
        if (statisticsType == 2 || statisticsType == 3) {
            year = -1;
        } else {
            Calendar start = Calendar.getInstance();
            start.setTime(startDate);
            year = start.get(Calendar.YEAR);
        }
        Observable<List<RepaymentSummary>> summaryObservable = null;
        if (TextUtils.isEmpty(billTypeId)) {
            summaryObservable = model.getMonthlyUserSummariesByType(this, memberId, user, year, booksId, startDate, endDate, recordType);
        } else {
            summaryObservable = model.getMonthlyUserSummaries(this, billTypeId, user, year, booksId, startDate, endDate);
        }
        addSubscription(summaryObservable.compose(JZApp.workerThreadChange()).subscribe(new Subscriber() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                helper.d("updateYearData failed!", e);
            }

            @Override
            public void onNext(Object byears) {
                updateYears((List<RepaymentSummary>) byears);
            }

            private void updateYears(List<RepaymentSummary> byears) {
                // Expanding group 0 fires onGroupExpand, which loads that month's entries when
                // none are cached; a null or empty summary list closes the activity.
                if (byears != null && byears.size() != 0) {
                    yearAdapter.setGroups(byears);
                    yearListView.expandGroup(0);
                }else{
                    finish();
                }
            }

        }));
    }

    private void onChargeEvent(AccountEvent event) {
        // Only events that carry a charge trigger a reload, which reruns whichever load matches
        // yearMode.
        if (event.userCharge != null) {
            loadData();
        }
    }

    private void onBooksEvent(UserChangedEvent event) {
        if (event.needRefresh) {
            loadData();
        }
    }
}
