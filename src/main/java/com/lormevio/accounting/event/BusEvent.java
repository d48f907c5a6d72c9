/*
 * Immutable event carrying a member and a change type; the type-only constructor leaves member
 * null.
 */
package com.lormevio.accounting.event;

import com.lormevio.accounting.db.Member;

/**
 * 成员的变化 type: 0添加 1改名 2删除 3进入编辑 4退出编辑
 */
public class BusEvent {
    public final Member member;
    public final int type;

    public BusEvent(int type) {
        this(null, type);
    }

    public BusEvent(Member member, int type) {
        this.member = member;
        this.type = type;
    }
}
