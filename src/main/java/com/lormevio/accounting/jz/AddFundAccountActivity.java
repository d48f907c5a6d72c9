/*
 * Screen for adding a fund account under a parent type or editing an existing one. onCreate
 * resolves the parent from the intent or from the account itself and seeds a separate card object
 * with colours. When editing, it also loads the stored row, its balance and, for credit cards, the
 * credit extra. The colour button hands card to FundAccountColorActivity and takes back the
 * returned copy. On save, the form values and card colours are written into the account. A credit
 * card is stored through the credit extra service with the negated amount; any other account goes
 * through saveFundAccountMoney. A positive count posts FundRefreshEvent and finishes with
 * RESULT_OK, and a zero count is reported as a duplicate name.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.event.FundRefreshEvent;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.util.AppUtils;

import java.util.Date;
import java.util.UUID;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Adds a fund account under a parent type, or edits one. A parent of type "3" is a credit card,
 * which also saves its CreditExtra (quota, bill day, repayment day).
 */
public class AddFundAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extras for the account to edit (absent when adding) and for its parent type.
     */
    private static final String EXTRA_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";
    private static final String EXTRA_PARENT_ACCOUNT = "PARAM_PARENT_ACCOUNT";
    /**
     * Request code for the colour screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_COLOR = 1;

    /**
     * Account being edited; loadBalance replaces it with the stored row, and when adding it is
     * created on the first save.
     */
    private FundAccount account;
    private FundAccount parent;
    /**
     * Recorded before onClick may create an account, so it still tells saveFundAccountMoney
     * whether this was an edit.
     */
    private boolean editing;
    /**
     * Credit extra loaded for an edited card; null means save builds a new one keyed by the fund
     * id.
     */
    private CreditExtra creditExtra;
    // the card colours FundAccountColorActivity edits; taken into the account on save
    private FundAccount card;

    public static Intent newIntent(Context context, FundAccount account, FundAccount parent) {
        Intent intent = new Intent(context, AddFundAccountActivity.class);
        intent.putExtra(EXTRA_FUND_ACCOUNT, account);
        intent.putExtra(EXTRA_PARENT_ACCOUNT, parent);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fund_account);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        account = getIntent().getParcelableExtra(EXTRA_FUND_ACCOUNT);
        parent = getIntent().getParcelableExtra(EXTRA_PARENT_ACCOUNT);
        // Set here because onClick later assigns account even when adding.
        editing = account != null;
        // When only the account is passed, its own parent is used.
        if (parent == null && account != null) {
            parent = account.getParent();
        }
        // Without a parent there is no type to add under, and isCredit reads the parent, so the
        // screen closes.
        if (parent == null) {
            finish();
            return;
        }
        setTitle(account == null ? "添加" + parent.getAccountName() : "编辑账户");
        // The credit fields are shown only under the credit card parent.
        findViewById(R.id.credit_container).setVisibility(isCredit() ? View.VISIBLE : View.GONE);
        findViewById(R.id.fund_save).setOnClickListener(this);
        // a card without colours (the type rows carry none) starts with the colour screen's first pair
        FundAccount colors = account != null ? account : parent;
        card = new FundAccount();
        card.setColor(colors.getColor());
        // These colour pairs apply when the source has no start or end colour.
        card.setStartColor(TextUtils.isEmpty(colors.getStartColor()) ? "#fc6eac" : colors.getStartColor());
        card.setEndColor(TextUtils.isEmpty(colors.getEndColor()) ? "#fb92bd" : colors.getEndColor());
        showCardColor();
        findViewById(R.id.fund_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the current name into card, and passes the formatted amount, before
                // opening the colour screen.
                card.setAccountName(((EditText) findViewById(R.id.fund_name)).getText().toString().trim());
                startActivityForResult(FundAccountColorActivity.createIntent(getContext(),
                        AppUtils.formatMoney(parseDouble(R.id.fund_money), false, false), card), REQUEST_CODE_COLOR);
            }
        });
        if (account != null) {
            ((EditText) findViewById(R.id.fund_name)).setText(account.getAccountName());
            ((EditText) findViewById(R.id.fund_memo)).setText(account.getAccountMemo());
            loadBalance();
            if (isCredit()) {
                loadCreditExtra();
            }
        }
    }

    private void showCardColor() {
        // Color.parseColor throws on a string it cannot parse, so card's start colour must be a
        // colour string it accepts.
        findViewById(R.id.fund_color).setBackgroundColor(Color.parseColor(card.getStartColor()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_COLOR && resultCode == RESULT_OK) {
            // Replaces card with the returned copy; the account takes these colours only when
            // saved.
            card = data.getParcelableExtra(FundAccountColorActivity.EXTRA_FUND_ACCOUNT);
            showCardColor();
        }
    }

    private void loadCreditExtra() {
        addSubscription(DataManager.getInstance().getCreditExtraService().getCreditExtraByFundId(this, account.getFundId())
                .compose(JZApp.<CreditExtra>workerThreadChange())
                .subscribe(new Action1<CreditExtra>() {
                    @Override
                    public void call(CreditExtra extra) {
                        // A null extra leaves the fields empty and creditExtra null, so save
                        // creates a new extra.
                        if (extra != null) {
                            creditExtra = extra;
                            ((EditText) findViewById(R.id.credit_quota)).setText(String.valueOf(extra.getQuota()));
                            ((EditText) findViewById(R.id.credit_bill_day)).setText(String.valueOf(extra.getBillDate()));
                            ((EditText) findViewById(R.id.credit_repay_day)).setText(String.valueOf(extra.getPaymentDueDate()));
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        helper.d("getCreditExtraByFundId failed ->", throwable);
                    }
                }));
    }

    private boolean isCredit() {
        // A parent whose fund id is "3" is the credit card type.
        return "3".equals(parent.getFundId());
    }

    private void loadBalance() {
        // the stored row is edited, not the parcel (a parcel does not carry addDate)
        addSubscription(DataManager.getInstance().getFundAccountService().getFundAccountById(this, JZApp.getCurrentUser(), account.getFundId())
                .flatMap(new Func1<FundAccount, Observable<Double>>() {
                    @Override
                    public Observable<Double> call(FundAccount stored) {
                        // Swaps in the stored row so that the save works on it rather than on the
                        // parcel.
                        account = stored;
                        return DataManager.getInstance().getUserChargeService().sumFundBalance(getContext(), stored);
                    }
                })
                .compose(JZApp.<Double>workerThreadChange())
                .subscribe(new Action1<Double>() {
                    @Override
                    public void call(Double money) {
                        ((EditText) findViewById(R.id.fund_money)).setText(String.valueOf(isCredit() ? -money : money));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        helper.d("load fund account failed ->", throwable);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        String name = ((EditText) findViewById(R.id.fund_name)).getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast("请输入账户名称");
            return;
        }
        double money = parseDouble(R.id.fund_money);
        boolean isModify = editing;
        // When adding, the account is built here with a random id, the parent's icon and colour,
        // the current date and state 1. If the save then fails, this object remains, so a retry
        // reuses the same id.
        if (account == null) {
            account = new FundAccount(UUID.randomUUID().toString(), name, null, parent.getIcon(), parent,
                    JZApp.getCurrentUser(), parent.getColor(), new Date(), 1);
        }
        // The card colours override the parent colour just passed to the constructor.
        account.setColor(card.getColor());
        account.setStartColor(card.getStartColor());
        account.setEndColor(card.getEndColor());
        account.setAccountName(name);
        account.setAccountMemo(((EditText) findViewById(R.id.fund_memo)).getText().toString());
        Observable<Integer> save;
        if (isCredit()) {
            // Reuses the loaded extra when editing; otherwise a new one is keyed by the account's
            // fund id.
            CreditExtra extra = creditExtra != null ? creditExtra : new CreditExtra(account.getFundId());
            extra.setUser(JZApp.getCurrentUser());
            extra.setFundAccount(account);
            extra.setQuota(parseDouble(R.id.credit_quota));
            // The day fields are parsed as money and truncated by the cast; for example, 15.7
            // becomes 15.
            extra.setBillDate((int) parseDouble(R.id.credit_bill_day));
            extra.setPaymentDueDate((int) parseDouble(R.id.credit_repay_day));
            // the amount entered for a card is what is owed, i.e. a negative balance
            save = DataManager.getInstance().getCreditExtraService().updateCreditExtra(this, extra, -money);
        } else {
            save = DataManager.getInstance().getUserChargeService().saveFundAccountMoney(this, account, money, isModify);
        }
        addSubscription(save.compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer count) {
                        // A count of zero is read as a clash with an existing account name.
                        if (count > 0) {
                            showToast("保存成功");
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new FundRefreshEvent());
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showToast("账户名称已存在");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast("保存失败");
                        helper.d("save fund account failed ->", throwable);
                    }
                }));
    }

    /**
     * Reads the trimmed text of the given field through parseMoney.
     */
    private double parseDouble(int id) {
        String text = ((EditText) findViewById(id)).getText().toString().trim();
        return AppUtils.parseMoney(text);
    }
}
