package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * 用户（或其数据）已重新加载
 */
public class UserChangedEvent {
    public final User user;
    public final boolean changed;
    public final boolean success;
    public final boolean needRefresh;

    public UserChangedEvent(User user) {
        this.user = user;
        // Every post follows a successful reload of the user's data.
        this.changed = true;
        this.success = true;
        this.needRefresh = true;
    }
}
