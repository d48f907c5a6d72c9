package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * 当前用户已切换（登录、退出）
 */
public class UserChangedEvent2 {
    public final User user;

    public UserChangedEvent2(User user) {
        this.user = user;
    }
}
