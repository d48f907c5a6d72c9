/*
 * Shows the details of the credit card instalment for the charge id passed in the intent. It loads
 * the CreditRepayment on a worker thread, fills the text views, and closes the screen when there
 * is no result or the load fails.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.service.DataManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import rx.functions.Action1;

/**
 * The credit card instalment a charge belongs to: month, amount, periods, fee rate, apply date.
 */
public class InstallmentDetailActivity extends BaseActivity {

    /**
     * Intent key for the charge id passed to getCreditRepaymentByChargeId.
     */
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    public static Intent getStartIntent(Context context, String chargeId) {
        Intent intent = new Intent(context, InstallmentDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("分期详情");
        addSubscription(DataManager.getInstance().getCreditRepaymentService()
                .getCreditRepaymentByChargeId(this, getIntent().getStringExtra(EXTRA_CHARGE_ID))
                .compose(JZApp.<CreditRepayment>workerThreadChange())
                .subscribe(new Action1<CreditRepayment>() {
                    @Override
                    public void call(CreditRepayment repayment) {
                        // When the charge has no instalment, the screen closes without a message,
                        // unlike the error path, which shows a toast first.
                        if (repayment == null) {
                            finish();
                            return;
                        }
                        show(repayment);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showToast("读取数据失败!");
                        helper.d("getCreditRepaymentByChargeId failed ->", throwable);
                        finish();
                    }
                }));
    }

    private void show(CreditRepayment repayment) {
        // Money and rate are shown with two decimals, so 1234.5 is shown as "1234.50" and a rate
        // of 0.6 as "0.60%".
        DecimalFormat format = new DecimalFormat("0.00");
        ((TextView) findViewById(R.id.installment_month)).setText("分期账单: " + repayment.getRepaymentMonth());
        ((TextView) findViewById(R.id.installment_money)).setText("分期金额: " + format.format(repayment.getRepaymentMoney()));
        ((TextView) findViewById(R.id.installment_count)).setText("分期期数: " + repayment.getInstalmentCount() + "期");
        ((TextView) findViewById(R.id.installment_rate)).setText("手续费率: " + format.format(repayment.getPoundageRate()) + "%");
        ((TextView) findViewById(R.id.installment_apply_date)).setText("申请日期: "
                + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(repayment.getApplyDate()));
        ((TextView) findViewById(R.id.installment_memo)).setText(repayment.getMemo());
    }
}
