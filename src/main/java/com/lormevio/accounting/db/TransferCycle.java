/*
 * Maps one recurring transfer between two fund accounts to an ORMLite row and a Gson JSON object,
 * keyed by cycleId. The user and both accounts are foreign columns that Gson skips because they
 * are transient; their ids travel in JSON as userId, outAccountId and inAccountId. updateForeignId
 * copies the three ids from the objects and clears the objects. restoreForeignId rebuilds id-only
 * User and FundAccount objects from those strings. When ORMLite queries a row, both accounts are
 * loaded in full because of foreignAutoRefresh, while the user gets only its id.
 */
package com.lormevio.accounting.db;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.ServerConfig;

import java.util.Date;

/**
 * 周期转账Entity
 */
@DatabaseTable(tableName = ServerConfig.TABLE_TRANSFER_CYCLE)
public class TransferCycle implements IForeign {

    public static final String C_CYCLE_ID = "icycleid";

    public static final String C_MONEY = "imoney";

    public static final String C_MEMO = "cmemo";

    public static final String C_CYCLE_TYPE = "icycletype";

    /**
     * Begin and end dates are saved as yyyy-MM-dd text, so any time of day set on them is lost: a
     * start of 14:30 reads back as midnight of that day.
     */
    public static final String C_BEGIN_DATE = "cbegindate";

    public static final String C_END_DATE = "cenddate";

    public static final String C_STATE = "istate";

    public static final String C_ADD_DATE = "cadddate";

    public static final String C_VERSION = "iversion";

    public static final String C_UPDATE_TIME = "cwritedate";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_USER_ID = "cuserid";

    public static final String C_OUT_ACCOUNT_ID = "ctransferoutaccountid";

    public static final String C_IN_ACCOUNT_ID = "ctransferinaccountid";

    /**
     * 周期转账id
     */
    @SerializedName(C_CYCLE_ID)
    @DatabaseField(columnName = C_CYCLE_ID, id = true)
    private String cycleId;

    /**
     * 金额
     */
    @SerializedName(C_MONEY)
    @DatabaseField(columnName = C_MONEY)
    private double money;

    /**
     * 备注
     */
    @SerializedName(C_MEMO)
    @DatabaseField(columnName = C_MEMO)
    private String memo;

    /**
     * 周期类型
     */
    @SerializedName(C_CYCLE_TYPE)
    @DatabaseField(columnName = C_CYCLE_TYPE)
    private int cycleType;

    /**
     * 开始日期
     */
    @SerializedName(C_BEGIN_DATE)
    @DatabaseField(columnName = C_BEGIN_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date startDate;

    /**
     * 结束日期
     */
    @SerializedName(C_END_DATE)
    @DatabaseField(columnName = C_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;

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

    /**
     * Not a column; it is the JSON form of user, filled by updateForeignId or Gson and read by
     * restoreForeignId.
     */
    @SerializedName(C_USER_ID)
    private String userId;

    /**
     * 转出账户
     */
    @DatabaseField(columnName = C_OUT_ACCOUNT_ID, foreign = true, foreignAutoRefresh = true)
    private transient FundAccount outAccount;

    /**
     * Not a column; it is the JSON form of outAccount and is read by restoreForeignId.
     */
    @SerializedName(C_OUT_ACCOUNT_ID)
    private String outAccountId;

    /**
     * 转入账户
     */
    @DatabaseField(columnName = C_IN_ACCOUNT_ID, foreign = true, foreignAutoRefresh = true)
    private transient FundAccount inAccount;

    /**
     * Not a column; it is the JSON form of inAccount and is handled the same way as outAccountId.
     */
    @SerializedName(C_IN_ACCOUNT_ID)
    private String inAccountId;

    /**
     * ORMLite fills queried rows into objects made with this no-argument constructor.
     */
    public TransferCycle() {
    }

    public String getCycleId() {
        return cycleId;
    }

    public void setCycleId(String cycleId) {
        this.cycleId = cycleId;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public int getCycleType() {
        return cycleType;
    }

    public void setCycleType(int cycleType) {
        this.cycleType = cycleType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Has no setter here; the value arrives from the table or from JSON.
     */
    public Date getEndDate() {
        return endDate;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * After a query this is a fully loaded account; after restoreForeignId it holds only its fund
     * id.
     */
    public FundAccount getOutAccount() {
        return outAccount;
    }

    public void setOutAccount(FundAccount outAccount) {
        this.outAccount = outAccount;
    }

    public FundAccount getInAccount() {
        return inAccount;
    }

    public void setInAccount(FundAccount inAccount) {
        this.inAccount = inAccount;
    }

    /**
     * After a query only the user's id is set, since this foreign field has no auto-refresh.
     */
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setAddTime(Date addTime) {
        this.addTime = addTime;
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

    /**
     * Clears all three links after copying, so the getters for the user and both accounts return
     * null until restoreForeignId runs; a missing link gives a null id.
     */
    @Override
    public void updateForeignId() {
        // Ids are copied before the objects are cleared, as in FundAccount.
        userId = user == null ? null : user.getUserId();
        outAccountId = outAccount == null ? null : outAccount.getFundId();
        inAccountId = inAccount == null ? null : inAccount.getFundId();
        user = null;
        outAccount = null;
        inAccount = null;
    }

    /**
     * Reads only the three id strings. Each null id yields a null object, and every other id
     * yields a new object whose fields other than its id are unset, so account details must be
     * reloaded before use.
     */
    @Override
    public void restoreForeignId() {
        // Rebuilt objects carry only their id.
        user = userId == null ? null : new User(userId);
        outAccount = outAccountId == null ? null : new FundAccount(outAccountId);
        inAccount = inAccountId == null ? null : new FundAccount(inAccountId);
    }
}
