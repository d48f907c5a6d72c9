/*
 * Maps a member row to the member table, to JSON through Gson names that match its columns, and to
 * an Android Parcel. The user link exists as a transient User, which ORMLite stores as an id
 * column and the Parcel carries as a nested Parcelable. It also exists as a userId string used
 * only for JSON. updateForeignId and restoreForeignId move the link between those two forms. The
 * Parcel constructor must read values in exactly the order writeToParcel writes them.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.ServerConfig;

import java.util.Date;

/**
 * 成员Entity
 */
@DatabaseTable(tableName = ServerConfig.TABLE_MEMBER)
public class Member implements Parcelable, IForeign {

    public static final String C_MEMBER_ID = "cmemberid";

    public static final String C_NAME = "cname";

    public static final String C_COLOR = "ccolor";

    public static final String C_STATE = "istate";

    public static final String C_ORDER = "iorder";

    public static final String C_VERSION = "iversion";

    public static final String C_ADD_DATE = "cadddate";

    public static final String C_UPDATE_TIME = "cwritedate";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_USER_ID = "cuserid";

    /**
     * Android looks up this static CREATOR by name to rebuild Members, and arrays of them, from a
     * Parcel.
     */
    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel in) {
            return new Member(in);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    /**
     * 成员id，"我"是用户id加"-0"
     */
    @SerializedName(C_MEMBER_ID)
    @DatabaseField(columnName = C_MEMBER_ID, id = true)
    private String memberId;

    /**
     * 成员名称
     */
    @SerializedName(C_NAME)
    @DatabaseField(columnName = C_NAME)
    private String name;

    /**
     * 成员颜色
     */
    @SerializedName(C_COLOR)
    @DatabaseField(columnName = C_COLOR)
    private String color;

    /**
     * 1正常 0已删除
     */
    @SerializedName(C_STATE)
    @DatabaseField(columnName = C_STATE, defaultValue = "1")
    private int state = 1;

    /**
     * 成员顺序
     */
    @SerializedName(C_ORDER)
    @DatabaseField(columnName = C_ORDER)
    private int order;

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
     * A JSON-only user id; it is neither stored by ORMLite nor written to the Parcel.
     */
    @SerializedName(C_USER_ID)
    private String userId;

    public Member() {
    }

    /**
     * Builds a member with only its key set; every other field keeps its default, with state at 1.
     */
    public Member(String memberId) {
        this.memberId = memberId;
    }

    /**
     * Sets updateTime to addDate, so a newly built member has equal add and write times. state
     * keeps its default of 1 and order stays 0.
     */
    public Member(String memberId, String name, User user, String color, Date addDate, long version, int operationType) {
        this.memberId = memberId;
        this.name = name;
        this.user = user;
        this.color = color;
        this.addDate = addDate;
        this.updateTime = addDate;
        this.version = version;
        this.operationType = operationType;
    }

    /**
     * Reads values back in the same order writeToParcel wrote them. Adding or moving a field in
     * one method but not the other shifts every later value.
     */
    protected Member(Parcel in) {
        memberId = in.readString();
        name = in.readString();
        color = in.readString();
        state = in.readInt();
        order = in.readInt();
        version = in.readLong();
        long addDateTime = in.readLong();
        // A stored -1 marks a null date; for example, a null addDate is written as -1 and read
        // back as null.
        addDate = addDateTime == -1 ? null : new Date(addDateTime);
        long updateTimeTime = in.readLong();
        updateTime = updateTimeTime == -1 ? null : new Date(updateTimeTime);
        operationType = in.readInt();
        // The User class loader is passed so that User's CREATOR can be found. Only the user
        // object travels in the parcel; userId does not.
        user = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(memberId);
        parcel.writeString(name);
        parcel.writeString(color);
        parcel.writeInt(state);
        parcel.writeInt(order);
        parcel.writeLong(version);
        // Dates are written as epoch milliseconds, with -1 standing in for null, to match the
        // reads in the Parcel constructor.
        parcel.writeLong(addDate == null ? -1 : addDate.getTime());
        parcel.writeLong(updateTime == null ? -1 : updateTime.getTime());
        parcel.writeInt(operationType);
        // Written last, so the Parcel constructor must read it last.
        parcel.writeParcelable(user, i);
    }

    @Override
    public int describeContents() {
        // Returning 0 tells Android that no file descriptors are written.
        return 0;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Has no setter; color is filled by the full constructor, by ORMLite or by Gson.
     */
    public String getColor() {
        return color;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getVersion() {
        return version;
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

    @Override
    public void updateForeignId() {
        // Ids are copied before the objects are cleared, as in FundAccount.
        userId = user == null ? null : user.getUserId();
        // With user cleared, a second call before restoreForeignId would set userId to null.
        user = null;
    }

    @Override
    public void restoreForeignId() {
        // Rebuilt objects carry only their id.
        user = userId == null ? null : new User(userId);
    }
}
