/*
 * Immutable event reporting whether merging the data made while logged out succeeded.
 */
package com.lormevio.accounting.event;

/**
 * 未登录数据合并的结果
 */
public class MergeResultEvent {
    public final boolean success;

    public MergeResultEvent(boolean success) {
        this.success = success;
    }
}
