/*
 * Immutable event carrying one charge record and the kind of change made to it, as an integer type
 * code.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.UserCharge;

/**
 * 记一笔的变化 type: 0新增 1修改 2删除
 */
public class AccountEvent {
    public final UserCharge userCharge;
    public final int type;

    public AccountEvent(UserCharge userCharge, int type) {
        this.userCharge = userCharge;
        this.type = type;
    }
}
