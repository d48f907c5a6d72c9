/*
 * Immutable event carrying the user who is current after a login or logout.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * 当前用户已切换（登录、退出）
 */
public class CurrentUserChangedEvent {
    public final User user;

    public CurrentUserChangedEvent(User user) {
        this.user = user;
    }
}
