/*
 * Immutable event whose flag is true to select every category and false to clear them.
 */
package com.lormevio.accounting.event;

/**
 * 收支类别全选/全不选
 */
public class BillTypeSelectAllEvent {
    public final boolean selectAll;

    public BillTypeSelectAllEvent(boolean selectAll) {
        this.selectAll = selectAll;
    }
}
