/*
 * Immutable event carrying a recurring-charge configuration and a change type;
 * AddAutoAccountActivity posts 0 after adding and 1 after editing.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.AutoConfig;

/**
 * 周期记账配置的变化 type: 2删除
 */
public class AutoConfigEvent {
    public final AutoConfig config;
    public final int type;

    public AutoConfigEvent(AutoConfig config, int type) {
        this.config = config;
        this.type = type;
    }
}
