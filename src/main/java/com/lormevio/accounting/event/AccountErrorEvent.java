/*
 * Immutable event carrying the user whose sync failed, with the error code and message. The one
 * constructor sets failed to true.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * 同步失败（账户错误）
 */
public class AccountErrorEvent {
    public final User user;
    public final int code;
    public final String message;
    public final boolean failed;

    public AccountErrorEvent(User user, int code, String message) {
        this.user = user;
        this.code = code;
        this.message = message;
        // Every post reports a failed sync.
        this.failed = true;
    }
}
