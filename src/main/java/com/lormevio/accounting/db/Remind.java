/*
 * Maps one reminder to a row of an ORMLite table and to a Gson JSON object, with each column name
 * and JSON key taken from the C_ constants. Dates are stored as text in yyyy-MM-dd HH:mm:ss.SSS
 * form. The owning user is a foreign column for ORMLite, but the field is transient, so Gson skips
 * it. updateForeignId copies the user's id into the userId string, which Gson does write, and
 * clears the object. restoreForeignId turns that string back into a User that holds only the id.
 */
package com.lormevio.accounting.db;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.ServerConfig;

import java.util.Date;

/**
 * 提醒Entity
 */
@DatabaseTable(tableName = ServerConfig.TABLE_USER_REMIND)
public class Remind implements IForeign {

    public static final String C_REMIND_ID = "cremindid";

    public static final String C_REMIND_NAME = "cremindname";

    public static final String C_MEMO = "cmemo";

    public static final String C_CYCLE = "icycle";

    public static final String C_TYPE = "itype";

    public static final String C_STATE = "istate";

    public static final String C_START_DATE = "cstartdate";

    public static final String C_LAST_REMIND_DATE = "clastremindtime";

    public static final String C_IS_END = "iisend";

    public static final String C_VERSION = "iversion";

    public static final String C_ADD_DATE = "cadddate";

    public static final String C_UPDATE_TIME = "cwritedate";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_USER_ID = "cuserid";

    /**
     * 提醒id
     */
    @SerializedName(C_REMIND_ID)
    @DatabaseField(columnName = C_REMIND_ID, id = true)
    private String remindId;

    /**
     * 提醒名称
     */
    @SerializedName(C_REMIND_NAME)
    @DatabaseField(columnName = C_REMIND_NAME)
    private String name;

    /**
     * 备注
     */
    @SerializedName(C_MEMO)
    @DatabaseField(columnName = C_MEMO)
    private String memo;

    /**
     * 周期
     */
    @SerializedName(C_CYCLE)
    @DatabaseField(columnName = C_CYCLE)
    private int cycle;

    /**
     * 提醒类型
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
     * 开始时间
     */
    @SerializedName(C_START_DATE)
    @DatabaseField(columnName = C_START_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date startDate;

    /**
     * 上次提醒时间
     */
    @SerializedName(C_LAST_REMIND_DATE)
    @DatabaseField(columnName = C_LAST_REMIND_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date lastRemindDate;

    /**
     * 是否已结束
     */
    @SerializedName(C_IS_END)
    @DatabaseField(columnName = C_IS_END)
    private int useEnd;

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
     * ORMLite builds each queried row through this no-argument constructor and then fills the
     * fields.
     */
    public Remind() {
    }

    /**
     * Sets only the key, leaving the numbers at 0 and the other references null.
     */
    public Remind(String remindId) {
        this.remindId = remindId;
    }

    public String getRemindId() {
        return remindId;
    }

    public void setRemindId(String remindId) {
        this.remindId = remindId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMemo() {
        return memo;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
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

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getLastRemindDate() {
        return lastRemindDate;
    }

    public void setLastRemindDate(Date lastRemindDate) {
        this.lastRemindDate = lastRemindDate;
    }

    public int getUseEnd() {
        return useEnd;
    }

    public void setUseEnd(int useEnd) {
        this.useEnd = useEnd;
    }

    /**
     * After a query this holds only the user's id, since the foreign field is not auto-refreshed.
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

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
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
     * After this call getUser returns null until restoreForeignId runs; a null user leaves userId
     * null rather than failing.
     */
    @Override
    public void updateForeignId() {
        // Ids are copied before the objects are cleared, as in FundAccount.
        userId = user == null ? null : user.getUserId();
        user = null;
    }

    /**
     * Reads only userId, so it must follow updateForeignId or Gson deserialization; a null id
     * gives a null user, and an id such as "u1" gives a User whose other fields are all unset.
     */
    @Override
    public void restoreForeignId() {
        // Rebuilt objects carry only their id.
        user = userId == null ? null : new User(userId);
    }
}
