/*
 * Maps a credit card's extra settings to the user credit table, and to JSON through Gson names
 * that match the columns. It links to a user, a fund account and a reminder. ORMLite stores each
 * link as an id column on a transient object field, while a parallel id string carries the link in
 * JSON. updateForeignId flattens the links into those strings and clears the objects, and
 * restoreForeignId turns the strings back into id-only objects, so the two calls must alternate.
 */
package com.lormevio.accounting.db;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.ServerConfig;

import java.util.Date;

/**
 * 信用卡扩展信息Entity
 */
@DatabaseTable(tableName = ServerConfig.TABLE_USER_CREDIT)
public class CreditExtra implements IForeign {

    /**
     * The credit id is the primary key. It is also the value CreditRepayment stores in its card
     * column, read through getCreditId.
     */
    public static final String C_CREDIT_ID = "ccreditid";

    public static final String C_QUOTA = "iquota";

    public static final String C_BILL_DATE = "ibilldate";

    public static final String C_REPAYMENT_DATE = "irepaymentdate";

    public static final String C_VERSION = "iversion";

    public static final String C_ADD_DATE = "cadddate";

    public static final String C_UPDATE_TIME = "cwritedate";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_USER_ID = "cuserid";

    public static final String C_FUND_ID = "cfundid";

    public static final String C_REMIND_ID = "cremindid";

    /**
     * 信用卡id
     */
    @SerializedName(C_CREDIT_ID)
    @DatabaseField(columnName = C_CREDIT_ID, id = true)
    private String creditId;

    /**
     * 额度
     */
    @SerializedName(C_QUOTA)
    @DatabaseField(columnName = C_QUOTA)
    private double quota;

    /**
     * 账单日
     */
    @SerializedName(C_BILL_DATE)
    @DatabaseField(columnName = C_BILL_DATE)
    private int billDate;

    /**
     * 还款日
     */
    @SerializedName(C_REPAYMENT_DATE)
    @DatabaseField(columnName = C_REPAYMENT_DATE)
    private int paymentDueDate;

    /**
     * 数据版本
     */
    @SerializedName(C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;

    /**
     * 数据添加时间
     */
    @SerializedName(C_ADD_DATE)
    @DatabaseField(columnName = C_ADD_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date addDate;

    /**
     * 数据修改时间
     */
    @SerializedName(C_UPDATE_TIME)
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date updateTime;

    /**
     * 本版本操作类型
     */
    @SerializedName(C_OPERATOR_TYPE)
    @DatabaseField(columnName = C_OPERATOR_TYPE)
    private int operationType;

    /**
     * 用户
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true)
    private transient User user;

    @SerializedName(C_USER_ID)
    private String userId;

    /**
     * 信用卡资金账户
     */
    @DatabaseField(columnName = C_FUND_ID, foreign = true, foreignAutoRefresh = true)
    private transient FundAccount fundAccount;

    /**
     * A JSON-only copy of the fund account's id, taken from FundAccount.getFundId.
     */
    @SerializedName(C_FUND_ID)
    private String fundAccountId;

    /**
     * 还款提醒
     */
    @DatabaseField(columnName = C_REMIND_ID, foreign = true, foreignAutoRefresh = true)
    private transient Remind remind;

    @SerializedName(C_REMIND_ID)
    private String remindId;

    public CreditExtra() {
    }

    /**
     * Builds a card that carries only its id, as CreditRepayment.restoreForeignId does. Every
     * other field keeps its default: 0 for numbers and null for objects.
     */
    public CreditExtra(String creditId) {
        this.creditId = creditId;
    }

    public String getCreditId() {
        return creditId;
    }

    public void setCreditId(String creditId) {
        this.creditId = creditId;
    }

    public double getQuota() {
        return quota;
    }

    public void setQuota(double quota) {
        this.quota = quota;
    }

    public int getBillDate() {
        return billDate;
    }

    public void setBillDate(int billDate) {
        this.billDate = billDate;
    }

    public int getPaymentDueDate() {
        return paymentDueDate;
    }

    public void setPaymentDueDate(int paymentDueDate) {
        this.paymentDueDate = paymentDueDate;
    }

    /**
     * Because of foreignAutoRefresh, a card loaded by ORMLite comes with its FundAccount already
     * queried and filled, which costs one extra lookup per load. After restoreForeignId, it holds
     * only an id.
     */
    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public void setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
    }

    /**
     * Has no setter; it is set by ORMLite when a card is loaded, or by restoreForeignId.
     */
    public Remind getRemind() {
        return remind;
    }

    /**
     * User has no foreignAutoRefresh, so after an ORMLite load it holds only the user id.
     */
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    @Override
    public void updateForeignId() {
        // Ids are copied before the objects are cleared, as in FundAccount.
        userId = user == null ? null : user.getUserId();
        fundAccountId = fundAccount == null ? null : fundAccount.getFundId();
        // For example, with a fund account present and no reminder, fundAccountId gets the
        // account's id and remindId becomes null.
        remindId = remind == null ? null : remind.getRemindId();
        user = null;
        fundAccount = null;
        // The entity now keeps ids only, so a second call before restoreForeignId would overwrite
        // all three ids with null.
        remind = null;
    }

    @Override
    public void restoreForeignId() {
        // Rebuilt objects carry only their id.
        user = userId == null ? null : new User(userId);
        fundAccount = fundAccountId == null ? null : new FundAccount(fundAccountId);
        // A null remindId leaves remind null rather than building an empty Remind.
        remind = remindId == null ? null : new Remind(remindId);
    }
}
