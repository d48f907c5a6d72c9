/*
 * Shows one fund account's balance and its records grouped by month in an ExpandableListView. A
 * month's records are loaded when its group is expanded and the adapter holds none for it yet.
 * onResume reloads the account by id, then sets the title, the adapter's account and the repay
 * button's visibility before loading the balance and the month groups, so both later loads see the
 * fresh account. loadMonth fetches a month's records and per-day summaries together, then walks
 * the records in order to fill local maps of transfer labels, loan details and installment names,
 * which it passes to the adapter with the records.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundAccountDetailAdapter;
import com.lormevio.accounting.data.ChargeDaySummary;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.data.RepaymentSummary;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * One fund account's records by month (FundAccountDetailAdapter); a month's records are loaded
 * when its group is expanded. Also opened from a credit card reminder, whose URI carries
 * PARAM_FUND_ACCOUNT_ID (AppUtils.getIntentForUri turns its query into string extras).
 */
public class FundAccountDetailActivity extends BaseActivity implements View.OnClickListener {

    public static final String PARAM_FUND_ACCOUNT_ID = "PARAM_FUND_ACCOUNT_ID";

    /**
     * Id of the account to show; onCreate finishes at once when it is missing or empty.
     */
    private String fundId;
    /**
     * Null until the first load succeeds; onClick ignores taps until then.
     */
    private FundAccount account;
    private ExpandableListView listView;
    private FundAccountDetailAdapter adapter;

