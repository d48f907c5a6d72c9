/*
 * Shows the detail screen of one settled loan or debt record, with its person, memo, dates, fund
 * accounts, totals and list of change charges. The layout is picked from the type extra first,
 * then the record is loaded by id, and once it arrives the header, text fields, fund names and
 * change list are filled in that order. The loaded LoanOwed is kept in a field that later click
 * and load handlers read, so they rely on that load having succeeded. Tapping a change row opens
 * one of three editing screens, chosen by the row's bill type id and the record's type. Deleting
 * asks for confirmation, deletes the record and opens the record list for its fund.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.Observable;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.LoanOwedChargeAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.service.AccountService;
import com.lormevio.accounting.service.DataManager;
import com.lormevio.accounting.service.UserChargeService;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.DataChangeEvent;
import com.lormevio.accounting.ui.ColorGradientDrawable;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.loader.SkinManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class LoanOwedEndDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys written by createIntent: the record id as a String and its type as an int,
     * where 0 selects the loan layout and any other value the owed layout.
     */
    public static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    public static final String EXTRA_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";

    private View containerView;
    private LoanOwedChargeAdapter chargeAdapter;
    private LoanOwed loanOwed;
    /**
     * Whether the change list is shown; it starts true, so the first tap on the arrow hides the
     * list.
     */
    private boolean expanded = true;
    private DecimalFormat amountFormat = new DecimalFormat("0.00");
    /**
     * Start and end dates are shown as year-month-day.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    /**
     * Set by the subscriber in checkChargeState to "CHARGE_CHANGE" or "CHARGE_END" and read by
     * that method's return statement.
     */
    private String chargeState;

    /**
     * Builds the intent that opens this screen for one record id and type; onCreate and
     * applyToolbarSkin read both extras back.
     */
    public static Intent createIntent(Context context, String loanOwedId, int loanOwedType) {
        Intent intent = new Intent(context, LoanOwedEndDetailActivity.class);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        intent.putExtra(EXTRA_LOAN_OWED_TYPE, loanOwedType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyToolbarSkin();
        String loanOwedId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        // The content view is already set at this point, so the load callback can find views by
        // id.
        addSubscription(DataManager.getInstance().getLoanOwedService().getLoanOwedById(this, loanOwedId)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<LoanOwed>() {
                    @Override
                    public void call(LoanOwed loanOwed) {
                        // The field is set before the null check, and a null record closes the
                        // screen before any view is filled.
                        LoanOwedEndDetailActivity.this.loanOwed = loanOwed;
                        if (loanOwed == null) {
                            helper.d("the loanOwed is null");
                            finish();
                            return;
                        }
                        // Order matters: applyBackground sets containerView and creates
                        // chargeAdapter, which fillDates and loadChanges both use.
                        applyBackground();
                        fillDates();
                        loadChanges();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed load is only logged; the layout stays on screen with no data
                        // filled in.
                        helper.d("getLoanOwed failed ->", throwable);
                    }
                }));
    }

    /**
     * Sets the content view from the type extra: 0, or a missing extra, gives the loan layout and
     * any other value gives the owed layout.
     */
    private void applyToolbarSkin() {
        int type = getIntent().getIntExtra(EXTRA_LOAN_OWED_TYPE, 0);
        if (type == 0) {
            setContentView(R.layout.activity_loan_end_detail);
        } else {
            setContentView(R.layout.activity_owed_end_detail);
        }
    }

    /**
     * Wires up the toolbar, the change list with its adapter and row clicks, the delete button,
     * and the header background.
     */
    private void applyBackground() {

        containerView = findViewById(R.id.container_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ListView changes = (ListView) ViewFinder.findCachedView(containerView, R.id.change_list);
        chargeAdapter = new LoanOwedChargeAdapter(this);
        changes.setAdapter(chargeAdapter);

        changes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position is used directly as an index into the adapter's data.
                UserCharge charge = chargeAdapter.getData().get(position);
                String chargeId = charge.getChargeId();
                String typeId = charge.getBillType().getId();
                // Routing for a loan record: type "7" opens AdditionalLoanOwedActivity, "8" opens
                // ReceiveRefundMoneyActivity, "5" picks between refund and change-charge screens
                // through checkChargeState, and any other id opens LOChangeChargeActivity.
                if (isLoanType()) {
                    if (typeId.equals("7")) {
                        startAdditionalLoan(chargeId);
                    } else if (typeId.equals("8")) {
                        startReceiveRefund(chargeId);
                    } else if (typeId.equals("5")) {
                        if (checkChargeState(chargeId)) {
                            startReceiveRefund(chargeId);
                        } else {
                            startChangeCharge(chargeId);
                        }
                    } else {
                        startChangeCharge(chargeId);
                    }
                } else {
                    // An owed record swaps the roles of "7" and "8" and tests "6" where a loan
                    // record tests "5".
                    if (typeId.equals("8")) {
                        startAdditionalLoan(chargeId);
                    } else if (typeId.equals("7")) {
                        startReceiveRefund(chargeId);
                    } else if (typeId.equals("6")) {
                        if (checkChargeState(chargeId)) {
                            startReceiveRefund(chargeId);
                        } else {
                            startChangeCharge(chargeId);
                        }
                    } else {
                        startChangeCharge(chargeId);
                    }
                }
            }
        });

        ViewFinder.findCachedView(containerView, R.id.delete_loan_owed).setOnClickListener(this);

        View headerView = ViewFinder.findCachedView(containerView, R.id.ll_title);
        // With the built-in skin the header gets a gradient from this fund's start and end color
        // strings; Color.parseColor throws IllegalArgumentException if either string is not a
        // valid color.
        if (!SkinManager.getInstance().isExternalSkin()) {
            headerView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            FundAccount account = loanOwed.getThisFund();

            int startColor = Color.parseColor(account.getStartColor());
            int endColor = Color.parseColor(account.getEndColor());
            ColorGradientDrawable background = new ColorGradientDrawable(this, startColor,
                    endColor, true);
            headerView.setBackgroundDrawable(background);
        } else {
            // With an external skin the color is looked up by name, and -1 is taken to mean not
            // found, which falls back to the app's color resource; opaque white also equals -1 as
            // an int, so it falls back too.
            com.skin.loader.SkinResources resources = SkinManager.getInstance().getResources();
            int defaultBackgroundColor;
            if (isLoanType()) {
                int color = resources.getColor("skin_color_bg_loan_detail");
                defaultBackgroundColor = color != -1 ? color : ContextCompat.getColor(this, R
                        .color.skin_color_bg_loan_detail);
            } else {
                int color = resources.getColor("skin_color_bg_owed_detail");
                defaultBackgroundColor = color != -1 ? color : ContextCompat.getColor(this, R.color
                        .skin_color_bg_owed_detail);
            }
            headerView.setBackgroundColor(defaultBackgroundColor);
        }
    }

    /**
     * Loads the tapped charge, maps it to its related charge through
     * getLoanOwedTransferOrInterest, and records "CHARGE_CHANGE" when that charge's bill type is
     * "7" or "8", or "CHARGE_END" for any other type.
     */
    private boolean checkChargeState(String chargeId) {
        final UserChargeService accountService = DataManager.getInstance().getUserChargeService();
        accountService.loadChargeById(this, chargeId)
                .flatMap(new Func1<UserCharge, Observable<UserCharge>>() {
                    @Override
                    public Observable<UserCharge> call(UserCharge charge) {
                        return accountService.getLoanOwedTransferOrInterest(getApplication(), JZApp
                                .getCurrentUser(), charge, true);
                    }
                }).subscribe(new Action1<UserCharge>() {
            @Override
            public void call(UserCharge charge) {
                String typeId = charge.getBillType().getId();
                if (typeId.equals("7") || typeId.equals("8")) {
                    chargeState = "CHARGE_CHANGE";
                } else {
                    chargeState = "CHARGE_END";
                }
            }
        });
        // Returns true only when chargeState holds "CHARGE_CHANGE" when this line runs, right
        // after subscribe returns.
        return chargeState.equals("CHARGE_CHANGE");
    }

    /**
     * Each start method passes this record's loan id and the tapped charge id; this one and
     * startReceiveRefund also pass the record type.
     */
    private void startAdditionalLoan(String chargeId) {
        startActivity(AdditionalLoanOwedActivity.createIntent(this, loanOwed.getLoanId(), loanOwed
                .getType(), chargeId));
    }

    private void startReceiveRefund(String chargeId) {
        startActivity(ReceiveRefundMoneyActivity.createIntent(this, loanOwed.getLoanId(), loanOwed
                .getType(), chargeId));
    }

    private void startChangeCharge(String chargeId) {
        startActivity(LOChangeChargeActivity.createIntent(this, loanOwed.getLoanId(), chargeId));
    }

    /**
     * Fills the person's name and memo, then the dates and fund account names; a null record
     * closes the screen instead.
     */
    private void fillDates() {
        if (loanOwed == null) {
            helper.d("the loanOwed is null");
            finish();
        } else {
            TextView loan_owed_person = (TextView) ViewFinder.findCachedView(containerView, R
                    .id.loan_owed_person);
            loan_owed_person.setText(loanOwed.getLenderOrBorrower());
            String memo = loanOwed.getMemo();
            // TextUtils.isEmpty is true for both null and an empty memo, and in either case the
            // memo row is hidden.
            if (!TextUtils.isEmpty(memo)) {
                TextView memoView = (TextView) ViewFinder.findCachedView(containerView, R.id.memo);
                ViewFinder.findCachedView(containerView, R.id.ll_memo).setVisibility(View.VISIBLE);
                memoView.setText(loanOwed.getMemo());
            } else {
                ViewFinder.findCachedView(containerView, R.id.ll_memo).setVisibility(View.GONE);
            }
            showDates();
            loadFundNames();
        }
    }

    private void showDates() {
        TextView dateStart = (TextView) ViewFinder.findCachedView(containerView, R.id.date_start);
        TextView dateEnd = (TextView) ViewFinder.findCachedView(containerView, R.id.date_end);
        dateStart.setText(dateFormat.format(loanOwed.getLoanOwedDate()));
        dateEnd.setText(dateFormat.format(loanOwed.getEndDate()));
    }

    /**
     * Shows the number of change charges, labelled as a count of change records. The arrow's
     * listener toggles the list between GONE and VISIBLE and swaps the arrow icon to match.
     */
    private void showChangeCount(int changeCount) {
        final TextView changeCountView = (TextView) ViewFinder.findCachedView(containerView, R.id
                .change_count);
        final JZImageView changeView = (JZImageView) ViewFinder.findCachedView(containerView, R
                .id.show_change);
        changeCountView.setText("变更记录:" + changeCount + "条");
        changeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    expanded = false;
                    changeView.setImageResource(R.drawable.ic_arrow_down);
                    ViewFinder.findCachedView(containerView, R.id.change_list).setVisibility(View
                            .GONE);
                } else {
                    expanded = true;
                    changeView.setImageResource(R.drawable.ic_arrow_up);
                    ViewFinder.findCachedView(containerView, R.id.change_list).setVisibility(View
                            .VISIBLE);
                }
            }
        });
    }

    /**
     * Fills the money fields. The remaining amount is always shown as 0.00 on this screen.
     */
    private void showAmounts(double rateMoney) {
        TextView loanMoney = (TextView) ViewFinder.findCachedView(containerView, R.id
                .loan_owed_money);
        TextView moneyLeft = (TextView) ViewFinder.findCachedView(containerView, R.id
                .loan_owed_left_money);
        TextView rateType = (TextView) ViewFinder.findCachedView(containerView, R.id
                .interest_money_type);
        TextView rateText = (TextView) ViewFinder.findCachedView(containerView, R.id.interest_money);

        loanMoney.setText(amountFormat.format(loanOwed.getLoanOwedMoney()));
        moneyLeft.setText(amountFormat.format(0));
        // The interest label and rateMoney are shown only when isInterest is 1 and the rate is
        // non-zero. For example, isInterest 1, rate 0.05 and rateMoney 30 shows 30.00. Otherwise
        // the received or repaid label is shown with the full principal, e.g. 1000 shows as
        // 1000.00.
        if (loanOwed.getIsInterest() == 1 && loanOwed.getRate() != 0d) {
            rateType.setText(isLoanType() ? "利息收入" : "利息支出");
            rateText.setText(amountFormat.format(rateMoney));
        } else {
            rateType.setText(isLoanType() ? "已收金额" : "已还金额");
            rateText.setText(amountFormat.format(loanOwed.getLoanOwedMoney()));
        }
    }

    /**
     * Looks up the accounts from getTargetFund and geteTargetFund at the same time. zipWith waits
     * for both lookups and pairs them, then the first name goes into account_type_name and the
     * second into e_account_type_name.
     */
    private void loadFundNames() {
        AccountService accountService = DataManager.getInstance().getFundAccountService();
        addSubscription(accountService.getFundAccountById(this, JZApp.getCurrentUser(),
                loanOwed.getTargetFund().getFundId())
                .zipWith(accountService.getFundAccountById(this, JZApp.getCurrentUser(), loanOwed.geteTargetFund().getFundId()),
                        new Func2<FundAccount, FundAccount, Pair<FundAccount, FundAccount>>() {

                            @Override
                            public Pair<FundAccount, FundAccount> call
                                    (FundAccount account, FundAccount account2) {
                                return Pair.create(account, account2);
                            }
                        })
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<Pair<FundAccount, FundAccount>>() {
                    @Override
                    public void call(Pair<FundAccount, FundAccount> accountPair) {
                        TextView type_name_txt = (TextView) ViewFinder.findCachedView(containerView,
                                R.id.account_type_name);
                        type_name_txt.setText(accountPair.first.getAccountName());

                        TextView type_e_name_txt = (TextView) ViewFinder.findCachedView
                                (containerView, R.id.e_account_type_name);
                        type_e_name_txt.setText(accountPair.second.getAccountName());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        helper.d("getFundAccountById failed ->", throwable);
                    }
                }));
    }

    /**
     * Only the delete button is routed here; any other view id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_loan_owed:
                showDeleteDialog();
                break;
            default:
                break;
        }

    }

    private void showDeleteDialog() {
        final AlertDialog deleteDialog = new AlertDialog
                .Builder(this).create();
        // The dialog cannot be cancelled by back or outside taps, so only its two buttons close
        // it.
        deleteDialog.setCancelable(false);
        deleteDialog.setMessage("删除该项目后相关的账户流水数据(含转账、利息）将被彻底删除哦。");
        deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete call only starts an asynchronous deletion, so the dialog is dismissed
                // without waiting for the result.
                deleteLoanOwed();
                dialog.dismiss();
            }
        });
        deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        deleteDialog.show();
    }

    private void deleteLoanOwed() {
        addSubscription(DataManager.getInstance().getLoanOwedService().deleteLoanOwed(getApplicationContext(), loanOwed)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        // A count of zero deleted rows shows nothing and keeps the screen open;
                        // only a positive count counts as success.
                        if (integer > 0) {
                            showToast("删除成功");
                            JZApp.doDelaySync();
                            // LoanOwedRecordActivity listens for DataChangeEvent and reloads its
                            // tab 0 on any such event.
                            JZApp.getEBus().post(new DataChangeEvent(2));
                            Intent intent = new Intent(getApplicationContext(),
                                    LoanOwedRecordActivity.class);
                            intent.putExtra(LoanOwedRecordActivity.EXTRA_FUND_ACCOUNT_ID,
                                    loanOwed.getThisFund().getFundId());
                            startActivity(intent);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast("删除失败");
                        helper.d("deleteLoanOwed failed ->", throwable);
                    }
                }));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first. If the record was loaded, the record list for its fund
        // is then opened with EXTRA_END_TYPE 1, which LoanOwedRecordActivity.onNewIntent uses as
        // its tab.
        super.onBackPressed();
        if (loanOwed == null) {
            return;
        }
        Intent intent = new Intent(this, LoanOwedRecordActivity.class);
        intent.putExtra(LoanOwedRecordActivity.EXTRA_FUND_ACCOUNT_ID, loanOwed.getThisFund()
                .getFundId());
        intent.putExtra(LoanOwedRecordActivity.EXTRA_END_TYPE, 1);
        startActivity(intent);
    }

    /**
     * Loads this record's change charges, fills the list, sums the amounts of bill type "5" (loan)
     * or "6" (owed) into the value shown by showAmounts, and shows the count. For example, loan
     * charges of type "7" 200, "5" 30 and "8" 1230 pass 30.
     */
    private void loadChanges() {
        addSubscription(DataManager.getInstance().getLoanOwedService().getChangeUserCharges(this, JZApp.getCurrentUser(), loanOwed)
                .compose(JZApp.workerThreadChange())
                .subscribe(new Action1<List<UserCharge>>() {
                    @Override
                    public void call(List<UserCharge> charges) {
                        double money = 0D;
                        // An empty result leaves the adapter unchanged, and still shows a count of
                        // 0 and passes 0 to showAmounts.
                        if (charges.size() > 0) {
                            chargeAdapter.setLoanOwedType(loanOwed.getType());
                            chargeAdapter.setData(charges, false);
                            double added = 0D, received = 0D;
                            for (UserCharge charge : charges) {
                                String typeId = charge.getBillType().getId();
                                if (isLoanType()) {
                                    if (typeId.equals("7")) {
                                        added += charge.getMoney();
                                    } else if (typeId.equals("5")) {
                                        money += charge.getMoney();
                                    } else if (typeId.equals("8")) {
                                        received += charge.getMoney();
                                    }
                                } else {
                                    if (typeId.equals("8")) {
                                        added += charge.getMoney();
                                    } else if (typeId.equals("6")) {
                                        money += charge.getMoney();
                                    } else if (typeId.equals("7")) {
                                        received += charge.getMoney();
                                    }
                                }
                            }
                        }
                        showChangeCount(charges.size());
                        showAmounts(money);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        helper.d("getChangeUcList failed ->", throwable);
                        showToast("查询变更流水失败");
                    }
                }));
    }

    /**
     * Type 0 is a loan and any other value counts as owed; this needs loanOwed to be loaded.
     */
    private boolean isLoanType() {
        return loanOwed.getType() == 0;
    }
}
