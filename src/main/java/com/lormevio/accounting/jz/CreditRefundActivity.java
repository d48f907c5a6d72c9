/*
 * Records a repayment of a credit card account from another of the user's accounts, or edits one
 * when a card-side charge id is supplied. onCreate loads the card's CreditExtra and the user's
 * fund accounts together. In edit mode it chains loads of the card charge, the matching paying
 * charge and the CreditRepayment, storing them in fields before showData fills the account spinner
 * and the form. save checks the amount and account, then either updates the three stored records
 * through modifyCreditRepayCharge or builds a new CreditRepayment and calls
 * generateCreditRepayCharge. A successful save schedules a delayed sync, posts a
 * CreditRefreshEvent and closes the screen; a failed load closes it at once.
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
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.event.CreditRefreshEvent;
import com.lormevio.accounting.service.CreditRepaymentService;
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
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * Credit card repayment: money moves from another account to the card (a CreditRepayment with its
 * two charges, bill "4" on the paying account, "3" on the card). With a charge id (the card-side
 * charge) it edits that repayment.
 */
public class CreditRefundActivity extends BaseActivity implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener {

    /**
     * Extra keys read in onCreate; the charge id may be absent, which selects the new-repayment
     * path.
     */
    private static final String EXTRA_FUND_ID = "PARAM_FUND_ID";
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    /**
     * Id of the card account being repaid; showData leaves it out of the spinner, so the card
     * cannot be chosen to pay itself.
     */
    private String fundId;
    /**
     * Set as a side effect inside the load zip; save refuses to run while it is still null.
     */
    private CreditExtra creditExtra;
    /**
     * Holds the spinner's accounts in the same order as its labels, so a spinner position indexes
     * straight into this list.
     */
    private List<FundAccount> accounts = new ArrayList<>();
    /**
     * cardCharge, payCharge and repayment are filled only in edit mode, and save takes the edit
     * path only when all three are non-null.
     */
    private UserCharge cardCharge;
    private UserCharge payCharge;
    private CreditRepayment repayment;
    /**
     * Starts at the current moment; the picker or the edited charge's date replaces it, and save
     * writes it to the repayment and to the charges.
     */
    private Date date = new Date();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    /**
     * A null charge id records a new repayment; FundAccountDetailActivity opens the screen this
     * way from its repay button.
     */
    public static Intent getStartIntent(Context context, String fundId, String chargeId) {
        Intent intent = new Intent(context, CreditRefundActivity.class);
        intent.putExtra(EXTRA_FUND_ID, fundId);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_refund);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("信用卡还款");
        fundId = getIntent().getStringExtra(EXTRA_FUND_ID);
        final String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        ((TextView) findViewById(R.id.refund_date)).setText(dateFormat.format(date));
        findViewById(R.id.refund_date).setOnClickListener(this);
        findViewById(R.id.refund_save).setOnClickListener(this);
        final CreditRepaymentService repaymentService = DataManager.getInstance().getCreditRepaymentService();
        // zipWith waits for both loads; the CreditExtra is stored in the field while the account
        // list flows on, so every later stage sees the field set.
        Observable<List<FundAccount>> load = DataManager.getInstance().getCreditExtraService().getCreditExtraByFundId(this, fundId)
                .zipWith(DataManager.getInstance().getFundAccountService().getUserFundAccounts(this, JZApp.getCurrentUser()),
                        new Func2<CreditExtra, List<FundAccount>, List<FundAccount>>() {
                            @Override
                            public List<FundAccount> call(CreditExtra extra, List<FundAccount> fundAccounts) {
                                creditExtra = extra;
                                return fundAccounts;
                            }
                        });
        // Edit mode chains more loads onto the account list but still emits that same list, so one
        // subscriber serves both modes.
        if (!TextUtils.isEmpty(chargeId)) {
            load = load.flatMap(new Func1<List<FundAccount>, Observable<List<FundAccount>>>() {
                @Override
                public Observable<List<FundAccount>> call(final List<FundAccount> fundAccounts) {
                    return DataManager.getInstance().getUserChargeService().loadChargeById(getContext(), chargeId)
                            .flatMap(new Func1<UserCharge, Observable<UserCharge>>() {
                                @Override
                                public Observable<UserCharge> call(UserCharge charge) {
                                    // The card-side charge is stored first because its type id is
                                    // needed to look up the paying-side charge.
                                    cardCharge = charge;
                                    return repaymentService.getCreditRefundChargeByChargeId(getContext(), chargeId, charge.getTypeId());
                                }
                            })
                            .zipWith(repaymentService.getCreditRepaymentByChargeId(getContext(), chargeId),
                                    new Func2<UserCharge, CreditRepayment, List<FundAccount>>() {
                                        // The paying charge and the repayment are both found by
                                        // the card charge id; this zip emits once both have
                                        // arrived and records them before passing the account list
                                        // through.
                                        @Override
                                        public List<FundAccount> call(UserCharge charge, CreditRepayment creditRepayment) {
                                            payCharge = charge;
                                            repayment = creditRepayment;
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
                        showData(fundAccounts);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Any failure in the chained loads ends with the screen closed after the
                        // toast, since the form cannot be filled.
                        showToast("读取数据失败!");
                        helper.d("load credit refund failed ->", throwable);
                        finish();
                    }
                }));
    }

    /**
     * Runs once per successful load and appends to accounts, keeping that list and the spinner
     * labels the same length and order.
     */
    private void showData(List<FundAccount> fundAccounts) {
        List<String> names = new ArrayList<>();
        int position = 0;
        for (FundAccount account : fundAccounts) {
            // The card account itself is skipped.
            if (account.getFundId().equals(fundId)) {
                continue;
            }
            // In edit mode the spinner starts on the account that paid, using its index in the
            // filtered list; for example, accounts card, cash and bank with the payment from bank
            // give accounts [cash, bank] and position 1. Otherwise the position stays 0, the first
            // listed account.
            if (payCharge != null && account.getFundId().equals(payCharge.getFundAccount().getFundId())) {
                position = accounts.size();
            }
            accounts.add(account);
            names.add(account.getAccountName());
        }
        Spinner spinner = (Spinner) findViewById(R.id.refund_account);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        spinner.setSelection(position);
        // Edit mode fills amount, memo and date from the card-side charge only, since save writes
        // the same values to both charges.
        if (cardCharge != null) {
            ((EditText) findViewById(R.id.refund_money)).setText(String.valueOf(cardCharge.getMoney()));
            ((EditText) findViewById(R.id.refund_memo)).setText(cardCharge.getMemo());
            date = cardCharge.getDate();
            ((TextView) findViewById(R.id.refund_date)).setText(dateFormat.format(date));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.refund_date) {
            new DatePickerDialog(this, this).show();
        } else if (v.getId() == R.id.refund_save) {
            save();
        }
    }

    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        // Calendar.getInstance starts from the current time, so the chosen day carries the current
        // time of day; Calendar.set takes a zero-based month, so monthOfYear must already be
        // zero-based.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear, dayOfMonth);
        date = calendar.getTime();
        ((TextView) findViewById(R.id.refund_date)).setText(dateFormat.format(date));
    }

    /**
     * Checks come first: a missing CreditExtra, an amount of zero or less, or no selected account
     * only shows a toast.
     */
    private void save() {
        String moneyText = ((EditText) findViewById(R.id.refund_money)).getText().toString().trim();
        double money = AppUtils.parseMoney(moneyText);
        // getSelectedItemPosition returns -1 when nothing is selected, as when the user has no
        // account besides the card.
        int position = ((Spinner) findViewById(R.id.refund_account)).getSelectedItemPosition();
        if (creditExtra == null || money <= 0 || position < 0) {
            showToast("请输入金额并选择账户");
            return;
        }
        FundAccount payAccount = accounts.get(position);
        String memo = ((EditText) findViewById(R.id.refund_memo)).getText().toString();
        Observable<Integer> action;
        // Edit path: the same amount, memo and date go to the repayment and to both charges, and
        // the paying charge can move to a different account.
        if (repayment != null && cardCharge != null && payCharge != null) {
            repayment.setRepaymentMoney(money);
            // The repayment month is the year and month of the chosen date in yyyy-MM form; the
            // new path below builds it the same way.
            repayment.setRepaymentMonth(new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(date));
            repayment.setApplyDate(date);
            repayment.setMemo(memo);
            for (UserCharge charge : new UserCharge[]{cardCharge, payCharge}) {
                charge.setMoney(money);
                charge.setMemo(memo);
                charge.setDate(date);
            }
            payCharge.setFundAccount(payAccount);
            action = DataManager.getInstance().getCreditRepaymentService().modifyCreditRepayCharge(this, repayment, cardCharge, payCharge, true);
        } else {
            // New path: the repayment gets a random UUID and the current user, and the service
            // gets the paying account plus the card's own fund account from the CreditExtra to
            // create the charge pair.
            CreditRepayment newRepayment = new CreditRepayment();
            newRepayment.setRepaymentId(UUID.randomUUID().toString());
            newRepayment.setUser(JZApp.getCurrentUser());
            newRepayment.setCreditExtra(creditExtra);
            newRepayment.setRepaymentMonth(new SimpleDateFormat("yyyy-MM", Locale.CHINA).format(date));
            newRepayment.setRepaymentMoney(money);
            newRepayment.setApplyDate(date);
            newRepayment.setMemo(memo);
            action = DataManager.getInstance().getCreditRepaymentService().generateCreditRepayCharge(this, newRepayment,
                    payAccount, creditExtra.getFundAccount(), money, memo, date);
        }
        addSubscription(action.compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer count) {
                        // A zero count counts as a failure and keeps the form open, so the user
                        // can try again.
                        if (count > 0) {
                            showToast("保存成功");
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new CreditRefreshEvent());
                            finish();
                        } else {
                            showToast("保存失败");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast("保存失败");
                        helper.d("credit refund failed ->", throwable);
                    }
                }));
    }
}
