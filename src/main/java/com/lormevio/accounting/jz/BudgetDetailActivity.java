/*
 * Shows the budget named by the PARAM_BUDGET_ID extra: its period type and category label, date
 * range, planned amount, amount spent in that range, and what is left or overspent, with buttons
 * to edit or delete it. loadBudget fetches the budget, sums the charges over its range and
 * bill-type key, and zips that with the user's type-1 bills so showBudget can reuse
 * BudgetActivity.billTypeNamesAndColors for the label. The budget field is set only by showBudget
 * and guards onClick, and any BudgetRefreshEvent on the event bus triggers a reload. Deleting asks
 * for confirmation, then posts a BudgetRefreshEvent, schedules a delayed sync and closes the
 * screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.event.BudgetRefreshEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * 预算详情：周期、类别、计划/已花/剩余，可修改或删除
 */
public class BudgetDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key for the budget id; it is read again on every loadBudget call, so each
     * reload fetches the same budget.
     */
    public static final String PARAM_BUDGET_ID = "PARAM_BUDGET_ID";

    private Logger logger = new Logger();
    /**
     * Null until the first load finishes, and null again if a load finds no budget; onClick
     * ignores taps while it is null.
     */
    private Budget budget;

    /**
     * Builds the intent that carries the id of the budget to open under PARAM_BUDGET_ID.
     */
    public static Intent getStartIntent(Context context, String budgetId) {
        Intent intent = new Intent(context, BudgetDetailActivity.class);
        intent.putExtra(PARAM_BUDGET_ID, budgetId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_budget_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.edit_budget).setOnClickListener(this);
        findViewById(R.id.delete_budget).setOnClickListener(this);
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                // Any BudgetRefreshEvent reloads the screen, including the one deleteBudget itself
                // posts.
                if (o instanceof BudgetRefreshEvent) {
                    loadBudget();
                }
            }
        }));
        loadBudget();
    }

    private void loadBudget() {
        final User user = JZApp.getCurrentUser();
        addSubscription(DataManager.getInstance().getBudgetService().getBudgetById(this, user, getIntent().getStringExtra(PARAM_BUDGET_ID))
                .flatMap(new Func1<Budget, Observable<Pair<Budget, Double>>>() {
                    @Override
                    public Observable<Pair<Budget, Double>> call(Budget budget) {
                        // A missing budget still emits a pair, with a null budget and zero spent,
                        // so the zip with the bill list completes and showBudget can close the
                        // screen.
                        if (budget == null) {
                            return Observable.just(new Pair<Budget, Double>(null, 0d));
                        }
                        return Observable.just(budget).zipWith(DataManager.getInstance().getChargeService().sumByBooksType(getContext(),
                                user, user.getBooksType(), budget.getStartDate(), budget.getEndDate(), budget.getBillType()),
                                new Func2<Budget, Double, Pair<Budget, Double>>() {
                                    @Override
                                    public Pair<Budget, Double> call(Budget budget, Double spent) {
                                        // A null sum becomes zero, so the value later unboxed into
                                        // showBudget's double parameter always exists.
                                        return new Pair<>(budget, spent == null ? 0d : spent);
                                    }
                                });
                    }
                })
                .zipWith(DataManager.getInstance().getBillService().listBillsByType(this, user, 1, user.getBooksType()),
                        new Func2<Pair<Budget, Double>, List<UserBill>, Object[]>() {
                            // Budget, spent amount and bills are packed into an Object array in
                            // that order; onNext casts them back by index, so both sides must keep
                            // the same order.
                            @Override
                            public Object[] call(Pair<Budget, Double> budgetSpent, List<UserBill> bills) {
                                return new Object[]{budgetSpent.first, budgetSpent.second, bills};
                            }
                        })
                .compose(JZApp.<Object[]>workerThreadChange())
                .subscribe(new Subscriber<Object[]>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("load budget failed", e);
                        showToast("读取预算失败！");
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onNext(Object[] result) {
                        // result[1] is unboxed into a double; it is never null because both
                        // branches of the flatMap above supply a number.
                        showBudget((Budget) result[0], (Double) result[1], (List<UserBill>) result[2]);
                    }
                }));
    }

    /**
     * Runs after each completed load and replaces the budget field, so the edit and delete buttons
     * act on the most recently loaded copy.
     */
    private void showBudget(Budget budget, double spent, List<UserBill> bills) {
        this.budget = budget;
        if (budget == null) {
            // 预算已被删除
            finish();
            return;
        }
        // Type 0 shows as weekly, 1 as monthly and anything from 2 up as yearly, through Math.min;
        // for example, type 1 picks the month label.
        String[] types = new String[]{"周", "月", "年"};
        // Only the label map is used, and a singleton list is enough because only this budget's
        // key is looked up.
        Map<String, String> names = BudgetActivity.billTypeNamesAndColors(Collections.singletonList(budget), bills)[0];
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        ((TextView) findViewById(R.id.detail_title)).setText(types[Math.min(budget.getType(), 2)] + "预算  " + names.get(budget.getBillType()));
        ((TextView) findViewById(R.id.detail_date)).setText(format.format(budget.getStartDate()) + "--" + format.format(budget.getEndDate()));
        ((TextView) findViewById(R.id.detail_money)).setText("计划: " + AppUtils.formatMoney(budget.getBudgetMoney(), false, true));
        ((TextView) findViewById(R.id.detail_spent)).setText("已花: " + AppUtils.formatMoney(spent, false, true));
        // A negative result switches the label to overspent and shows the absolute value; for
        // example, a plan of 1000 with 1200 spent gives left = -200, shown as overspent 200.
        double left = budget.getBudgetMoney() - spent;
        ((TextView) findViewById(R.id.detail_left)).setText((left >= 0 ? "剩余: " : "超支: ") + AppUtils.formatMoney(Math.abs(left), false, true));
    }

    @Override
    public void onClick(View v) {
        if (budget == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.edit_budget:
                // Opens the same form that BudgetActivity uses for new budgets, this time with
                // this budget's id.
                startActivity(AddBudgetActivity.newIntent(this, budget.getBudgetId()));
                break;
            case R.id.delete_budget:
                // Deletion happens only from the dialog's positive button; the negative button
                // just closes the dialog.
                new AlertDialog.Builder(this)
                        .setMessage("确定删除该预算吗？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteBudget();
                            }
                        }).show();
                break;
        }
    }

    private void deleteBudget() {
        addSubscription(DataManager.getInstance().getBudgetService().deleteBudget(this, budget)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("deleteBudget failed", e);
                        showToast("删除预算失败！");
                    }

                    @Override
                    public void onNext(Integer count) {
                        // The refresh event makes the budget list reload; the screen then finishes
                        // whatever count the delete returned.
                        JZApp.getEBus().post(new BudgetRefreshEvent());
                        JZApp.doDelaySync();
                        finish();
                    }
                }));
    }
}
