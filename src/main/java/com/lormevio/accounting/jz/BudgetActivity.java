/*
 * Lists the budgets of the current user's books that cover today, each paired with the amount
 * charged against it, and opens a new-budget screen from the add button. loadBudgets queries
 * today's budgets, sums the charges for each one over its own start-to-end range and bill-type
 * key, and zips the result with the user's type-1 bills. billTypeNamesAndColors turns those bills
 * into label and color maps keyed by each budget's bill-type key, and BudgetDetailActivity also
 * uses it. The screen loads once on creation and again whenever a BudgetRefreshEvent or
 * UserChangedEvent arrives on the app event bus; each load replaces the adapter's names, colors
 * and budgets.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.BudgetAdapter;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.event.BudgetRefreshEvent;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * 预算列表：当前账本今天所在周期的预算及其已花金额，点击进入详情
 */
public class BudgetActivity extends BaseActivity implements View.OnClickListener {

    private Logger logger = new Logger();
    /**
     * Created in onCreate before the first load; every completed load pushes the label map, color
     * map and budget rows into it.
     */
    private BudgetAdapter budgetAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.add_budget).setOnClickListener(this);

        RecyclerView budgets = (RecyclerView) findViewById(R.id.budget_list);
        budgetAdapter = new BudgetAdapter(this);
        budgets.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        budgets.setAdapter(budgetAdapter);

        // A UserChangedEvent is worth a reload because loadBudgets reads the current user and that
        // user's books on every call.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof BudgetRefreshEvent || o instanceof UserChangedEvent) {
                    loadBudgets();
                }
            }
        }));
        loadBudgets();
    }

    /**
     * 类别名称和颜色的键是预算的cbilltype（"all"或逗号分隔的类别id），与BudgetAdapter的取法一致
     */
    @SuppressWarnings("unchecked")
    static Map<String, String>[] billTypeNamesAndColors(List<Budget> budgets, List<UserBill> bills) {
        // Bills are indexed by their bill-type id, so each id in a budget's key costs one map
        // lookup; if two bills share an id, the later one in the list wins.
        Map<String, UserBill> billsById = new HashMap<>();
        for (UserBill bill : bills) {
            billsById.put(bill.getBillType().getId(), bill);
        }
        Map<String, String> names = new HashMap<>();
        Map<String, String> colors = new HashMap<>();
        for (Budget budget : budgets) {
            String key = budget.getBillType();
            // The "all" key gets the fixed total-budget label and no color entry, so a color
            // lookup for it returns null.
            if ("all".equals(key)) {
                names.put(key, "总预算");
                continue;
            }
            StringBuilder name = new StringBuilder();
            // Ids with no matching bill are skipped, so the label joins only the known names with
            // commas, in key order, and is empty when none match; for example, key "a,b,c" where
            // only a and c are known gives "nameA,nameC".
            for (String id : key.split(",")) {
                UserBill bill = billsById.get(id);
                if (bill != null) {
                    name.append(name.length() == 0 ? "" : ",").append(bill.getBillType().getName());
                    // The color is the first non-empty color among the key's known ids; later ids
                    // never overwrite it, and a key with no colored bill gets no color entry.
                    if (!colors.containsKey(key) && !TextUtils.isEmpty(bill.getBillType().getColor())) {
                        colors.put(key, bill.getBillType().getColor());
                    }
                }
            }
            // Budgets that share a key just write the same label again.
            names.put(key, name.toString());
        }
        // Java cannot create a generic array, hence the raw Map array and the unchecked
        // suppression; index 0 holds the labels and index 1 the colors.
        return new Map[]{names, colors};
    }

    private void loadBudgets() {
        final User user = JZApp.getCurrentUser();
        // The user and books are read when the query is built, so a reload after a user change
        // queries the new books.
        Observable<List<BudgetOutData>> budgetData = DataManager.getInstance().getBudgetService()
                .getBudgetsOnDate(this, user, user.getBooksType(), new Date())
                .flatMap(new Func1<List<Budget>, Observable<Budget>>() {
                    @Override
                    public Observable<Budget> call(List<Budget> budgets) {
                        // Splitting the list lets each budget get its own spending query before
                        // toList gathers the rows back into one list.
                        return Observable.from(budgets);
                    }
                })
                .concatMap(new Func1<Budget, Observable<BudgetOutData>>() {
                    @Override
                    public Observable<BudgetOutData> call(Budget budget) {
                        // concatMap runs the per-budget sums one after another and keeps the
                        // budgets in query order; zipping just(budget) with its sum pairs each sum
                        // with the budget whose dates and key produced it.
                        return Observable.just(budget).zipWith(DataManager.getInstance().getChargeService().sumByBooksType(getContext(),
                                user, user.getBooksType(), budget.getStartDate(), budget.getEndDate(), budget.getBillType()),
                                new Func2<Budget, Double, BudgetOutData>() {
                                    @Override
                                    public BudgetOutData call(Budget budget, Double money) {
                                        return new BudgetOutData(budget, money);
                                    }
                                });
                    }
                })
                .toList();
        // The bill list is fetched alongside so the labels can be built from the same result;
        // zipWith emits only once both the budget rows and the bills have arrived.
        addSubscription(budgetData.zipWith(DataManager.getInstance().getBillService().listBillsByType(this, user, 1, user.getBooksType()),
                new Func2<List<BudgetOutData>, List<UserBill>, Pair<List<BudgetOutData>, List<UserBill>>>() {
                    @Override
                    public Pair<List<BudgetOutData>, List<UserBill>> call(List<BudgetOutData> outDatas, List<UserBill> bills) {
                        return new Pair<>(outDatas, bills);
                    }
                })
                .compose(JZApp.<Pair<List<BudgetOutData>, List<UserBill>>>workerThreadChange())
                .subscribe(new Subscriber<Pair<List<BudgetOutData>, List<UserBill>>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error from any stage lands here, and the list keeps whatever the
                        // previous load showed.
                        logger.d("load budgets failed", e);
                        showToast("读取预算失败！");
                    }

                    @Override
                    public void onNext(Pair<List<BudgetOutData>, List<UserBill>> result) {
                        // Only the Budget part of each row is needed to build the label and color
                        // maps.
                        List<BudgetOutData> outDatas = result.first;
                        List<Budget> budgets = new ArrayList<>();
                        for (BudgetOutData outData : outDatas) {
                            budgets.add(outData.budget);
                        }
                        // Names and colors are handed over before setBudgets, so they are already
                        // in place when the new rows are set.
                        Map<String, String>[] namesAndColors = billTypeNamesAndColors(budgets, result.second);
                        budgetAdapter.setBillTypeNames(namesAndColors[0]);
                        budgetAdapter.setBillTypeColors(namesAndColors[1]);
                        // BudgetAdapter忽略空列表，没有预算时显示空提示
                        findViewById(R.id.budget_empty).setVisibility(outDatas.isEmpty() ? View.VISIBLE : View.GONE);
                        findViewById(R.id.budget_list).setVisibility(outDatas.isEmpty() ? View.GONE : View.VISIBLE);
                        budgetAdapter.setBudgets(outDatas);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_budget:
                // Passes null where BudgetDetailActivity passes a real budget id to the same
                // method for editing.
                startActivity(AddBudgetActivity.newIntent(this, null));
                break;
        }
    }
}