    public static Intent newIntent(Context context, String fundId) {
        Intent intent = new Intent(context, FundAccountDetailActivity.class);
        intent.putExtra(PARAM_FUND_ACCOUNT_ID, fundId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_account_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        fundId = getIntent().getStringExtra(PARAM_FUND_ACCOUNT_ID);
        if (TextUtils.isEmpty(fundId)) {
            finish();
            // Returning here leaves adapter null, and onResume checks for that, so a screen that
            // is closing starts no load.
            return;
        }
        listView = (ExpandableListView) findViewById(R.id.fund_records);
        // The adapter gets each group's expanded state from the list view through this callback.
        adapter = new FundAccountDetailAdapter(this, new FundAccountDetailAdapter.ExpandChecker() {
            @Override
            public boolean isExpanded(int groupPosition) {
                return listView.isGroupExpanded(groupPosition);
            }
        });
        listView.setAdapter(adapter);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                String month = adapter.getGroupSummary(groupPosition).getTitle();
                // The group title is the month key used both to find loaded records and to query
                // them; a month is loaded only while the adapter returns null for it, so expanding
                // it again after a load issues no query.
                if (adapter.getChargeItems(month) == null) {
                    loadMonth(month);
                }
            }
        });
        findViewById(R.id.fund_edit).setOnClickListener(this);
        findViewById(R.id.fund_refund).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // reloaded each time, so edits made on the screens opened from here show on return
        if (adapter != null) {
            loadAccount();
        }
    }

    private void loadAccount() {
        addSubscription(DataManager.getInstance().getFundAccountService().getFundAccountById(this, JZApp.getCurrentUser(), fundId)
                .compose(JZApp.<FundAccount>workerThreadChange())
                .subscribe(new Action1<FundAccount>() {
                    @Override
                    public void call(FundAccount fundAccount) {
                        // No account for the id closes the screen, as does a load error below.
                        if (fundAccount == null) {
                            finish();
                            return;
                        }
                        account = fundAccount;
                        setTitle(account.getAccountName());
                        adapter.setFundAccount(account);
                        // An account counts as credit here only when its parent's fund id is "3";
                        // only then is the repay button shown.
                        boolean credit = account.getParent() != null && "3".equals(account.getParent().getFundId());
                        findViewById(R.id.fund_refund).setVisibility(credit ? View.VISIBLE : View.GONE);
                        // Both loads read the account field, so they start only after it has been
                        // assigned.
                        loadBalance();
                        loadMonths();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        helper.d("getFundAccountById failed ->", throwable);
                        finish();
                    }
                }));
    }

    private void loadBalance() {
        addSubscription(DataManager.getInstance().getUserChargeService().sumFundBalance(this, account)
                .compose(JZApp.<Double>workerThreadChange())
                .subscribe(new Action1<Double>() {
                    @Override
                    public void call(Double money) {
                        ((TextView) findViewById(R.id.fund_balance)).setText("余额 " + AppUtils.formatMoney(money, false, true));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed balance query is only logged and leaves the balance text as it
                        // was.
                        helper.d("sumFundBalance failed ->", throwable);
                    }
                }));
    }

    private void loadMonths() {
        // Each resume hands the adapter a fresh list of month summaries as its groups.
        addSubscription(DataManager.getInstance().getChargeService().loadFundMembers(this, account, null)
                .compose(JZApp.<List<RepaymentSummary>>workerThreadChange())
                .subscribe(new Action1<List<RepaymentSummary>>() {
                    @Override
                    public void call(List<RepaymentSummary> groups) {
                        adapter.setGroups(groups);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        helper.d("loadFundMembers failed ->", throwable);
                        showToast("读取数据失败!");
                    }
                }));
    }

    private void loadMonth(final String month) {
        // These maps belong to this call, so each loaded month fills its own set; the stream below
        // fills them as side effects, and only the subscriber reads them.
        final Map<String, ChargeDaySummary> days = new HashMap<>();
        final Map<String, LoanOwed> loans = new HashMap<>();
        final Map<String, String> typeNames = new HashMap<>();
        final Map<String, String> loanNames = new HashMap<>();
        final Map<String, String> loanIcons = new HashMap<>();
        final Map<String, String> loanIconTypes = new HashMap<>();
        final Map<String, String> installmentNames = new HashMap<>();
        // zip pairs the month's record list with its per-day summaries and emits once both have
        // arrived; the summaries are keyed by their date string for the adapter.
        addSubscription(Observable.zip(DataManager.getInstance().getChargeService().getFundDayChargeItems(this, account, month, null),
                DataManager.getInstance().getChargeService().loadFundItems(this, account, month, null),
                new Func2<List<ChargeItemData>, List<ChargeDaySummary>, List<ChargeItemData>>() {
                    @Override
                    public List<ChargeItemData> call(List<ChargeItemData> items, List<ChargeDaySummary> summaries) {
                        for (ChargeDaySummary summary : summaries) {
                            days.put(summary.getDate(), summary);
                        }
                        return items;
                    }
                })
                .flatMap(new Func1<List<ChargeItemData>, Observable<List<ChargeItemData>>>() {
                    @Override
                    public Observable<List<ChargeItemData>> call(final List<ChargeItemData> items) {
                        // the adapter names transfer, loan and credit rows from maps: a transfer by its two accounts,
                        // a loan record by its loan (cid), which its loan screens also need
                        return Observable.from(items)
                                .concatMap(new Func1<ChargeItemData, Observable<Object>>() {
                                    // concatMap handles one record at a time in list order, so
                                    // every map write and loan-row update finishes before toList
                                    // emits.
                                    @Override
                                    public Observable<Object> call(final ChargeItemData item) {
                                        // Rows of type 1 with a cid are looked up as a transfer
                                        // cycle, and rows of type 2 through their loan; type 1
                                        // without a cid and type 7 fill their maps directly, and
                                        // any other row type adds nothing.
                                        if (item.getRowType() == 1 && !TextUtils.isEmpty(item.getCid())) {
                                            return DataManager.getInstance().getTransferCycleService().getTransferChargesByCycleId(getContext(), item.getCid())
                                                    .map(new Func1<List<UserCharge>, Object>() {
                                                        // With exactly two charges the label reads second
                                                        // charge's account, then 转到, then first charge's
                                                        // account; any other count falls back to the
                                                        // record's own type name.
                                                        @Override
                                                        public Object call(List<UserCharge> charges) {
                                                            // 转入在前，转出在后
                                                            typeNames.put(item.getChargeId(), charges.size() == 2 ? charges.get(1).getFundAccount().getAccountName()
                                                                    + "转到" + charges.get(0).getFundAccount().getAccountName() : item.getTypeName());
                                                            return charges;
                                                        }
                                                    });
                                        } else if (item.getRowType() == 1) {
                                            // A type 1 row without a cid keeps its own type name.
                                            typeNames.put(item.getChargeId(), item.getTypeName());
                                        } else if (item.getRowType() == 2) {
                                            return DataManager.getInstance().getLoanOwedService().getLoanOwedById(getContext(), item.getCid())
                                                    .map(new Func1<LoanOwed, Object>() {
                                                        @Override
                                                        public Object call(LoanOwed loanOwed) {
                                                            // A missing loan leaves this row out of every loan
                                                            // map and leaves its loan row type unset.
                                                            if (loanOwed != null) {
                                                                loans.put(item.getChargeId(), loanOwed);
                                                                // A type 0 loan is labelled as borrowed by the other
                                                                // party, and any other type as money owed to them.
                                                                loanNames.put(item.getChargeId(), loanOwed.getType() == 0 ? "被" + loanOwed.getLenderOrBorrower() + "借"
                                                                        : "欠" + loanOwed.getLenderOrBorrower() + "钱款");
                                                                loanIcons.put(item.getChargeId(), loanOwed.getThisFund().getIcon());
                                                                loanIconTypes.put(item.getChargeId(), loanOwed.getThisFund().getColor());
                                                                // 同借贷详情 openCharge：借出款在本借贷账户上 7追加 8收款，欠款相反；对方账户上的账单也相反
                                                                String more = (loanOwed.getType() == 0) == account.getFundId().equals(loanOwed.getThisFund().getFundId()) ? "7" : "8";
                                                                String back = "7".equals(more) ? "8" : "7";
                                                                // The row's subtype picks the loan row type: a match
                                                                // with more gives 5, a match with back gives 3 plus
                                                                // the loan type (3 for type 0, 4 for type 1), and
                                                                // anything else gives 0. The record object itself is
                                                                // changed, so the list returned below carries the
                                                                // value.
                                                                item.setLoanRowType(more.equals(item.getSubType()) ? 5 : back.equals(item.getSubType()) ? 3 + loanOwed.getType() : 0);
                                                            }
                                                            return loanOwed;
                                                        }
                                                    });
                                        } else if (item.getRowType() == 7) {
                                            // Type 7 rows keep their own type name in
                                            // installmentNames.
                                            installmentNames.put(item.getChargeId(), item.getTypeName());
                                        }
                                        // Rows that need no lookup still emit their record, so
                                        // every record passes through the same stream into toList.
                                        return Observable.just((Object) item);
                                    }
                                })
                                .toList()
                                .map(new Func1<List<Object>, List<ChargeItemData>>() {
                                    @Override
                                    public List<ChargeItemData> call(List<Object> found) {
                                        // The gathered lookup results are dropped; the original
                                        // list, now with loan row types set, goes on to the
                                        // adapter.
                                        return items;
                                    }
                                });
                    }
                })
                .compose(JZApp.<List<ChargeItemData>>workerThreadChange())
                .subscribe(new Action1<List<ChargeItemData>>() {
                    @Override
                    public void call(List<ChargeItemData> items) {
                        // The maps reach the adapter before addChildren, so the new month's rows
                        // can be labelled as they are added.
                        adapter.setLoanOwedById(loans);
                        adapter.setTypeNames(typeNames);
                        adapter.setLoanInfos(Arrays.asList(loanNames, loanIcons, loanIconTypes));
                        adapter.setInstallmentNames(installmentNames);
                        adapter.addChildren(month, items, days);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed month load is only logged; the adapter still has no records for
                        // that month, so expanding the group again retries the load.
                        helper.d("load month records failed ->", throwable);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        if (account == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.fund_edit:
                // The edit form receives both the account and its parent.
                startActivity(AddFundAccountActivity.newIntent(this, account, account.getParent()));
                break;
            case R.id.fund_refund:
                // A null charge id makes CreditRefundActivity record a new repayment on this
                // account.
                startActivity(CreditRefundActivity.getStartIntent(this, account.getFundId(), null));
                break;
            default:
                break;
        }
    }
}
