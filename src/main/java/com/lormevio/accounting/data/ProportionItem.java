/*
 * One time bucket of a trend chart. Its range type, amount and date are fixed at construction. Its
 * share of the total and its start and end dates are set afterwards, and they read 0 or null until
 * then.
 */
package com.lormevio.accounting.data;

import java.util.Date;

/**
 * 趋势图中一个时间段的金额及占比
 */
public class ProportionItem {
    /**
     * 时间段类型
     */
    private int rangeType;
    private double money;
    private Date date;
    private float ratio;
    private Date startDate;
    private Date endDate;

    public ProportionItem(int rangeType, double money, Date date) {
        this.rangeType = rangeType;
        this.money = money;
        this.date = date;
    }

    public double getMoney() {
        return money;
    }

    public Date getDate() {
        return date;
    }

    /**
     * 占总金额的比例，0到1
     */
    public float getPercent() {
        return ratio;
    }

    /**
     * Stored as given with no range check, so keeping it within 0 to 1 is up to the caller.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
