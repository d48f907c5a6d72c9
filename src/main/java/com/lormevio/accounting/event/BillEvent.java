/*
 * Immutable event carrying a user's income or expense category and an integer change type.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserBill;

/**
 * 用户收支类别的变化
 */
public class BillEvent {
    public final UserBill userBill;
    public final int type;

    public BillEvent(UserBill userBill, int type) {
        this.userBill = userBill;
        this.type = type;
    }
}
