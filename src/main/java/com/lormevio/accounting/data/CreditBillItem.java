/*
 * Holds one credit card's current bill state around its CreditExtra, which is the only value the
 * constructor sets. Every other field starts at 0 or false and is filled through its own setter.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.CreditExtra;

/**
 * 信用卡本期账单
 */
public class CreditBillItem {
    private CreditExtra creditExtra;
    private int month;
    private int billDays;
    private int paymentDays;
    private boolean current;
    private double spent;
    private double remain;

    public CreditBillItem(CreditExtra creditExtra) {
        this.creditExtra = creditExtra;
    }

    public CreditExtra getCreditExtra() {
        return creditExtra;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    /**
     * 距账单日的天数
     */
    public int getDaysToBillDate() {
        // Returns whatever setBillDays last stored, so it reads 0 until that setter is called.
        return billDays;
    }

    public void setBillDays(int billDays) {
        this.billDays = billDays;
    }

    /**
     * 距还款日的天数
     */
    public int getDaysToRepayDate() {
        // Returns whatever setPaymentDays last stored, so it reads 0 until that setter is called.
        return paymentDays;
    }

    public void setPaymentDays(int paymentDays) {
        this.paymentDays = paymentDays;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public void setSpent(double spent) {
        this.spent = spent;
    }

    public void setRemain(double remain) {
        this.remain = remain;
    }
}
