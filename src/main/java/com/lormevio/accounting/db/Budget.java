/*
 * Maps one budget row to the user budget table through ORMLite, and to a JSON object through Gson,
 * whose keys are the same strings as the column names. The user and account-book links are held
 * twice. Transient objects carry them for ORMLite, which stores each as an id column while Gson
 * skips it. Plain id strings carry them for Gson, and ORMLite ignores those. updateForeignId moves
 * the ids from the objects into the strings, and restoreForeignId rebuilds id-only objects from
 * the strings, so the two calls must alternate.
 */
package com.lormevio.accounting.db;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.ServerConfig;

import java.util.Date;

/**
 * 预算Entity
 */
@DatabaseTable(tableName = ServerConfig.TABLE_USER_BUDGET)
public class Budget implements IForeign {

    public static final String C_BUDGET_ID = "ibid";

    public static final String C_TYPE = "itype";

    public static final String C_BILL_TYPE = "cbilltype";

    public static final String C_MONEY = "imoney";

    public static final String C_REMIND_MONEY = "iremindmoney";

    public static final String C_START_DATE = "csdate";

    public static final String C_END_DATE = "cedate";

    public static final String C_REMIND = "iremind";

    public static final String C_IS_LAST_DAY = "islastday";

    public static final String C_STATE = "istate";

    public static final String C_ADD_DATE = "cadddate";

    public static final String C_VERSION = "iversion";

    public static final String C_UPDATE_TIME = "cwritedate";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_USER_ID = "cuserid";

    public static final String C_BOOKS_ID = "cbooksid";

    /**
     * 预算id
     */
    @SerializedName(C_BUDGET_ID)
    @DatabaseField(columnName = C_BUDGET_ID, id = true)
    private String budgetId;

    /**
     * 0周 1月 2年
     */
    @SerializedName(C_TYPE)
    @DatabaseField(columnName = C_TYPE)
    private int type;

    /**
     * 预算的类别id，逗号分隔，"all"为总预算
     */
    @SerializedName(C_BILL_TYPE)
    @DatabaseField(columnName = C_BILL_TYPE)
    private String billType;

    /**
     * 预算金额
     */
    @SerializedName(C_MONEY)
    @DatabaseField(columnName = C_MONEY)
    private double budgetMoney;

    /**
     * 提醒金额
     */
    @SerializedName(C_REMIND_MONEY)
    @DatabaseField(columnName = C_REMIND_MONEY)
    private Double remindMoney = 0d;

    /**
     * 开始日期
     */
    @SerializedName(C_START_DATE)
    @DatabaseField(columnName = C_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date startDate;

    /**
     * 结束日期
     */
    @SerializedName(C_END_DATE)
    @DatabaseField(columnName = C_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;

    /**
     * 是否提醒
     */
    @SerializedName(C_REMIND)
    @DatabaseField(columnName = C_REMIND)
    private int hasRemind;

    /**
     * 月预算是否到月底
     */
    @SerializedName(C_IS_LAST_DAY)
    @DatabaseField(columnName = C_IS_LAST_DAY)
    private Integer isLastDay;

    /**
     * 1开启 0关闭
     */
    @SerializedName(C_STATE)
    @DatabaseField(columnName = C_STATE)
    private int state;

    /**
     * 数据添加时间
     */
    @SerializedName(C_ADD_DATE)
    @DatabaseField(columnName = C_ADD_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date addTime;

    /**
     * 数据版本
     */
    @SerializedName(C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;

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
     * 账本
     */
    @DatabaseField(columnName = C_BOOKS_ID, foreign = true)
    private transient BooksType booksType;

    /**
     * Plays the same JSON-only role for the account book; updateForeignId fills it from
     * BooksType.getBooksId.
     */
    @SerializedName(C_BOOKS_ID)
    private String booksTypeId;

    /**
     * ORMLite creates rows through a no-argument constructor and then fills the fields, so this
     * constructor must stay.
     */
    public Budget() {
    }

    public String getBudgetId() {
        return budgetId;
    }

    public void setBudgetId(String budgetId) {
        this.budgetId = budgetId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public double getBudgetMoney() {
        return budgetMoney;
    }

    public void setBudgetMoney(double budgetMoney) {
        this.budgetMoney = budgetMoney;
    }

    /**
     * Boxed, unlike budgetMoney. A new Budget starts at 0, but a null column value or a JSON null
     * sets it to null, so unboxing needs a null check first.
     */
    public Double getRemindMoney() {
        return remindMoney;
    }

    public void setRemindMoney(Double remindMoney) {
        this.remindMoney = remindMoney;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Only the day survives a round trip through the table, because the column keeps a yyyy-MM-dd
     * string and the time of day is dropped.
     */
    public void setStartdate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getHasRemind() {
        return hasRemind;
    }

    public void setHasRemind(int hasRemind) {
        this.hasRemind = hasRemind;
    }

    /**
     * Writes the same hasRemind field as setHasRemind, so either one can be used.
     */
    public void setRemind(int hasRemind) {
        this.hasRemind = hasRemind;
    }

    /**
     * Boxed, so it is null when the column or the JSON key holds null; check for null before
     * unboxing.
     */
    public Integer getIsLastDay() {
        return isLastDay;
    }

    public void setIsLastDay(Integer isLastDay) {
        this.isLastDay = isLastDay;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setAddTime(Date addTime) {
        this.addTime = addTime;
    }

    /**
     * Without foreignAutoRefresh, a Budget loaded by ORMLite holds a User that has only its id
     * set, until that User is refreshed.
     */
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Also not auto-refreshed, so after a load the BooksType carries only its id.
     */
    public BooksType getBooksType() {
        return booksType;
    }

    public void setBooksType(BooksType booksType) {
        this.booksType = booksType;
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
        // A missing book gives a null id, and Gson leaves null fields out of the JSON by default.
        booksTypeId = booksType == null ? null : booksType.getBooksId();
        // Once the objects are cleared, a second call before restoreForeignId would read null
        // objects and overwrite both ids with null.
        user = null;
        booksType = null;
    }

    @Override
    public void restoreForeignId() {
        // Rebuilt objects carry only their id.
        user = userId == null ? null : new User(userId);
        // For example, a booksTypeId of 'b1' gives a BooksType built from 'b1' alone. It has to be
        // reloaded before any field other than the id is read.
        booksType = booksTypeId == null ? null : new BooksType(booksTypeId);
    }
}
