/*
 * ORMLite entity and Gson model for a recurring charge configuration, with one set of constants
 * naming both its columns and its JSON keys. updateUserCharge copies the config onto a UserCharge,
 * and setUserCharge copies a charge back into the config. Its four foreign objects are transient,
 * so Gson skips them. updateForeignId moves their ids into plain id fields that Gson does
 * serialize and then clears the objects. restoreForeignId turns those ids, whether set by
 * updateForeignId or read from JSON, back into id-only objects.
 */
package com.lormevio.accounting.db;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.ServerConfig;

import java.util.Date;

/**
 * 周期记账配置Entity
 */
@DatabaseTable(tableName = ServerConfig.TABLE_CHARGE_PERIOD_CONFIG)
public class AutoConfig implements IForeign {

    /**
     * Each constant serves both as the ORMLite column name and as the Gson key, so renaming one
     * changes the table and the JSON format together.
     */
    public static final String C_CONFIG_ID = "iconfigid";

    public static final String C_MONEY = "imoney";

    public static final String C_TYPE = "itype";

    public static final String C_STATE = "istate";

    /**
     * Both bill date columns are saved as yyyy-MM-dd text, so any time of day held in date or
     * endDate is lost on a round trip through the table.
     */
    public static final String C_BILL_DATE = "cbilldate";

    public static final String C_BILL_DATE_END = "cbilldateend";

    public static final String C_MEMO = "cmemo";

    public static final String C_IMG_URL = "cimgurl";

    public static final String C_MEMBER_IDS = "cmemberids";

    public static final String C_VERSION = "iversion";

    public static final String C_ADD_DATE = "cadddate";

    public static final String C_UPDATE_TIME = "cwritedate";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_USER_ID = "cuserid";

    public static final String C_BILL_ID = "ibillid";

    public static final String C_FUND_ID = "ifunsid";

    public static final String C_BOOKS_ID = "cbooksid";

    /**
     * 配置id
     */
    @SerializedName(C_CONFIG_ID)
    @DatabaseField(columnName = C_CONFIG_ID, id = true)
    private String configId;

    /**
     * 金额
     */
    @SerializedName(C_MONEY)
    @DatabaseField(columnName = C_MONEY)
    private double money;

    /**
     * 周期类型
     */
    @SerializedName(C_TYPE)
    @DatabaseField(columnName = C_TYPE)
    private int type;

    /**
     * 1开启 0关闭
     */
    @SerializedName(C_STATE)
    @DatabaseField(columnName = C_STATE)
    private int state;

    /**
     * 开始日期
     */
    @SerializedName(C_BILL_DATE)
    @DatabaseField(columnName = C_BILL_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date date;

    /**
     * 结束日期
     */
    @SerializedName(C_BILL_DATE_END)
    @DatabaseField(columnName = C_BILL_DATE_END, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;

    /**
     * 备注
     */
    @SerializedName(C_MEMO)
    @DatabaseField(columnName = C_MEMO)
    private String memo;

    /**
     * 图片
     */
    @SerializedName(C_IMG_URL)
    @DatabaseField(columnName = C_IMG_URL)
    private String imageUrl;

    /**
     * 分摊成员id，逗号分隔
     */
    @SerializedName(C_MEMBER_IDS)
    @DatabaseField(columnName = C_MEMBER_IDS)
    private String memberIds;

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

    /**
     * JSON-only copy of the user id. It has no DatabaseField, so the table keeps using the foreign
     * cuserid column, and it holds a value only after updateForeignId or a Gson load.
     */
    @SerializedName(C_USER_ID)
    private String userId;

    /**
     * 收支类别
     */
    @DatabaseField(columnName = C_BILL_ID, foreign = true, foreignAutoRefresh = true)
    private transient BillType billType;

    /**
     * JSON-side copy of the bill type id, filled and read the same way as userId.
     */
    @SerializedName(C_BILL_ID)
    private String billTypeId;

    /**
     * 资金账户
     */
    @DatabaseField(columnName = C_FUND_ID, foreign = true, foreignAutoRefresh = true)
    private transient FundAccount fundAccount;

    /**
     * JSON-side copy of the fund account id, filled and read the same way as userId.
     */
    @SerializedName(C_FUND_ID)
    private String fundAccountId;

    /**
     * 账本
     */
    @DatabaseField(columnName = C_BOOKS_ID, foreign = true, foreignAutoRefresh = true)
    private transient BooksType booksType;

    /**
     * JSON-side copy of the books id, filled and read the same way as userId.
     */
    @SerializedName(C_BOOKS_ID)
    private String booksTypeId;

    /**
     * No-argument constructor that ORMLite needs in order to create rows.
     */
    public AutoConfig() {
    }

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public double getMoney() {
        return money;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(String memberIds) {
        this.memberIds = memberIds;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public BillType getBillType() {
        return billType;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public BooksType getBooksType() {
        return booksType;
    }

    /**
     * Returns this, so version, update time and operation type can be set in one chained
     * expression.
     */
    public AutoConfig setVersion(long version) {
        this.version = version;
        return this;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public AutoConfig setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public int getOperationType() {
        return operationType;
    }

    public AutoConfig setOperationType(int operationType) {
        this.operationType = operationType;
        return this;
    }

    /**
     * 按配置填写流水
     */
    public void updateUserCharge(UserCharge charge) {
        // Writes money, memo, bill type, fund account, user, books and image onto the charge.
        // Dates, member ids, type and state are not written.
        charge.setMoney(money);
        charge.setMemo(memo);
        charge.setBillType(billType);
        charge.setFundAccount(fundAccount);
        charge.setUser(user);
        charge.setBooksType(booksType);
        charge.setImgUrl(imageUrl);
    }

    /**
     * 按流水更新配置
     */
    public void setUserCharge(UserCharge charge) {
        // Reads back the same fields updateUserCharge writes, except the user, which the config
        // keeps. A null bill type, account or books on the charge replaces the config's one with
        // null.
        money = charge.getMoney();
        memo = charge.getMemo();
        billType = charge.getBillType();
        fundAccount = charge.getFundAccount();
        booksType = charge.getBooksType();
        imageUrl = charge.getImgUrl();
    }

    /**
     * Call before giving the config to Gson: the transient objects are not written, so their ids
     * must already sit in the id fields.
     */
    @Override
    public void updateForeignId() {
        // Ids are copied before the objects are cleared, as in FundAccount.
        userId = user == null ? null : user.getUserId();
        // Example: a config holding bill type "b1" ends with billTypeId "b1" and billType null.
        // Calling this again before restoreForeignId sets every id to null, because the objects
        // are already cleared.
        billTypeId = billType == null ? null : billType.getId();
        fundAccountId = fundAccount == null ? null : fundAccount.getFundId();
        booksTypeId = booksType == null ? null : booksType.getBooksId();
        user = null;
        billType = null;
        fundAccount = null;
        booksType = null;
    }

    /**
     * Call after Gson has filled the id fields, so code can read ids through the usual getters,
     * such as getBillType().getId().
     */
    @Override
    public void restoreForeignId() {
        // Rebuilt objects carry only their id.
        user = userId == null ? null : new User(userId);
        // A null id gives a null object, so a config without a fund account keeps fundAccount
        // null.
        billType = billTypeId == null ? null : new BillType(billTypeId);
        fundAccount = fundAccountId == null ? null : new FundAccount(fundAccountId);
        booksType = booksTypeId == null ? null : new BooksType(booksTypeId);
    }
}
