/*
 * Mutable holder for the total and the count of charges under one date key, which may name a day
 * or a month. The no-argument constructor and the setters let callers fill it field by field,
 * while the three-argument constructor sets everything at once.
 */
package com.lormevio.accounting.data;

/**
 * 一天（或一个月）的流水合计
 */
public class ChargeDaySummary {
    private String date;
    private double total;
    private int count;

    public ChargeDaySummary() {
    }

    public ChargeDaySummary(String date, double total, int count) {
        this.date = date;
        this.total = total;
        this.count = count;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
