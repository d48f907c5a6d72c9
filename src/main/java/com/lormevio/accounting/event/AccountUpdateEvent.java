/*
 * Immutable event carrying a fund account and an integer change type; only the delete code 2 is
 * documented.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.FundAccount;

/**
 * 资金账户的变化 type: 2删除
 */
public class AccountUpdateEvent {
    public final FundAccount account;
    public final int type;

    public AccountUpdateEvent(FundAccount account, int type) {
        this.account = account;
        this.type = type;
    }
}
