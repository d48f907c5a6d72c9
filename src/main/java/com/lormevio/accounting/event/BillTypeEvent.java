/*
 * Immutable event carrying the selected bill type; getBillType returns the same reference as the
 * public field.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.BillType;

/**
 * 选中收支类别
 */
public class BillTypeEvent {
    public final BillType billType;

    public BillTypeEvent(BillType billType) {
        this.billType = billType;
    }

    public BillType getBillType() {
        return billType;
    }
}
