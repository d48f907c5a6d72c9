/*
 * Screen for creating or editing a recurring charge configuration. loadData zips three things: the
 * target configuration (null when no id was passed), the expense and then income categories, and
 * the user's fund accounts. showConfig fills the config, bills and funds fields and the form from
 * them. Clicks pick a category, flip between income and expense, choose the start date, or save.
 * saveConfig validates the amount, category and account and builds a UserCharge into the config.
 * It then stores the config through the auto config service, posts an AutoConfigEvent, schedules a
 * delayed sync and finishes.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.event.AutoConfigEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func3;

/**
 * 添加或修改周期记账：金额、类别、资金账户、周期、开始日期、备注
 */
public class AddAutoAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra holding the id of the configuration to edit; when it is absent or null,
     * loadData treats the screen as adding a new one.
     */
    public static final String PARAM_CONFIG_ID = "PARAM_CONFIG_ID";
    /**
     * Request code for the category picker, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_BILL = 1;

    private Logger logger = new Logger();
    /**
     * Configuration being edited; it stays null when adding, and saveConfig reads null as the add
     * case.
     */
    private AutoConfig config;
    /**
     * Expense categories followed by income categories, in the order loadData concatenates them;
     * the income/expense toggle searches this list.
     */
    private List<UserBill> bills = new ArrayList<>();
    /**
     * Currently chosen category; it is null only when no categories were loaded.
     */
    private UserBill bill;
    /**
     * Fund accounts in the same order as the account spinner, so the spinner position indexes this
     * list directly.
     */
    private List<FundAccount> funds = new ArrayList<>();
    /**
     * Start date, defaulting to today at midnight; it is replaced by a loaded config's date or by
     * a date picked in the dialog.
     */
    private Date date = AppUtils.clearTime(Calendar.getInstance()).getTime();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /**
     * @param config 要修改的配置，null为添加
     */
    public static Intent getStartIntent(Context context, AutoConfig config) {
        Intent intent = new Intent(context, AddAutoAccountActivity.class);
        // Only the id travels in the intent; loadData looks the configuration up again from the
        // service.
        intent.putExtra(PARAM_CONFIG_ID, config == null ? null : config.getConfigId());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_auto_account);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.save_auto).setOnClickListener(this);
        findViewById(R.id.auto_date).setOnClickListener(this);
        findViewById(R.id.auto_bill).setOnClickListener(this);
        findViewById(R.id.auto_in_out).setOnClickListener(this);
        ((Spinner) findViewById(R.id.auto_cycle)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.wvAutoCycle)));
        ((TextView) findViewById(R.id.auto_date)).setText(dateFormat.format(date));
        // Runs after the date label shows today, so a loaded configuration's date later overwrites
        // it.
        loadData();
    }

    private void loadData() {
        final User user = JZApp.getCurrentUser();
        final String configId = getIntent().getStringExtra(PARAM_CONFIG_ID);
        // Emits the configuration whose id equals configId, or null when none matches.
        Observable<AutoConfig> configObservable = DataManager.getInstance().getAutoConfigService().getAutoConfigList(this, user)
                .map(new Func1<List<AutoConfig>, AutoConfig>() {
                    @Override
                    public AutoConfig call(List<AutoConfig> configs) {
                        for (AutoConfig config : configs) {
                            if (config.getConfigId().equals(configId)) {
                                return config;
                            }
                        }
                        return null;
                    }
                });
        // 支出类别在前，收入类别在后
        Observable<List<UserBill>> billsObservable = DataManager.getInstance().getBillService().listBillsByType(this, user, 1, user.getBooksType())
                .concatWith(DataManager.getInstance().getBillService().listBillsByType(this, user, 0, user.getBooksType()))
                .reduce(new ArrayList<UserBill>(), new rx.functions.Func2<ArrayList<UserBill>, List<UserBill>, ArrayList<UserBill>>() {
                    @Override
                    public ArrayList<UserBill> call(ArrayList<UserBill> all, List<UserBill> part) {
                        // The reduce seed is a single list reused for every emission, so both
                        // query results are appended to it in concat order. It is emitted once,
                        // after both queries complete.
                        all.addAll(part);
                        return all;
                    }
                }).map(new Func1<ArrayList<UserBill>, List<UserBill>>() {
                    @Override
                    public List<UserBill> call(ArrayList<UserBill> all) {
                        // Only narrows ArrayList to List so the result fits the zip function's
                        // type.
                        return all;
                    }
                });
        // zip waits for one item from each of the three sources; when adding, just(null) supplies
        // a null configuration so the zip still fires. An error from any source goes to onError,
        // which shows the failure toast and leaves the form unfilled.
        addSubscription(Observable.zip(configId == null ? Observable.<AutoConfig>just(null) : configObservable, billsObservable,
                DataManager.getInstance().getFundAccountService().getUserFundAccounts(this, user),
                new Func3<AutoConfig, List<UserBill>, List<FundAccount>, Object[]>() {
                    @Override
                    public Object[] call(AutoConfig config, List<UserBill> bills, List<FundAccount> funds) {
                        // Packs the three results into an array; onNext casts them back by index
                        // 0, 1 and 2.
                        return new Object[]{config, bills, funds};
                    }
                })
                .compose(JZApp.<Object[]>workerThreadChange())
                .subscribe(new Subscriber<Object[]>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("load auto config failed", e);
                        showToast("读取周期记账失败！");
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onNext(Object[] result) {
                        showConfig((AutoConfig) result[0], (List<UserBill>) result[1], (List<FundAccount>) result[2]);
                    }
                }));
    }

    /**
     * Stores the loaded lists and fills the form. When adding, the charge stays empty, so the
     * category falls back to the first loaded one and the account spinner to row 0.
     */
    private void showConfig(AutoConfig config, List<UserBill> userBills, List<FundAccount> fundAccounts) {
        this.config = config;
        bills.clear();
        bills.addAll(userBills);
        funds.clear();
        funds.addAll(fundAccounts);
        // Left empty when adding, so the id matches below find nothing and the defaults apply.
        UserCharge charge = new UserCharge();
        if (config != null) {
            setTitle("修改周期记账");
            // 用配置填一条流水，读出金额、备注、类别和账户
            config.updateUserCharge(charge);
            ((EditText) findViewById(R.id.auto_money)).setText(String.valueOf(charge.getMoney()));
            ((EditText) findViewById(R.id.auto_memo)).setText(charge.getMemo());
            ((Spinner) findViewById(R.id.auto_cycle)).setSelection(config.getType());
            // Replaces today's default with the saved start date.
            date = config.getDate();
            ((TextView) findViewById(R.id.auto_date)).setText(dateFormat.format(date));
        }
        // Defaults to the first category, then takes the last one whose bill type id matches the
        // charge's, because the loop never breaks. With no match, bill stays bills.get(0).
        bill = bills.isEmpty() ? null : bills.get(0);
        for (int i = 0; i < bills.size(); i++) {
            if (charge.getBillType() != null && bills.get(i).getBillType().getId().equals(charge.getBillType().getId())) {
                bill = bills.get(i);
            }
        }
        showBill();
        List<String> fundNames = new ArrayList<>();
        // Row 0 is kept when no fund id matches, which includes the add case.
        int fundSelected = 0;
        for (int i = 0; i < funds.size(); i++) {
            fundNames.add(funds.get(i).getAccountName());
            if (charge.getFundAccount() != null && funds.get(i).getFundId().equals(charge.getFundAccount().getFundId())) {
                fundSelected = i;
            }
        }
        Spinner fundSpinner = (Spinner) findViewById(R.id.auto_fund);
        fundSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, fundNames));
        fundSpinner.setSelection(fundSelected);
    }

    /**
     * Labels the category with the income prefix for bill type 0 and the expense prefix otherwise,
     * or leaves it blank when no category exists.
     */
    private void showBill() {
        ((TextView) findViewById(R.id.auto_bill)).setText(bill == null ? "" : (bill.getBillType().getType() == 0 ? "收入-" : "支出-") + bill.getBillType().getName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns a result code other than RESULT_OK and is ignored.
        if (requestCode == REQUEST_CODE_BILL && resultCode == RESULT_OK) {
            UserBill picked = data.getParcelableExtra(ChargeCategoryActivity.EXTRA_USER_BILL);
            // 类别选择页没有选中类别时返回null，保留原类别
            if (picked != null) {
                bill = picked;
                showBill();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.auto_bill:
                // The picker opens only when a category exists, with the current bill type passed
                // under PARAM_BILL_TYPE.
                if (bill != null) {
                    startActivityForResult(new Intent(this, ChargeCategoryActivity.class)
                            .putExtra("PARAM_BILL_TYPE", bill.getBillType()), REQUEST_CODE_BILL);
                }
                break;
            case R.id.auto_in_out:
                // 切换收支：选中另一种类型的第一个类别
                for (UserBill other : bills) {
                    // Takes the first entry whose type differs from the current one, so from an
                    // expense category this lands on the first income category. If every entry
                    // shares one type, bill is unchanged.
                    if (other.getBillType().getType() != bill.getBillType().getType()) {
                        bill = other;
                        break;
                    }
                }
                showBill();
                break;
            case R.id.auto_date:
                // Opens the dialog at the currently chosen date.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                        // The time is cleared before the picked day is set, so date stays at
                        // midnight like the default. monthOfYear goes straight to Calendar.set,
                        // which counts months from 0, matching the Calendar.MONTH passed to
                        // updateDate.
                        Calendar picked = AppUtils.clearTime(Calendar.getInstance());
                        picked.set(year, monthOfYear, dayOfMonth);
                        date = picked.getTime();
                        ((TextView) findViewById(R.id.auto_date)).setText(dateFormat.format(date));
                    }
                });
                dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
                break;
            case R.id.save_auto:
                saveConfig();
                break;
        }
    }

    /**
     * Validates the form, writes it into the loaded config or a new one, and saves it
     * asynchronously. The activity finishes only after the service emits a result.
     */
    private void saveConfig() {
        double money = AppUtils.parseMoney(((EditText) findViewById(R.id.auto_money)).getText().toString().trim());
        // Zero and negative amounts are rejected with the amount prompt.
        if (money <= 0) {
            showToast("请输入金额");
            return;
        }
        int fundPosition = ((Spinner) findViewById(R.id.auto_fund)).getSelectedItemPosition();
        // Catches a missing category, an unselected spinner (position -1) and an empty account
        // list.
        if (bill == null || fundPosition < 0 || fundPosition >= funds.size()) {
            showToast("请选择类别和资金账户");
            return;
        }
        User user = JZApp.getCurrentUser();
        final boolean isNew = config == null;
        // An edit modifies the loaded config object in place; a new config gets a random UUID id
        // and state 1.
        final AutoConfig saved = isNew ? new AutoConfig() : config;
        UserCharge charge = new UserCharge();
        if (isNew) {
            saved.setConfigId(UUID.randomUUID().toString());
            saved.setState(1);
        } else {
            // 保留原有图片
            saved.updateUserCharge(charge);
        }
        String memo = ((EditText) findViewById(R.id.auto_memo)).getText().toString().trim();
        // An empty memo is stored as null rather than as an empty string.
        charge.setMoney(money).setMemo(TextUtils.isEmpty(memo) ? null : memo)
                .setBillType(bill.getBillType())
                .setFundAccount(funds.get(fundPosition));
        // Ties the charge to the user's current books.
        charge.setBooksType(user.getBooksType());
        saved.setUserCharge(charge);
        saved.setUser(user);
        // The cycle is the spinner position in the wvAutoCycle array, the same index showConfig
        // selects from config.getType().
        saved.setType(((Spinner) findViewById(R.id.auto_cycle)).getSelectedItemPosition());
        saved.setDate(date);
        addSubscription(DataManager.getInstance().getAutoConfigService().addAutoConfig(this, saved)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Subscriber<Integer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("save auto config failed", e);
                        showToast("保存周期记账失败！");
                    }

                    @Override
                    public void onNext(Integer count) {
                        // Posts type 0 for a new config and 1 for an edit, then schedules a
                        // delayed sync and closes; saved and isNew are final so this callback can
                        // read them.
                        JZApp.getEBus().post(new AutoConfigEvent(saved, isNew ? 0 : 1));
                        JZApp.doDelaySync();
                        finish();
                    }
                }));
    }
}
