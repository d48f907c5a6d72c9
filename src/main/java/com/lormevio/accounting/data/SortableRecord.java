/*
 * Holds a display record made of a name, icon name, memo, color, date, amount, tag, tag type,
 * note, balance and ratio, and sorts by its integer order. The full constructor sets every field
 * except balance and ratio, which stay 0 until their setters are called.
 */
package com.lormevio.accounting.data;

import android.support.annotation.NonNull;

public class SortableRecord implements Comparable {

    /**
     * Boxed so that it can be absent. The full constructor autoboxes its int argument, so records
     * built that way always have an order.
     */
    private Integer order;
    private String name;
    private String iconName;
    private String memo;
    /**
     * balance, ratio and amount are package-private, so classes in this package can set them
     * without going through the setters.
     */
    double balance;
    double ratio;
    private String colorHex;
    private String date;
    double amount;
    private String tag;
    private String tagType;
    private String note;

    public SortableRecord() {
    }

    public SortableRecord(String name, String iconName, String memo, String colorHex, String date, double amount, int order, String tag, String tagType, String note) {
        this.name = name;
        this.iconName = iconName;
        this.memo = memo;
        this.colorHex = colorHex;
        this.date = date;
        this.amount = amount;
        this.order = order;
        this.tag = tag;
        this.tagType = tagType;
        this.note = note;
    }

    /**
     * Casts its argument to SortableRecord and sorts ascending by order. For example, orders 3 and
     * 1 compare positive, so the record with order 1 comes first.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return compareOrder((SortableRecord) o);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public String getColorHex() {
        return colorHex;
    }

    public void setColorHex(String colorHex) {
        this.colorHex = colorHex;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public double getBalance() {
        return balance;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTagType() {
        return tagType;
    }

    public void setTagType(String tagType) {
        this.tagType = tagType;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getTag() {
        return tag;
    }

    public String getNote() {
        return note;
    }

    /**
     * Both orders must be non-null. The default constructor leaves order null, and
     * Integer.compareTo then throws NullPointerException whichever side is null.
     */
    public int compareOrder(@NonNull SortableRecord o) {
        return getOrder().compareTo(o.getOrder());
    }
}
