/*
 * Immutable event naming the user whose sync is starting.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.User;

/**
 * 开始同步
 */
public class SyncStartEvent {
    public final User user;

    public SyncStartEvent(User user) {
        this.user = user;
    }
}
