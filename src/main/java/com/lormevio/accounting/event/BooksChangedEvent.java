/*
 * Immutable event describing a change to the books, keyed by type code. The one-argument
 * constructor is for signals that carry no book; it leaves booksType null and booksParam 0.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.BooksType;

/**
 * 账本的变化 type: 2切换 3添加/编辑 4选择变化 5当前账本已编辑 6已保存
 */
public class BooksChangedEvent {
    /**
     * 要编辑的账本，为null时添加账本
     */
    public final BooksType booksType;
    public final int type;
    /**
     * 添加账本时的账本模板类型
     */
    public final int booksParam;

    public BooksChangedEvent(int type) {
        this(null, type, 0);
    }

    public BooksChangedEvent(BooksType booksType, int type, int booksParam) {
        this.booksType = booksType;
        this.type = type;
        this.booksParam = booksParam;
    }
}
