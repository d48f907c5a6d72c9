/*
 * Mutable income and expense totals for one period, keyed by a date string whose format the caller
 * chooses.
 */
package com.lormevio.accounting.data;

/**
 * 一个时间段的收入和支出合计
 */
public class ChargePeriodSummary {
    public double income;
    public double expense;
    public String date;

    public ChargePeriodSummary(double income, double expense, String date) {
        this.income = income;
        this.expense = expense;
        this.date = date;
    }
}
