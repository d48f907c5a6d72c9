/*
 * Screen for creating or editing a budget. loadData zips the budget named by the intent (or null)
 * with the expense categories. showBudget fills the category spinner, with the overall budget at
 * row 0, and, when editing, also fills the period and amount. saveBudget validates the amount and
 * maps the spinner row to a category id or "all". It then either adds a new budget starting at the
 * current period or updates the loaded one, and posts a BudgetRefreshEvent, schedules a delayed
 * sync and finishes.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.event.BudgetRefreshEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func2;

/**
 * 添加或修改预算：周期（周/月/年）、类别（总预算或一个支出类别）和金额
 */
public class AddBudgetActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra with the id of the budget to edit; when it is missing, the screen adds a new
     * budget.
     */
    public static final String PARAM_BUDGET_ID = "PARAM_BUDGET_ID";

    private Logger logger = new Logger();
    /**
     * Loaded budget, null when adding; saveBudget branches on it.
     */
    private Budget budget;
    /**
     * Expense categories; spinner row p maps to bills.get(p - 1) because row 0 is the overall
     * budget.
     */
    private List<UserBill> bills = new ArrayList<>();

    /**
     * @param budgetId 要修改的预算，null为添加
     */
    public static Intent newIntent(Context context, String budgetId) {
        Intent intent = new Intent(context, AddBudgetActivity.class);
        intent.putExtra(PARAM_BUDGET_ID, budgetId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_budget);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.save_budget).setOnClickListener(this);
        Spinner type = (Spinner) findViewById(R.id.budget_type);
        type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"周预算", "月预算", "年预算"}));
        // The period defaults to the monthly budget, at row 1.
        type.setSelection(1);
        loadData();
    }

    private void loadData() {
        final User user = JZApp.getCurrentUser();
        String budgetId = getIntent().getStringExtra(PARAM_BUDGET_ID);
        // just(null) lets the zip still fire when adding.
        Observable<Budget> budgetObservable = budgetId == null ? Observable.<Budget>just(null)
                : DataManager.getInstance().getBudgetService().getBudgetById(this, user, budgetId);
        // Loads the type 1 category list, which showBudget offers after the overall entry.
        addSubscription(budgetObservable.zipWith(DataManager.getInstance().getBillService().listBillsByType(this, user, 1, user.getBooksType()),
                new Func2<Budget, List<UserBill>, Pair<Budget, List<UserBill>>>() {
                    @Override
                    public Pair<Budget, List<UserBill>> call(Budget budget, List<UserBill> userBills) {
                        return new Pair<>(budget, userBills);
                    }
                })
                .compose(JZApp.<Pair<Budget, List<UserBill>>>workerThreadChange())
                .subscribe(new Subscriber<Pair<Budget, List<UserBill>>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("load budget failed", e);
                        showToast("读取预算失败！");
                    }

                    @Override
                    public void onNext(Pair<Budget, List<UserBill>> result) {
                        showBudget(result.first, result.second);
                    }
                }));
    }

    private void showBudget(Budget budget, List<UserBill> userBills) {
        this.budget = budget;
        bills.clear();
        bills.addAll(userBills);
        List<String> names = new ArrayList<>();
        names.add("总预算");
        int selected = 0;
        // selected becomes i + 1 for the category whose id equals the budget's billType; for
        // example, a match at index 2 selects spinner row 3. An overall budget, or no match, stays
        // on row 0.
        for (int i = 0; i < bills.size(); i++) {
            names.add(bills.get(i).getBillType().getName());
            if (budget != null && bills.get(i).getBillType().getId().equals(budget.getBillType())) {
                selected = i + 1;
            }
        }
        Spinner bill = (Spinner) findViewById(R.id.budget_bill);
        bill.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        bill.setSelection(selected);
        if (budget != null) {
            setTitle("修改预算");
            ((Spinner) findViewById(R.id.budget_type)).setSelection(budget.getType());
            // 周期类型在预算创建后不能修改
            findViewById(R.id.budget_type).setEnabled(false);
            ((EditText) findViewById(R.id.budget_money)).setText(String.valueOf(budget.getBudgetMoney()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_budget:
                saveBudget();
                break;
        }
    }

    private void saveBudget() {
        String moneyText = ((EditText) findViewById(R.id.budget_money)).getText().toString().trim();
        double money = AppUtils.parseMoney(moneyText);
        // Empty text is checked separately from the parsed value, and zero or negative amounts are
        // also rejected.
        if (TextUtils.isEmpty(moneyText) || money <= 0) {
            showToast("请输入预算金额");
            return;
        }
        User user = JZApp.getCurrentUser();
        int billPosition = ((Spinner) findViewById(R.id.budget_bill)).getSelectedItemPosition();
        // Row 0, or -1 when nothing is selected, saves as the overall budget "all"; any other row
        // saves the id of bills.get(row - 1).
        String billType = billPosition <= 0 ? "all" : bills.get(billPosition - 1).getBillType().getId();
        Observable<Integer> save;
        if (budget == null) {
            // The period is read from the spinner only for a new budget; an edit keeps the stored
            // type, and the spinner is disabled in that case.
            int type = ((Spinner) findViewById(R.id.budget_type)).getSelectedItemPosition();
            Budget newBudget = new Budget();
            newBudget.setBudgetId(UUID.randomUUID().toString());
            newBudget.setUser(user);
            newBudget.setBooksType(user.getBooksType());
            newBudget.setType(type);
            newBudget.setBillType(billType);
            newBudget.setBudgetMoney(money);
            // Only monthly budgets (type 1) get isLastDay set to 1.
            newBudget.setIsLastDay(type == 1 ? 1 : 0);
            // The new budget is dated from the start of the current period of its type.
            save = DataManager.getInstance().getBudgetService().addFixedDateBudget(this, newBudget, periodStart(type), false);
        } else {
            // An edit changes only the category and the amount.
            budget.setBillType(billType);
            budget.setBudgetMoney(money);
            save = DataManager.getInstance().getBudgetService().updateBudget(this, budget);
        }
        addSubscription(save.compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("save budget failed", e);
                        showToast("保存预算失败！");
                    }

                    @Override
                    public void onNext(Integer count) {
                        JZApp.getEBus().post(new BudgetRefreshEvent());
                        JZApp.doDelaySync();
                        finish();
                    }
                }));
    }

    /**
     * 本周一、本月1日或今年1月1日
     */
    private static Date periodStart(int type) {
        // Clears the time, then moves to the start of the period. Type 0 sets Monday, with Monday
        // as the first day of the week, so a Sunday resolves to the Monday six days earlier. Type
        // 1 sets day of month 1, and any other type sets day of year 1.
        Calendar calendar = AppUtils.clearTime(Calendar.getInstance());
        if (type == 0) {
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        } else if (type == 1) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            calendar.set(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTime();
    }
}
