package com.lormevio.accounting.data;

import java.util.Date;

/**
 * 列表中的一条流水
 */
public class ChargeItemData {
    private String chargeId;
    private Date date;
    private double money;
    private String typeName;
    private String icon;
    private String imageUrl;
    private String memo;
    /**
     * 0收入 1支出
     */
    private int type;
    private String color;
    private boolean customIcon;
    private String writeDate;
    private String booksId;
    private int chargeType;
    private String subType;
    private String detailTime;
    private String billId;

    public ChargeItemData(String chargeId, Date date, double money, String typeName, String icon, int type,
                          String color, boolean customIcon, String billId) {
        this.chargeId = chargeId;
        this.date = date;
        this.money = money;
        this.typeName = typeName;
        this.icon = icon;
        this.type = type;
        this.color = color;
        this.customIcon = customIcon;
        this.billId = billId;
    }

    public ChargeItemData(String chargeId, Date date, double money, String typeName, String icon, String imageUrl,
                          String memo, int type, String color, boolean customIcon, String writeDate, String booksId,
                          int chargeType, String subType, String billId) {
        this(chargeId, date, money, typeName, icon, type, color, customIcon, billId);
        this.imageUrl = imageUrl;
        this.memo = memo;
        this.writeDate = writeDate;
        this.booksId = booksId;
        this.chargeType = chargeType;
        this.subType = subType;
    }

    public ChargeItemData(String chargeId, Date date, double money, String typeName, String icon, String imageUrl,
                          String memo, int type, String color, boolean customIcon, String writeDate, String booksId,
                          int chargeType, String subType, String detailTime, String billId) {
        this(chargeId, date, money, typeName, icon, imageUrl, memo, type, color, customIcon, writeDate, booksId,
                chargeType, subType, billId);
        this.detailTime = detailTime;
    }

    public String getChargeId() {
        return chargeId;
    }

    public Date getDate() {
        return date;
    }

    public double getMoney() {
        return money;
    }

    /**
     * 收入为"+"，支出为"-"
     */
    public String getMoneyPrefix() {
        return type == 0 ? "+" : "-";
    }

    public String getTypeName() {
        return typeName;
    }

    public String getIcon() {
        return icon;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMemo() {
        return memo;
    }

    public int getType() {
        return type;
    }

    public String getColor() {
        return color;
    }

    public String getSubType() {
        return subType;
    }

    /**
     * 记账时间 HH:mm
     */
    public String getTime() {
        return detailTime;
    }
}
