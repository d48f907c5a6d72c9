/*
 * Records money received back on a loan (type 0) or repaid on a debt (type 1), or edits and
 * deletes an existing record when a charge id is passed. onCreate loads the record together with
 * the user's fund accounts through zipWith, chains the charge load in edit mode, and fills the
 * form in showData once everything has arrived. save checks the amount and account, then either
 * updates the loaded charge or calls addCharge; the delete button calls deleteCharge. Subclasses
 * change the form through getFormTitle, hasFee, addCharge and deleteCharge, and every save or
 * delete ends in finishWith.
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
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.event.DataChangeEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * Receive money back on a loan (type 0) or repay a debt (type 1), with optional interest. With a
 * charge id it edits or deletes that record instead. AdditionalLoanOwedActivity and
 * LOChangeChargeActivity reuse this form.
 */
public class ReceiveRefundMoneyActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * The same key strings as LoanOwedDetailActivity's extras.
     */
    static final String PARAM_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    static final String PARAM_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";
    static final String PARAM_CHARGE_ID = "PARAM_CHARGE_ID";

    /**
     * Set inside the zip function; null after loading means no record was found, and the screen
     * closes.
     */
    protected LoanOwed loanOwed;
    /**
     * Stays null in add mode; when non-null, save updates it and the delete button works.
     */
    protected UserCharge charge;
    /**
     * Indexes match the spinner positions, which is how save maps the selection back to an
     * account.
     */
    private List<FundAccount> accounts = new ArrayList<>();
    /**
     * Starts as now; replaced by the charge's date in edit mode or by the date picker.
     */
    private Date date = new Date();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    public static Intent createIntent(Context context, String loanId, int type, String chargeId) {
        return fillIntent(new Intent(context, ReceiveRefundMoneyActivity.class), loanId, type, chargeId);
    }

    /**
     * Shared with subclasses so all of them use the same keys; a null charge id means add mode.
     */
    static Intent fillIntent(Intent intent, String loanId, int type, String chargeId) {
        intent.putExtra(PARAM_LOAN_OWED_ID, loanId);
        intent.putExtra(PARAM_LOAN_OWED_TYPE, type);
        intent.putExtra(PARAM_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_refund_money);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The title first comes from the extra so it shows at once; showData sets it again from
        // the loaded type.
        setTitle(getFormTitle(getIntent().getIntExtra(PARAM_LOAN_OWED_TYPE, 0)));
        // The fee field is hidden when hasFee is false, and save then ignores it.
        findViewById(R.id.change_fee).setVisibility(hasFee() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.change_date)).setText(dateFormat.format(date));
        findViewById(R.id.change_date).setOnClickListener(this);
        findViewById(R.id.change_save).setOnClickListener(this);
        findViewById(R.id.change_delete).setOnClickListener(this);
        final String chargeId = getIntent().getStringExtra(PARAM_CHARGE_ID);
        // The delete button is shown only in edit mode.
        findViewById(R.id.change_delete).setVisibility(TextUtils.isEmpty(chargeId) ? View.GONE : View.VISIBLE);
        // The zip function stores the record as a side effect and passes only the accounts on.
        Observable<List<FundAccount>> load = DataManager.getInstance().getLoanOwedService()
                .getLoanOwedById(this, getIntent().getStringExtra(PARAM_LOAN_OWED_ID))
                .zipWith(DataManager.getInstance().getFundAccountService().getUserFundAccounts(this, JZApp.getCurrentUser()),
                        new Func2<LoanOwed, List<FundAccount>, List<FundAccount>>() {
                            @Override
                            public List<FundAccount> call(LoanOwed result, List<FundAccount> fundAccounts) {
                                loanOwed = result;
                                return fundAccounts;
                            }
                        });
        // In edit mode the charge is loaded after the zip, so charge is already set when the
        // subscriber runs showData.
        if (!TextUtils.isEmpty(chargeId)) {
            load = load.flatMap(new Func1<List<FundAccount>, Observable<List<FundAccount>>>() {
                @Override
                public Observable<List<FundAccount>> call(final List<FundAccount> fundAccounts) {
                    return DataManager.getInstance().getUserChargeService().loadChargeById(getContext(), chargeId)
                            .map(new Func1<UserCharge, List<FundAccount>>() {
                                @Override
                                public List<FundAccount> call(UserCharge userCharge) {
                                    charge = userCharge;
                                    return fundAccounts;
                                }
                            });
                }
            });
        }
        addSubscription(load.compose(JZApp.<List<FundAccount>>workerThreadChange())
                .subscribe(new Action1<List<FundAccount>>() {
                    @Override
                    public void call(List<FundAccount> fundAccounts) {
                        // A missing record leaves nothing to edit, so the screen closes instead of
                        // showing the form.
                        if (loanOwed == null) {
                            finish();
                            return;
                        }
                        accounts = fundAccounts;
                        showData();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast("读取数据失败!");
                        helper.d("load loan change failed ->", throwable);
                        finish();
                    }
                }));
    }

    /**
     * Type 0 gives "收款" and every other type "还款"; subclasses return their own titles.
     */
    protected String getFormTitle(int type) {
        return type == 0 ? "收款" : "还款";
    }

    /**
     * Decides both whether the fee field is shown and whether save reads it.
     */
    protected boolean hasFee() {
        return true;
    }

    private void showData() {
        setTitle(getFormTitle(loanOwed.getType()));
        List<String> names = new ArrayList<>();
        int position = 0;
        // Builds the spinner names and finds the charge's account; with the charge's fund at index
        // 2 the spinner starts at 2, and with no match it stays at 0.
        for (int i = 0; i < accounts.size(); i++) {
            names.add(accounts.get(i).getAccountName());
            if (charge != null && accounts.get(i).getFundId().equals(charge.getFundAccount().getFundId())) {
                position = i;
            }
        }
        Spinner spinner = (Spinner) findViewById(R.id.change_account);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        spinner.setSelection(position);
        // Edit mode fills the amount, memo and date from the loaded charge.
        if (charge != null) {
            ((EditText) findViewById(R.id.change_money)).setText(String.valueOf(charge.getMoney()));
            ((EditText) findViewById(R.id.change_memo)).setText(charge.getMemo());
            date = charge.getDate();
            ((TextView) findViewById(R.id.change_date)).setText(dateFormat.format(date));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_date:
                // The chosen date comes back through onDateSet.
                new DatePickerDialog(this, this).show();
                break;
            case R.id.change_save:
                save();
                break;
            case R.id.change_delete:
                // The button is only shown in edit mode, and the click is ignored until the charge
                // has loaded.
                if (charge != null) {
                    finishWith(deleteCharge(), "删除");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        // Starts from now, so only the year, month and day change and the current time of day is
        // kept.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        date = calendar.getTime();
        ((TextView) findViewById(R.id.change_date)).setText(dateFormat.format(date));
    }

    private void save() {
        double money = readMoney(R.id.change_money);
        int position = ((Spinner) findViewById(R.id.change_account)).getSelectedItemPosition();
        // Rejects a missing record, an amount of zero or less, and a spinner with no selection,
        // whose position is -1.
        if (loanOwed == null || money <= 0 || position < 0) {
            showToast("请输入金额并选择账户");
            return;
        }
        FundAccount fund = accounts.get(position);
        // Without a fee field the fee is always 0.
        double fee = hasFee() ? readMoney(R.id.change_fee) : 0;
        String memo = ((EditText) findViewById(R.id.change_memo)).getText().toString();
        // A loaded charge is updated with the form values; otherwise a new record is created
        // through the overridable addCharge.
        if (charge != null) {
            finishWith(DataManager.getInstance().getLoanOwedService().updateChangeLoanOwed(this, charge, fund, date, money, fee, memo), "保存");
        } else {
            finishWith(addCharge(fund, date, money, fee, memo), "保存");
        }
    }

    /**
     * Creates a new change record for the loaded loan or debt; subclasses can override it to
     * create a different kind of record.
     */
    protected Observable<Integer> addCharge(FundAccount fund, Date date, double money, double fee, String memo) {
        return DataManager.getInstance().getLoanOwedService().generateChangeCharge(this, loanOwed, fund, date, money, fee, memo);
    }

    /**
     * LOChangeChargeActivity overrides this for bills "9" and "10" and falls back to this call for
     * all others.
     */
    protected Observable<Integer> deleteCharge() {
        return DataManager.getInstance().getLoanOwedService().deleteChangeLoanOwed(this, charge);
    }

    /**
     * The text is trimmed, then converted by AppUtils.parseMoney.
     */
    private double readMoney(int id) {
        String text = ((EditText) findViewById(id)).getText().toString().trim();
        return AppUtils.parseMoney(text);
    }

    /**
     * A positive count schedules a sync, posts DataChangeEvent(2) and closes the form; a count of
     * 0 or an error keeps the form open with a failure toast.
     */
    private void finishWith(Observable<Integer> action, final String name) {
        addSubscription(action.compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer count) {
                        if (count > 0) {
                            showToast(name + "成功");
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new DataChangeEvent(2));
                            finish();
                        } else {
                            showToast(name + "失败");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast(name + "失败");
                        helper.d(name + " loan change failed ->", throwable);
                    }
                }));
    }
}
