/*
 * Lists the loan or debt records of one fund account under three tabs, 0, 1 and TAB_TOTAL, and
 * passes the chosen tab to getLoanOweds. The fund id comes from the intent, and its last character
 * sets the titles and the record type used by the adapter, the totals and analytics. selectTab
 * drives each change of view: it reloads the records, recolors the tab labels, slides the
 * indicator and logs an analytics event. Reloads are also triggered by any DataChangeEvent on the
 * app bus (tab 0) and by a new intent carrying EXTRA_END_TYPE.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import rx.Subscription;
import rx.functions.Action1;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.LoanOwedAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.event.DataChangeEvent;
import com.lormevio.accounting.util.Analytics;
import com.skin.loader.SkinManager;

import java.text.DecimalFormat;
import java.util.List;

public class LoanOwedRecordActivity extends BaseActivity implements View.OnClickListener {

    public static final String EXTRA_FUND_ACCOUNT_ID = "PARAM_FUND_ACCOUNT_ID";
    public static final String EXTRA_END_TYPE = "PARAM_END_TYPE";
    /**
     * Index of the third tab; tab 0 and 1 are used as plain literals.
     */
    public static final int TAB_TOTAL = 2;

    private String fundAccountId;
    private View container;
    private LoanOwedAdapter adapter;
    /**
     * 0 when the fund id ends in '5', 1 when it ends in '6'; any other ending keeps the default 0.
     */
    private int type;
    /**
     * Kept so a running load can be cancelled before a new one starts, which stops an older result
     * from filling the list after a later tab switch.
     */
    private Subscription loadSubscription;

    public static Intent createIntent(Context context, String fundAccountId) {
        Intent intent = new Intent(context, LoanOwedRecordActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT_ID, fundAccountId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_owed_record);
        fundAccountId = getIntent().getStringExtra(EXTRA_FUND_ACCOUNT_ID);
        // Checked before applyToolbarSkin, whose charAt(length - 1) needs at least one character.
        if (TextUtils.isEmpty(fundAccountId)) {
            helper.d("the fundAccountId is null");
            finish();
            return;
        }
        applyToolbarSkin();
        selectTab(0);
        // Every DataChangeEvent resets to tab 0, whatever value the event carries.
        addSubscription(JZApp.getEBus().toObservable(DataChangeEvent.class).subscribe(new Action1<DataChangeEvent>() {
            @Override
            public void call(DataChangeEvent dataChangeEvent) {
                selectTab(0);
            }
        }));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing EXTRA_END_TYPE gives tab 0; LoanOwedEndDetailActivity sends 1 on back press.
        int endType = intent.getIntExtra(EXTRA_END_TYPE, 0);
        selectTab(endType);
    }

    private void applyToolbarSkin() {
        container = findViewById(R.id.container_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView tv_type_title = (TextView) findViewById(R.id.loan_owed_type);

        // An id ending in '5' sets the lent-money titles and type 0, and one ending in '6' sets
        // the debt titles and type 1. Any other ending leaves the layout's titles in place.
        if (fundAccountId.charAt(fundAccountId.length() - 1) == '5') {
            toolbar.setTitle("借出款");
            tv_type_title.setText("累计借出款");
            type = 0;
        } else if (fundAccountId.charAt(fundAccountId.length() - 1) == '6') {
            type = 1;
            toolbar.setTitle("欠款");
            tv_type_title.setText("累计欠款");
        }

        findViewById(R.id.add_loan_owed).setOnClickListener(this);
        findViewById(R.id.jieqing_no).setOnClickListener(this);
        findViewById(R.id.jieqing_yes).setOnClickListener(this);
        findViewById(R.id.total).setOnClickListener(this);

        RecyclerView loanRecycleView = (RecyclerView) findViewById(R.id.list_loan_owed);
        loanRecycleView.setHasFixedSize(true);
        loanRecycleView.setLayoutManager(new LinearLayoutManager(this));

        // Created after type is resolved so the adapter receives the final value.
        adapter = new LoanOwedAdapter(this, type);
        loanRecycleView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_loan_owed:
                Intent intent = new Intent();
                intent.setClass(this, AddLoanOwedActivity.class);
                intent.putExtra("PARAM_FUND_ACCOUNT_ID", fundAccountId);
                startActivity(intent);
                // Here only '5' counts as a loan; every other ending is logged as adding a debt.
                if (fundAccountId.charAt(fundAccountId.length() - 1) == '5') {
                    Analytics.onEvent(JZApp.getAppContext(), "add_loan", "添加借出款");
                } else {
                    Analytics.onEvent(JZApp.getAppContext(), "add_owed", "添加欠款");
                }
                break;
            case R.id.jieqing_no:
                selectTab(0);
                break;
            case R.id.jieqing_yes:
                selectTab(1);
                break;
            case R.id.total:
                selectTab(TAB_TOTAL);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces any running load with a new query for this fund and tab, then shows either the list
     * with its total or the empty view.
     */
    private void loadRecords(String fundAccountId, int tab) {
        if (TextUtils.isEmpty(fundAccountId)) {
            helper.d("the fundAccountId is null");
            finish();
        } else {
            if (loadSubscription != null) {
                loadSubscription.unsubscribe();
            }
            addSubscription(loadSubscription = DataManager.getInstance().getLoanOwedService().getLoanOweds(this, JZApp
                    .getCurrentUser(), fundAccountId, tab)
                    .compose(JZApp.workerThreadChange())
                    .subscribe(new Action1<List<LoanOwed>>() {
                        @Override
                        public void call(List<LoanOwed> ownedList) {
                            // When the list is empty, the list and total are hidden and the empty
                            // view is shown; the adapter keeps its previous data.
                            if (ownedList.size() == 0) {
                                ViewFinder.findCachedView(container, R.id.list_loan_owed)
                                        .setVisibility(View.GONE);
                                ViewFinder.findCachedView(container, R.id.ll_total_money)
                                        .setVisibility(View.GONE);
                                ViewFinder.findCachedView(container, R.id.empty_list)
                                        .setVisibility(View.VISIBLE);
                            } else {
                                ViewFinder.findCachedView(container, R.id.list_loan_owed)
                                        .setVisibility(View.VISIBLE);

                                ViewFinder.findCachedView(container, R.id.ll_total_money)
                                        .setVisibility(View.VISIBLE);
                                ViewFinder.findCachedView(container, R.id.empty_list)
                                        .setVisibility(View.GONE);
                                adapter.setData(ownedList);
                                double moneyTotal = 0;
                                // Sums the principal of every listed record. For example, 300 and
                                // 700 give "+1000.00" for type 0 and "-1000.00" otherwise.
                                for (LoanOwed ownedSimple : ownedList) {
                                    moneyTotal += ownedSimple.getLoanOwedMoney();
                                }
                                TextView total_money = (TextView) ViewFinder.findCachedView
                                        (container, R.id.total_money);
                                DecimalFormat formatter = new DecimalFormat("0.00");
                                total_money.setText(type == 0 ? "+" + formatter.format
                                        (moneyTotal) : "-" + formatter.format(moneyTotal));
                            }
                        }
                    }));
        }
    }

    /**
     * The load starts before the styling, and the tab labels are colored from skin colors looked
     * up by name.
     */
    private void selectTab(int tab) {
        loadRecords(fundAccountId, tab);
        com.skin.loader.SkinResources resources = SkinManager.getInstance().getResources();
        int themeColor = resources.getColor("skin_color_text_third");

        int colorGray = resources.getColor("skin_color_text_second");

        TextView jieqingNO = (TextView) ViewFinder.findCachedView(container, R.id.jieqing_no);
        TextView jieqingYes = (TextView) ViewFinder.findCachedView(container, R.id.jieqing_yes);
        TextView total = (TextView) ViewFinder.findCachedView(container, R.id.total);
        View titleIndicator = ViewFinder.findCachedView(container, R.id.title_indicator);
        jieqingNO.setTextColor(tab == 0 ? themeColor : colorGray);
        jieqingYes.setTextColor(tab == 1 ? themeColor : colorGray);
        total.setTextColor(tab == TAB_TOTAL ? themeColor : colorGray);
        // The indicator offset is a multiple of the first label's width. With a width of 120, tab
        // 0 gives 0, tab 1 gives 120 and any other tab gives 240; before layout getWidth returns
        // 0.
        int translationX = jieqingNO.getWidth();
        if (tab == 0) {
            translationX = 0;
        } else if (tab != 1) {
            translationX = translationX * 2;
        }
        titleIndicator.animate().translationX(translationX).start();

        // The event name depends on both type and tab; any tab other than 0 or 1 logs the "all"
        // event.
        String eventName = null, eventLabel = null;

        if (tab == 0) {
            if (type == 0) {
                eventName = "loan_tab_no_end";
                eventLabel = "借出款-未结清";
            } else {
                eventName = "owed_tab_no_end";
                eventLabel = "借出款-未结清";
            }
        } else if (tab == 1) {
            if (type == 0) {
                eventName = "loan_tab_end";
                eventLabel = "借出款-已结清";
            } else {
                eventName = "owed_tab_end";
                eventLabel = "借出款-已结清";
            }
        } else {
            if (type == 0) {
                eventName = "loan_tab_all";
                eventLabel = "借出款-全部";
            } else {
                eventName = "owed_tab_all";
                eventLabel = "借出款-全部";
            }
        }
        Analytics.onEvent(JZApp.getAppContext(), eventName, eventLabel);
    }
}
