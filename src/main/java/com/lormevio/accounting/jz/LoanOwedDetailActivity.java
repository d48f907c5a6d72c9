/*
 * Shows one loan (type 0) or debt (type 1) by id, with its amounts and its list of change records,
 * and routes list taps and buttons to the editing screens. onCreate only reads the id and wires
 * the views. onResume reloads the record every time the screen returns, so edits saved in the
 * child forms appear on return. loadLoanOwed has to finish before loadChanges runs, because the
 * change query, openCharge and onClick all need loanOwed. Settling and deleting go through a
 * confirmation dialog and then finishWith, which on success schedules a sync, posts a
 * DataChangeEvent and closes the screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.LoanOwedChargeAdapter;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.event.DataChangeEvent;
import com.lormevio.accounting.service.DataManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.functions.Action1;

/**
 * A running loan (type 0) or debt (type 1): its amounts, its change records (LoanOwedChargeAdapter)
 * and the actions lend/borrow more, receive/repay, settle and delete. Also opened from a loan
 * reminder URI, whose PARAM_LOAN_OWED_ID / PARAM_LOAN_OWED_TYPE AppUtils.getIntentForUri turns into string
 * extras (the type is read from the loaded record, so its extra type does not matter).
 */
public class LoanOwedDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key for the record id; onCreate reads it back as a string extra and closes the screen
     * when it is missing or empty.
     */
    public static final String PARAM_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";
    /**
     * createIntent writes the type as an int extra, but this class never reads it back;
     * showLoanOwed and openCharge use the type of the loaded record.
     */
    public static final String PARAM_LOAN_OWED_TYPE = "PARAM_LOAN_OWED_TYPE";

    /**
     * Set once in onCreate and passed unchanged to every child form and query.
     */
    private String loanId;
    /**
     * Null until the first load succeeds; onClick ignores every button while it is null.
     */
    private LoanOwed loanOwed;
    /**
     * Only null when onCreate returned early, which onResume uses as its signal not to load.
     */
    private LoanOwedChargeAdapter chargeAdapter;
    /**
     * Always two decimals, so 1234.5 shows as "1234.50".
     */
    private DecimalFormat amountFormat = new DecimalFormat("0.00");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    public static Intent createIntent(Context context, String loanId, int type) {
        Intent intent = new Intent(context, LoanOwedDetailActivity.class);
        intent.putExtra(PARAM_LOAN_OWED_ID, loanId);
        intent.putExtra(PARAM_LOAN_OWED_TYPE, type);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_owed_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        loanId = getIntent().getStringExtra(PARAM_LOAN_OWED_ID);
        // Returning before the adapter is created leaves chargeAdapter null, so the onResume that
        // still follows finish() does not query with an empty id.
        if (TextUtils.isEmpty(loanId)) {
            finish();
            return;
        }
        ListView changes = (ListView) findViewById(R.id.change_list);
        chargeAdapter = new LoanOwedChargeAdapter(this);
        changes.setAdapter(chargeAdapter);
        changes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's data directly, which assumes the list has no
                // header rows.
                openCharge(chargeAdapter.getData().get(position));
            }
        });
        findViewById(R.id.loan_add).setOnClickListener(this);
        findViewById(R.id.loan_receive).setOnClickListener(this);
        findViewById(R.id.loan_end).setOnClickListener(this);
        findViewById(R.id.loan_delete).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here, not in onCreate, refreshes the amounts and records after a child form
        // saves and finishes.
        if (chargeAdapter != null) {
            loadLoanOwed();
        }
    }

    private void loadLoanOwed() {
        addSubscription(DataManager.getInstance().getLoanOwedService().getLoanOwedById(this, loanId)
                .compose(JZApp.<LoanOwed>workerThreadChange())
                .subscribe(new Action1<LoanOwed>() {
                    @Override
                    public void call(LoanOwed result) {
                        // A null result means no record exists for the id, so there is nothing to
                        // show and the screen closes.
                        if (result == null) {
                            finish();
                            return;
                        }
                        loanOwed = result;
                        // The header is filled first, then the changes are queried, because
                        // getChangeUserCharges needs the loaded loanOwed.
                        showLoanOwed();
                        loadChanges();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed load leaves nothing to show, so the error is logged and the
                        // screen closes.
                        helper.d("getLoanOwedById failed ->", throwable);
                        finish();
                    }
                }));
    }

    private void showLoanOwed() {
        // Every label below switches on this flag, so any type other than 0 is shown as a debt.
        boolean loan = loanOwed.getType() == 0;
        setTitle(loan ? "借出款详情" : "欠款详情");
        ((TextView) findViewById(R.id.loan_add)).setText(loan ? "追加借出" : "追加欠款");
        ((TextView) findViewById(R.id.loan_receive)).setText(loan ? "收款" : "还款");
        ((TextView) findViewById(R.id.loan_owed_person)).setText((loan ? "借款人: " : "债权人: ") + loanOwed.getLenderOrBorrower());
        ((TextView) findViewById(R.id.loan_owed_money)).setText((loan ? "剩余借出款: " : "剩余欠款: ")
                + amountFormat.format(loanOwed.getLoanOwedMoney()));
        ((TextView) findViewById(R.id.loan_owed_date)).setText("日期: " + dateFormat.format(loanOwed.getLoanOwedDate()));
        ((TextView) findViewById(R.id.loan_owed_memo)).setText(loanOwed.getMemo());
    }

    private void loadChanges() {
        addSubscription(DataManager.getInstance().getLoanOwedService().getChangeUserCharges(this, JZApp.getCurrentUser(), loanOwed)
                .compose(JZApp.<List<UserCharge>>workerThreadChange())
                .subscribe(new Action1<List<UserCharge>>() {
                    @Override
                    public void call(List<UserCharge> charges) {
                        // The type is set before the data so the rows are drawn for the right kind
                        // of record.
                        chargeAdapter.setLoanOwedType(loanOwed.getType());
                        chargeAdapter.setData(charges, false);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        helper.d("getChangeUserCharges failed ->", throwable);
                        // On a failed query the header stays as shown and only a toast reports it.
                        showToast("查询变更流水失败");
                    }
                }));
    }

    /**
     * Same routing as LoanOwedEndDetailActivity: for a loan bill "7" is a further loan and "8" a
     * receipt; for a debt the two swap. Anything else opens the generic editor.
     */
    private void openCharge(UserCharge charge) {
        String typeId = charge.getBillType().getId();
        String more = loanOwed.getType() == 0 ? "7" : "8";
        String back = loanOwed.getType() == 0 ? "8" : "7";
        if (typeId.equals(more)) {
            // Passing the charge id opens the form in edit mode; for a loan bill "7" lands here,
            // for a debt bill "8".
            startActivity(AdditionalLoanOwedActivity.createIntent(this, loanId, loanOwed.getType(), charge.getChargeId()));
        } else if (typeId.equals(back)) {
            startActivity(ReceiveRefundMoneyActivity.createIntent(this, loanId, loanOwed.getType(), charge.getChargeId()));
        } else {
            startActivity(LOChangeChargeActivity.createIntent(this, loanId, charge.getChargeId()));
        }
    }

    @Override
    public void onClick(View v) {
        // Every action needs the loaded record or its type, so taps before the first load
        // completes do nothing.
        if (loanOwed == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.loan_add:
                // A null charge id opens the form for a new record.
                startActivity(AdditionalLoanOwedActivity.createIntent(this, loanId, loanOwed.getType(), null));
                break;
            case R.id.loan_receive:
                startActivity(ReceiveRefundMoneyActivity.createIntent(this, loanId, loanOwed.getType(), null));
                break;
            case R.id.loan_end:
                // The flag true settles the record; the delete button below passes false.
                confirm("结清后剩余金额将计入原资金账户，确定结清吗？", true);
                break;
            case R.id.loan_delete:
                confirm("删除该项目后相关的账户流水数据(含转账、利息）将被彻底删除哦。", false);
                break;
            default:
                break;
        }
    }

    /**
     * The positive button runs the action chosen by end; the negative button has no listener, so
     * cancelling only closes the dialog.
     */
    private void confirm(String message, final boolean end) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (end) {
                            endLoanOwed();
                        } else {
                            finishWith(DataManager.getInstance().getLoanOwedService().deleteLoanOwed(getApplicationContext(), loanOwed), "删除");
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The end flag, end date and end fund are set on the in-memory record, which the service then
     * receives together with the full remaining amount and 0 as the last argument.
     */
    private void endLoanOwed() {
        // the remaining amount goes back to the account the loan came from, dated today
        loanOwed.setIsEnd(1);
        loanOwed.setEndDate(new Date());
        loanOwed.seteTargetFund(loanOwed.getTargetFund());
        finishWith(DataManager.getInstance().getLoanOwedService().endLoanOwed(this, JZApp.getCurrentUser(), loanOwed,
                loanOwed.getLoanOwedMoney(), 0), "结清");
    }

    /**
     * The name only builds the toasts, for example "结清" gives "结清成功" or "结清失败".
     */
    private void finishWith(Observable<Integer> action, final String name) {
        addSubscription(action.compose(JZApp.<Integer>workerThreadChange())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer count) {
                        // Only a positive count is success: a sync is scheduled,
                        // DataChangeEvent(2) is posted and the screen closes; a count of 0 keeps
                        // the screen open with a failure toast.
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
                        // An error also keeps the screen open, so the user can try again.
                        showToast(name + "失败");
                        helper.d(name + " loanOwed failed ->", throwable);
                    }
                }));
    }
}
