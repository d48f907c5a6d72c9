/*
 * Immutable event carrying only an integer type code, with no codes defined.
 */
package com.lormevio.accounting.event;

/**
 * 借贷数据的变化
 */
public class DataChangeEvent {
    public final int type;

    public DataChangeEvent(int type) {
        this.type = type;
    }
}
