package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;

import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.service.DataManager;

import java.util.Date;

import rx.Observable;

/**
 * Lend more on a loan (type 0) or borrow more on a debt (type 1); with a charge id it edits or
 * deletes that record. The form is ReceiveRefundMoneyActivity's, without interest.
 */
public class AdditionalLoanOwedActivity extends ReceiveRefundMoneyActivity {

    public static Intent createIntent(Context context, String loanId, int type, String chargeId) {
        return fillIntent(new Intent(context, AdditionalLoanOwedActivity.class), loanId, type, chargeId);
    }

    @Override
    protected String getFormTitle(int type) {
        return type == 0 ? "追加借出" : "追加欠款";
    }

    @Override
    protected boolean hasFee() {
        return false;
    }

    @Override
    protected Observable<Integer> addCharge(FundAccount fund, Date date, double money, double fee, String memo) {
        return DataManager.getInstance().getLoanOwedService().generateAdditionalLoanOwed(this, loanOwed, fund, date, money, memo);
    }
}
