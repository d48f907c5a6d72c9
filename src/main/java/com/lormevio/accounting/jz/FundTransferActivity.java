/*
 * Runs the transfer form, either for a new transfer or for editing an existing periodic transfer.
 * loadData fetches the user's fund accounts on a worker thread, and when a cycle id is given it
 * also fetches that cycle. It then fills the two account spinners, whose positions index the
 * shared accounts list. save checks the form, then either builds a new TransferCycle or changes
 * the loaded one, while delete removes the loaded one. Both pass their database call to
 * finishWith, which reports the result and closes the screen only when a row was affected.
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
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.event.FundRefreshEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func2;

/**
 * A transfer between two accounts. Cycle "仅一次" (-1) writes the transfer at once; any other cycle
 * saves a periodic transfer (TransferCycle) that the sync adds as its days come. Opened with a
 * cycle id it edits or deletes that periodic transfer.
 */
public class FundTransferActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * Intent key for the periodic transfer to edit; a null or empty value opens the form for a new
     * transfer.
     */
    private static final String EXTRA_CYCLE_ID = "PARAM_CYCLE_ID";
    /**
     * The spinner position minus one is the stored cycle type, so "仅一次" at position 0 is -1, "每天"
     * is 0 and "每年" at position 7 is 6; this order must match the cycle types that save and
     * showCycle convert.
     */
    private static final String[] CYCLE_NAMES = {"仅一次", "每天", "每个工作日", "每个周末", "每周", "每月", "每月最后一天", "每年"};

    /**
     * Kept in the same order as the names in both account spinners, because save looks accounts up
     * by spinner position.
     */
    private List<FundAccount> accounts = new ArrayList<>();
    /**
     * Null while adding. It is set inside the zip callback when editing, and it decides add versus
     * update in save and whether delete can be shown.
     */
    private TransferCycle cycle;
    /**
     * Starts as now, and is replaced by the cycle's start date or by the picked date.
     */
    private Date date = new Date();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    public static Intent getStartIntent(Context context, String cycleId) {
        Intent intent = new Intent(context, FundTransferActivity.class);
        intent.putExtra(EXTRA_CYCLE_ID, cycleId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_transfer);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("转账");
        ((Spinner) findViewById(R.id.transfer_cycle)).setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, CYCLE_NAMES));
        ((TextView) findViewById(R.id.transfer_date)).setText(dateFormat.format(date));
        findViewById(R.id.transfer_date).setOnClickListener(this);
        findViewById(R.id.transfer_save).setOnClickListener(this);
        findViewById(R.id.transfer_delete).setOnClickListener(this);
        findViewById(R.id.transfer_records).setOnClickListener(this);
        findViewById(R.id.transfer_cycles).setOnClickListener(this);
        // Delete stays hidden until showCycle has a loaded cycle, so the delete click never runs
        // with a null cycle.
        findViewById(R.id.transfer_delete).setVisibility(View.GONE);
        loadData(getIntent().getStringExtra(EXTRA_CYCLE_ID));
    }

    private void loadData(final String cycleId) {
        Observable<List<FundAccount>> load = DataManager.getInstance().getFundAccountService()
                .getUserFundAccounts(this, JZApp.getCurrentUser());
        // With a cycle id, zip emits only once both queries have emitted. The zip function stores
        // the cycle as a side effect, so cycle is already set when the subscriber below reads it.
        if (!TextUtils.isEmpty(cycleId)) {
            load = load.zipWith(DataManager.getInstance().getTransferCycleService().getTransferCycleById(this, cycleId),
                    new Func2<List<FundAccount>, TransferCycle, List<FundAccount>>() {
                        @Override
                        public List<FundAccount> call(List<FundAccount> fundAccounts, TransferCycle transferCycle) {
                            cycle = transferCycle;
                            return fundAccounts;
                        }
                    });
        }
        addSubscription(load.compose(JZApp.<List<FundAccount>>workerThreadChange())
                .subscribe(new Action1<List<FundAccount>>() {
                    @Override
                    public void call(List<FundAccount> fundAccounts) {
                        accounts = fundAccounts;
                        // With no cycle, both spinners start at position 0, the same account, so
                        // save refuses until the user changes one of them.
                        fillAccounts(R.id.transfer_out, cycle == null ? null : cycle.getOutAccount());
                        fillAccounts(R.id.transfer_in, cycle == null ? null : cycle.getInAccount());
                        if (cycle != null) {
                            showCycle();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast("读取数据失败!");
                        helper.d("load transfer data failed ->", throwable);
                    }
                }));
    }

    /**
     * Rebuilds the spinner's names from accounts and matches the selection by fund id rather than
     * by object. With no match the selection stays at 0, and with duplicate ids the last match
     * wins because the loop keeps overwriting position.
     */
    private void fillAccounts(int spinnerId, FundAccount selected) {
        List<String> names = new ArrayList<>();
        int position = 0;
        for (int i = 0; i < accounts.size(); i++) {
            names.add(accounts.get(i).getAccountName());
            if (selected != null && accounts.get(i).getFundId().equals(selected.getFundId())) {
                position = i;
            }
        }
        Spinner spinner = (Spinner) findViewById(spinnerId);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        spinner.setSelection(position);
    }

    private void showCycle() {
        setTitle("周期转账");
        ((EditText) findViewById(R.id.transfer_money)).setText(String.valueOf(cycle.getMoney()));
        ((EditText) findViewById(R.id.transfer_memo)).setText(cycle.getMemo());
        ((Spinner) findViewById(R.id.transfer_cycle)).setSelection(cycle.getCycleType() + 1);
        // An edit keeps the cycle's own start date unless the picker replaces it.
        date = cycle.getStartDate();
        ((TextView) findViewById(R.id.transfer_date)).setText(dateFormat.format(date));
        findViewById(R.id.transfer_delete).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.transfer_date:
                new DatePickerDialog(this, this).show();
                break;
            case R.id.transfer_save:
                save();
                break;
            case R.id.transfer_delete:
                finishWith(DataManager.getInstance().getTransferCycleService().deleteTransferCycle(this, cycle), "删除");
                break;
            case R.id.transfer_records:
                startActivity(new Intent(this, FundTransferRecordActivity.class));
                break;
            case R.id.transfer_cycles:
                startActivity(new Intent(this, TransferCycleListActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are replaced, so the current time of day stays in the stored
        // date.
        calendar.set(year, monthOfYear, dayOfMonth);
        date = calendar.getTime();
        ((TextView) findViewById(R.id.transfer_date)).setText(dateFormat.format(date));
    }

    private void save() {
        int out = ((Spinner) findViewById(R.id.transfer_out)).getSelectedItemPosition();
        int in = ((Spinner) findViewById(R.id.transfer_in)).getSelectedItemPosition();
        String moneyText = ((EditText) findViewById(R.id.transfer_money)).getText().toString().trim();
        double money = AppUtils.parseMoney(moneyText);
        // An empty account spinner reports position -1, so this also stops the save when the user
        // has no accounts; amounts that parse to zero or less are refused too.
        if (out < 0 || in < 0 || money <= 0) {
            showToast("请输入金额并选择账户");
            return;
        }
        // Both spinners list the same accounts in the same order, so equal positions mean the same
        // account.
        if (out == in) {
            showToast("转出和转入账户不能相同");
            return;
        }
        // Undoes the spinner offset, for example position 0 gives -1 and position 5 gives 4.
        int cycleType = ((Spinner) findViewById(R.id.transfer_cycle)).getSelectedItemPosition() - 1;
        boolean add = cycle == null;
        TransferCycle target = cycle;
        if (add) {
            target = new TransferCycle();
            target.setCycleId(UUID.randomUUID().toString());
            target.setUser(JZApp.getCurrentUser());
            // Only a new cycle gets a fresh random id, the current user and state 1; an edited
            // cycle keeps its own.
            target.setState(1);
        }
        // When editing, the loaded cycle object itself is changed, so after a failed update it
        // still holds the edited values.
        target.setOutAccount(accounts.get(out));
        target.setInAccount(accounts.get(in));
        target.setMoney(money);
        target.setMemo(((EditText) findViewById(R.id.transfer_memo)).getText().toString());
        target.setCycleType(cycleType);
        target.setStartDate(date);
        finishWith(add ? DataManager.getInstance().getTransferCycleService().addTransferCycle(this, target)
                : DataManager.getInstance().getTransferCycleService().updateTransferCycle(this, target, false), "保存");
    }

    /**
     * Shared by save and delete. The Integer is read as a count of affected rows, and only a count
     * above zero counts as success.
     */
    private void finishWith(Observable<Integer> action, final String name) {
        addSubscription(action.compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer count) {
                        if (count > 0) {
                            showToast(name + "成功");
                            // Sync and the refresh event come before finish so other screens pick
                            // up the change; on a zero count or an error the form stays open for
                            // another try.
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new FundRefreshEvent());
                            finish();
                        } else {
                            showToast(name + "失败");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast(name + "失败");
                        helper.d("transfer " + name + " failed ->", throwable);
                    }
                }));
    }
}
