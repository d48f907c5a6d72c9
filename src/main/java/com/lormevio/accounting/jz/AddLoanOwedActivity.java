/*
 * Creates a loan or debt record. onCreate picks the type and the loan or debt account from the
 * intent extras. It then zips the load of that account with the load of the user's fund accounts,
 * keeping the first in thisFund and showing the second in the account spinner. save checks the
 * form and builds a LoanOwed from the fields, the spinner choice and the picked date. After a
 * positive row count it starts a delayed sync, posts a DataChangeEvent and finishes with
 * RESULT_OK.
 */
package com.lormevio.accounting.jz;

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
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.event.DataChangeEvent;
import com.lormevio.accounting.service.AccountService;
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
 * A new loan (type 0, 借出款) or debt (type 1, 欠款). Started either with the loan or debt account
 * type picked in FundAccountTypeActivity (PARAM_SELECTED_ACCOUNT, parent "10" or "11") or with
 * the user's loan or debt account itself (PARAM_FUND_ACCOUNT_ID, an id ending in '5' or '6').
 */
public class AddLoanOwedActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * The record's own loan or debt account, set inside the zip function; it stays null until both
     * loads have emitted, and save refuses while it is null.
     */
    private FundAccount thisFund;
    /**
     * 0 for a loan, 1 for a debt, fixed in onCreate; it selects the title, the person hint and the
     * stored type.
     */
    private int type;
    /**
     * The user's fund accounts in spinner order; save reads it by the spinner position, so it must
     * always match the adapter's names.
     */
    private List<FundAccount> accounts = new ArrayList<>();
    /**
     * Defaults to now and is replaced only by onDateSet.
     */
    private Date date = new Date();
    /**
     * Only formats the loan_date label; the record stores the Date itself.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_loan_owed);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        AccountService accountService = DataManager.getInstance().getFundAccountService();
        Observable<FundAccount> loadThisFund;
        FundAccount parent = getIntent().getParcelableExtra(FundAccountTypeActivity.EXTRA_SELECTED_ACCOUNT);
        if (parent != null) {
            // Any parent id other than "10" gives a debt, so "11" yields type 1.
            type = "10".equals(parent.getFundId()) ? 0 : 1;
            loadThisFund = accountService.getFundAccountByParentId(this, JZApp.getCurrentUser(), parent.getFundId());
        } else {
            String fundId = getIntent().getStringExtra(LoanOwedRecordActivity.EXTRA_FUND_ACCOUNT_ID);
            // With neither extra there is no account to attach the record to, so the screen closes
            // and the return skips the rest of setup.
            if (TextUtils.isEmpty(fundId)) {
                finish();
                return;
            }
            // Only the last character decides: an id ending in '5' gives 0, any other ending, '6'
            // included, gives 1.
            type = fundId.charAt(fundId.length() - 1) == '5' ? 0 : 1;
            loadThisFund = accountService.getFundAccountById(this, JZApp.getCurrentUser(), fundId);
        }
        setTitle(type == 0 ? "添加借出款" : "添加欠款");
        ((EditText) findViewById(R.id.loan_person)).setHint(type == 0 ? "借款人" : "债权人");
        ((TextView) findViewById(R.id.loan_date)).setText(dateFormat.format(date));
        findViewById(R.id.loan_date).setOnClickListener(this);
        findViewById(R.id.loan_save).setOnClickListener(this);
        // zipWith waits for both loads and combines their first emissions, so the spinner is
        // filled only after thisFund is known.
        addSubscription(loadThisFund.zipWith(accountService.getUserFundAccounts(this, JZApp.getCurrentUser()),
                new Func2<FundAccount, List<FundAccount>, List<FundAccount>>() {
                    @Override
                    public List<FundAccount> call(FundAccount fundAccount, List<FundAccount> fundAccounts) {
                        thisFund = fundAccount;
                        return fundAccounts;
                    }
                })
                .compose(JZApp.<List<FundAccount>>workerThreadChange())
                .subscribe(new Action1<List<FundAccount>>() {
                    @Override
                    public void call(List<FundAccount> fundAccounts) {
                        // accounts is replaced before the adapter is built, so position i in the
                        // spinner is element i of the list.
                        accounts = fundAccounts;
                        List<String> names = new ArrayList<>();
                        for (FundAccount account : accounts) {
                            names.add(account.getAccountName());
                        }
                        ((Spinner) findViewById(R.id.loan_account)).setAdapter(new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_dropdown_item, names));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // On failure the spinner stays empty and thisFund may stay null, so save
                        // then shows the incomplete-form toast.
                        showToast("读取数据失败!");
                        helper.d("load loan accounts failed ->", throwable);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.loan_date) {
            new DatePickerDialog(this, this).show();
        } else if (v.getId() == R.id.loan_save) {
            save();
        }
    }

    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Only year, month and day are set, so the time of day from getInstance is kept.
        calendar.set(year, monthOfYear, dayOfMonth);
        date = calendar.getTime();
        ((TextView) findViewById(R.id.loan_date)).setText(dateFormat.format(date));
    }

    private void save() {
        String person = ((EditText) findViewById(R.id.loan_person)).getText().toString().trim();
        String moneyText = ((EditText) findViewById(R.id.loan_money)).getText().toString().trim();
        double money = AppUtils.parseMoney(moneyText);
        int position = ((Spinner) findViewById(R.id.loan_account)).getSelectedItemPosition();
        // The spinner's selected position is negative when it holds no items, for example after a
        // failed load; a zero or negative amount is rejected as incomplete.
        if (TextUtils.isEmpty(person) || money <= 0 || position < 0 || thisFund == null) {
            showToast("请填写完整");
            return;
        }
        LoanOwed loanOwed = new LoanOwed();
        // Each record gets a fresh random UUID as its loan id.
        loanOwed.setLoanId(UUID.randomUUID().toString());
        loanOwed.setUser(JZApp.getCurrentUser());
        loanOwed.setType(type);
        loanOwed.setLenderOrBorrower(person);
        loanOwed.setLoanOwedMoney(money);
        loanOwed.setLoanOwedDate(date);
        loanOwed.setMemo(((EditText) findViewById(R.id.loan_memo)).getText().toString());
        loanOwed.setThisFund(thisFund);
        // Index is safe here because position passed the check and accounts matches the spinner's
        // items.
        loanOwed.setTargetFund(accounts.get(position));
        loanOwed.setOperationType(0);
        addSubscription(DataManager.getInstance().getLoanOwedService().addLoanOwed(this, loanOwed)
                .compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer count) {
                        // A count of zero means nothing was written; the screen stays open so the
                        // user can retry.
                        if (count > 0) {
                            showToast("保存成功");
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new DataChangeEvent(2));
                            // RESULT_OK tells the caller that a record was added.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showToast("保存失败");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast("保存失败");
                        helper.d("addLoanOwed failed ->", throwable);
                    }
                }));
    }
}
