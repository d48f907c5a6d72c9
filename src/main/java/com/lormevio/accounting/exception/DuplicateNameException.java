/*
 * Unchecked exception for a name clash that keeps the UserBill that already exists, so the catcher
 * can read it through getUserBill.
 */
package com.lormevio.accounting.exception;

import com.lormevio.accounting.db.UserBill;

/**
 * 名称重复；带着已存在的那条记录
 */
public class DuplicateNameException extends RuntimeException {

    private final UserBill userBill;

    public DuplicateNameException(String message, UserBill userBill) {
        super(message);
        this.userBill = userBill;
    }

    public UserBill getUserBill() {
        return userBill;
    }
}
