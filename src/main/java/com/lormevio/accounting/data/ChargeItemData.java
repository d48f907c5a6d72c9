/*
 * Carries one charge in the shape a list needs. It is built by one of three chained constructors,
 * and each one adds fields to the one before it. After construction the only field that changes is
 * loanRowType: setLoanRowType sets it later, and getRowType reads it. getRowType folds chargeType,
 * loanRowType and billId into one row code for fund detail lists. getMoneyPrefix derives the sign
 * from type alone.
 */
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
    /**
     * 流水类型 ichargetype：2借贷 3信用卡还款
     */
    private int chargeType;
    /**
     * 借贷流水在资金明细中的行类型：3收款 4还款 5追加，由资金明细按借贷方向设置
     */
    private int loanRowType;
    private String cid;
    /**
     * Only the widest constructor sets this, so getTime returns null for items built any other
     * way.
     */
    private String detailTime;
    /**
     * getSubType also returns this, and getRowType compares it with the strings "3" and "4".
     */
    private String billId;

    /**
     * This constructor leaves chargeType at 0, so getRowType decides only from billId. Memo,
     * image, book, write date, cid and time all stay null.
     */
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
                          int chargeType, String cid, String billId) {
        // loanRowType stays 0 here and detailTime stays null; the widest constructor sets
        // detailTime, and setLoanRowType sets loanRowType.
        this(chargeId, date, money, typeName, icon, type, color, customIcon, billId);
        this.imageUrl = imageUrl;
        this.memo = memo;
        this.writeDate = writeDate;
        this.booksId = booksId;
        this.chargeType = chargeType;
        this.cid = cid;
    }

    public ChargeItemData(String chargeId, Date date, double money, String typeName, String icon, String imageUrl,
                          String memo, int type, String color, boolean customIcon, String writeDate, String booksId,
                          int chargeType, String cid, String detailTime, String billId) {
        // Chains through the fifteen-argument constructor, so detailTime is the only field this
        // one adds.
        this(chargeId, date, money, typeName, icon, imageUrl, memo, type, color, customIcon, writeDate, booksId,
                chargeType, cid, billId);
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
        // Only 0 gives "+". Any other value, not just 1, gives "-".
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

    /**
     * 0收入 1支出
     */
    public int getInOutType() {
        return type;
    }

    /**
     * 资金明细中的行类型：0记账 1转账(账单类型 3转入 4转出) 2借贷(或 3收款 4还款 5追加) 7信用卡还款/分期
     */
    public int getRowType() {
        // Example: a loan row (chargeType 2) with loanRowType 4 returns 4, but before
        // setLoanRowType is called it returns 2. chargeType 3 returns 7 whatever billId holds.
        if (chargeType == 2) {
            return loanRowType != 0 ? loanRowType : 2;
        } else if (chargeType == 3) {
            return 7;
        }
        // Any other chargeType, 0 included, falls through to billId: "3" or "4" gives 1, and
        // anything else gives 0. equals is called on the literal, so a null billId gives 0 instead
        // of throwing.
        return "3".equals(billId) || "4".equals(billId) ? 1 : 0;
    }

    /**
     * This only matters to getRowType, and only when chargeType is 2. Passing 0 brings back the
     * default result of 2.
     */
    public void setLoanRowType(int loanRowType) {
        this.loanRowType = loanRowType;
    }

    public String getColor() {
        return color;
    }

    /**
     * 账单类型 id：信用卡流水中 3转入 4转出 为还款，其余为分期
     */
    public String getSubType() {
        return billId;
    }

    /**
     * 借贷 id、转账 id 或信用卡还款 id
     */
    public String getCid() {
        return cid;
    }

    /**
     * 记账时间 HH:mm
     */
    public String getTime() {
        return detailTime;
    }
}
