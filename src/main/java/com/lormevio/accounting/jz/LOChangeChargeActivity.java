package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;

import com.lormevio.accounting.service.DataManager;

import rx.Observable;

/**
 * Edits or deletes one other record of a loan or debt (interest, balance adjustment). The form is
 * ReceiveRefundMoneyActivity's; an adjustment pair (bill "9"/"10") is deleted with deleteChangeCharge.
 */
public class LOChangeChargeActivity extends ReceiveRefundMoneyActivity {

    public static Intent createIntent(Context context, String loanId, String chargeId) {
        return fillIntent(new Intent(context, LOChangeChargeActivity.class), loanId, 0, chargeId);
    }

    @Override
    protected String getFormTitle(int type) {
        return "编辑记录";
    }

    @Override
    protected boolean hasFee() {
        return false;
    }

    @Override
    protected Observable<Integer> deleteCharge() {
        String billId = charge.getBillType().getId();
        if ("9".equals(billId) || "10".equals(billId)) {
            return DataManager.getInstance().getLoanOwedService().deleteChangeCharge(this, charge, loanOwed);
        }
        return super.deleteCharge();
    }
}
