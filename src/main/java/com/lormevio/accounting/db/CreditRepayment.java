/*
 * Maps a credit card repayment or instalment record to the repayment table, and to JSON through
 * Gson names equal to the column names. Its user and card links are held both as transient
 * objects, which ORMLite stores as id columns, and as id strings that only Gson sees.
 * updateForeignId copies the ids from the objects into the strings and clears the objects.
 * restoreForeignId rebuilds objects holding nothing but their id, using the id constructor of
 * CreditExtra for the card.
 */
package com.lormevio.accounting.db;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.ServerConfig;

import java.util.Date;

/**
 * 信用卡还款/分期Entity
 */
@DatabaseTable(tableName = ServerConfig.TABLE_CREDIT_REPAYMENT)
public class CreditRepayment implements IForeign {

    public static final String C_REPAYMENT_ID = "crepaymentid";

    /**
     * The month is kept as a plain string, not a Date, so its format is whatever callers write;
     * nothing here parses it.
     */
    public static final String C_REPAYMENT_MONTH = "crepaymentmonth";

    public static final String C_INSTALMENT_COUNT = "iinstalmentcount";

    /**
     * This string serves as both the column name and the JSON key, so it must be kept exactly as
     * written.
     */
    public static final String C_REPAYMENT_MONEY = "repaymentmoney";

    public static final String C_POUNDAGE_RATE = "ipoundagerate";

    public static final String C_APPLY_DATE = "capplydate";

    public static final String C_MEMO = "cmemo";

    public static final String C_UPDATE_TIME = "cwritedate";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_USER_ID = "cuserid";

    public static final String C_CARD_ID = "ccardid";

    /**
     * 还款id
     */
    @SerializedName(C_REPAYMENT_ID)
    @DatabaseField(columnName = C_REPAYMENT_ID, id = true)
    private String repaymentId;

    /**
     * 还款账单月份
     */
    @SerializedName(C_REPAYMENT_MONTH)
    @DatabaseField(columnName = C_REPAYMENT_MONTH)
    private String repaymentMonth;

    /**
     * 分期期数，0为普通还款
     */
    @SerializedName(C_INSTALMENT_COUNT)
    @DatabaseField(columnName = C_INSTALMENT_COUNT)
    private int instalmentCount;

    /**
     * 还款金额
     */
    @SerializedName(C_REPAYMENT_MONEY)
    @DatabaseField(columnName = C_REPAYMENT_MONEY)
    private double repaymentMoney;

    /**
     * 分期手续费率
     */
    @SerializedName(C_POUNDAGE_RATE)
    @DatabaseField(columnName = C_POUNDAGE_RATE)
    private double poundageRate;

    /**
     * 申请日期
     */
    @SerializedName(C_APPLY_DATE)
    @DatabaseField(columnName = C_APPLY_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date applyDate;

    /**
     * 备注
     */
    @SerializedName(C_MEMO)
    @DatabaseField(columnName = C_MEMO)
    private String memo;

    /**
     * 数据修改时间
     */
    @SerializedName(C_UPDATE_TIME)
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date writeDate;

    /**
     * 数据版本
     */
    @SerializedName(C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;

    /**
     * 本版本操作类型
     */
    @SerializedName(C_OPERATOR_TYPE)
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operatorType;

    /**
     * 用户
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true)
    private transient User user;

    /**
     * A JSON-only user id, filled by updateForeignId or by Gson; ORMLite ignores it.
     */
    @SerializedName(C_USER_ID)
    private String userId;

    /**
     * 信用卡
     */
    @DatabaseField(columnName = C_CARD_ID, foreign = true, foreignAutoRefresh = true)
    private transient CreditExtra creditExtra;

    /**
     * A JSON-only card id; restoreForeignId turns it back into a CreditExtra.
     */
    @SerializedName(C_CARD_ID)
    private String creditExtraId;

    /**
     * ORMLite needs this no-argument constructor to create loaded rows.
     */
    public CreditRepayment() {
    }

    public String getRepaymentId() {
        return repaymentId;
    }

    public void setRepaymentId(String repaymentId) {
        this.repaymentId = repaymentId;
    }

    public String getRepaymentMonth() {
        return repaymentMonth;
    }

    public void setRepaymentMonth(String repaymentMonth) {
        this.repaymentMonth = repaymentMonth;
    }

    /**
     * Has a getter only, as does poundageRate further down. Both are filled only by ORMLite or
     * Gson through the fields.
     */
    public int getInstalmentCount() {
        return instalmentCount;
    }

    public double getRepaymentMoney() {
        return repaymentMoney;
    }

    public void setRepaymentMoney(double repaymentMoney) {
        this.repaymentMoney = repaymentMoney;
    }

    public double getPoundageRate() {
        return poundageRate;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * With foreignAutoRefresh, a loaded repayment has its card queried and filled. That card's own
     * auto-refreshed links then load in turn, within ORMLite's limit on auto-refresh depth.
     */
    public CreditExtra getCreditExtra() {
        return creditExtra;
    }

    public void setCreditExtra(CreditExtra creditExtra) {
        this.creditExtra = creditExtra;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * This pair serves the cwritedate column, which the other entities reach through
     * getUpdateTime.
     */
    public Date getWriteDate() {
        return writeDate;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
    }

    public int getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }

    @Override
    public void updateForeignId() {
        // Ids are copied before the objects are cleared, as in FundAccount.
        userId = user == null ? null : user.getUserId();
        // The card id comes from CreditExtra.getCreditId, the card's primary key, so the stored
        // value and the JSON value agree.
        creditExtraId = creditExtra == null ? null : creditExtra.getCreditId();
        user = null;
        // Both objects are now null, so calling this again before restoreForeignId would overwrite
        // both ids with null.
        creditExtra = null;
    }

    @Override
    public void restoreForeignId() {
        // Rebuilt objects carry only their id.
        user = userId == null ? null : new User(userId);
        // For example, a creditExtraId of 'c1' gives a new CreditExtra holding only 'c1', whose
        // quota and day numbers stay 0 until the card is reloaded.
        creditExtra = creditExtraId == null ? null : new CreditExtra(creditExtraId);
    }
}
