/*
 * Holds the totals of one repayment plan: principal, interest, amount paid, amount still owed,
 * period counts, a linked CreditRepayment and the related expense. The constructor fills only the
 * title, principal, interest and the two period counts. paidAmount, remainingAmount, repayExpense
 * and repayment stay 0 or null until they are assigned directly or through setters.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.CreditRepayment;

public class RepaymentSummary {
    private String title;
    public double principal;//总本金
    public double interest;//总利息
    public double paidAmount;//总还款额
    public double remainingAmount;//剩余欠款额
    public int paidPeriods;//已还款
    public int totalPeriods;//还款期数
    public CreditRepayment repayment;
    public double repayExpense;//还款相关的支出

    /**
     * Takes totalPeriods before paidPeriods, the reverse of their declaration order.
     */
    public RepaymentSummary(String title, double principal, double interest, int totalPeriods, int paidPeriods) {
        this.title = title;
        this.principal = principal;
        this.interest = interest;
        this.totalPeriods = totalPeriods;
        this.paidPeriods = paidPeriods;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public CreditRepayment getRepayment() {
        return repayment;
    }

    public void setRepayment(CreditRepayment repayment) {
        this.repayment = repayment;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public double getRemainingAmount() {
        return remainingAmount;
    }

    public void setRemainingAmount(double remainingAmount) {
        this.remainingAmount = remainingAmount;
    }
}
