/*
 * Immutable event object carrying the one charge item that is to be edited.
 */
package com.lormevio.accounting.data;

/**
 * 编辑一条流水
 */
public class EditChargeEvent {
    public final ChargeItemData chargeItem;

    public EditChargeEvent(ChargeItemData chargeItem) {
        this.chargeItem = chargeItem;
    }
}
