/*
 * Maps one app user to an ORMLite row, a Gson JSON object and an Android Parcel. The Parcel form
 * carries only the id, user and real names, mobile number, icon, signature, source, version and
 * operation type, in a fixed order shared by writeToParcel and the Parcel constructor. The current
 * account book lives in a UserExtra reached through getUserExtra, which creates one for the user's
 * id when none is loaded. When no book has been chosen, getBooksType falls back to a book whose id
 * is the user id. Gson skips the links to UserExtra and the old book because they are transient.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.ServerConfig;

import java.util.Date;

/**
 * 用户Entity
 */
@DatabaseTable(tableName = ServerConfig.TABLE_USER)
public class User implements Parcelable {

    public static final String C_USER_ID = "cuserid";

    public static final String C_USER_NAME = "cusername";

    public static final String C_MOBILE_NO = "cmobileno";

    public static final String C_REAL_NAME = "crealname";

    public static final String C_ICON = "cicon";

    public static final String C_USER_SIGNATURE = "usersignature";

    public static final String C_USER_SOURCE = "usersource";

    public static final String C_IMEI = "cimei";

    public static final String C_FUND_PWD = "cfundpwd";

    public static final String C_VERSION = "iversion";

    public static final String C_ADD_DATE = "cadddate";

    public static final String C_UPDATE_TIME = "cwritedate";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_BOOKS_TYPE = "booksType";

    public static final String C_USER_EXTRA = "userExtra";

    /**
     * Android rebuilds parcelled users through this creator, which hands each Parcel to the
     * protected constructor.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * 用户id
     */
    @SerializedName(C_USER_ID)
    @DatabaseField(columnName = C_USER_ID, id = true)
    private String userId;

    /**
     * 登录用户名（邮箱）
     */
    @SerializedName(C_USER_NAME)
    @DatabaseField(columnName = C_USER_NAME)
    private String userName;

    /**
     * 手机号
     */
    @SerializedName(C_MOBILE_NO)
    @DatabaseField(columnName = C_MOBILE_NO)
    private String mobileNo;

    /**
     * 昵称
     */
    @SerializedName(C_REAL_NAME)
    @DatabaseField(columnName = C_REAL_NAME)
    private String realName;

    /**
     * 头像
     */
    @SerializedName(C_ICON)
    @DatabaseField(columnName = C_ICON)
    private String icon;

    /**
     * 个性签名
     */
    @SerializedName(C_USER_SIGNATURE)
    @DatabaseField(columnName = C_USER_SIGNATURE)
    private String userSignature;

    /**
     * 用户来源（渠道）
     */
    @SerializedName(C_USER_SOURCE)
    @DatabaseField(columnName = C_USER_SOURCE)
    private int source;

    /**
     * 设备IMEI
     */
    @SerializedName(C_IMEI)
    @DatabaseField(columnName = C_IMEI)
    private String imei;

    /**
     * 旧版本的锁屏密码，已移到UserExtra
     */
    @SerializedName(C_FUND_PWD)
    @DatabaseField(columnName = C_FUND_PWD)
    private String fundPwd;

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
     * 旧版本保存在用户表里的当前账本，已移到UserExtra
     */
    @DatabaseField(columnName = C_BOOKS_TYPE, foreign = true)
    private transient BooksType oldBooksType;

    /**
     * 不同步的用户扩展信息
     */
    @DatabaseField(columnName = C_USER_EXTRA, foreign = true, foreignAutoRefresh = true)
    private transient UserExtra userExtra;

    public User() {
    }

    /**
     * Makes an id-only user, as restoreForeignId in Remind, TransferCycle and UserBill does; every
     * other field stays null or 0.
     */
    public User(String userId) {
        this.userId = userId;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a field added to one must be added to
     * the other at the same place. The imei, fundPwd, both dates, oldBooksType and userExtra are
     * not carried and come back null.
     */
    protected User(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        mobileNo = in.readString();
        realName = in.readString();
        icon = in.readString();
        userSignature = in.readString();
        source = in.readInt();
        version = in.readLong();
        operationType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(userId);
        parcel.writeString(userName);
        parcel.writeString(mobileNo);
        parcel.writeString(realName);
        parcel.writeString(icon);
        parcel.writeString(userSignature);
        parcel.writeInt(source);
        parcel.writeLong(version);
        parcel.writeInt(operationType);
    }

    /**
     * Returns 0 because the Parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getUserSignature() {
        return userSignature;
    }

    public void setUserSignature(String userSignature) {
        this.userSignature = userSignature;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setIMEI(String imei) {
        this.imei = imei;
    }

    public String getFundPwd() {
        return fundPwd;
    }

    /**
     * Holds only the old book's id after a query, since this foreign field is not auto-refreshed.
     */
    public BooksType getOldBooksType() {
        return oldBooksType;
    }

    public void setUserExtra(UserExtra userExtra) {
        this.userExtra = userExtra;
    }

    /**
     * Returns the field as loaded, possibly null, without the lazy creation done by getUserExtra.
     */
    public UserExtra getRawUserExtra() {
        return userExtra;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }

    /**
     * 注册用户（有手机号或用户名）才能同步、签到
     */
    public boolean isUserRegistered() {
        // TextUtils.isEmpty treats null and "" alike, so a user with mobileNo null and userName
        // "x" is registered, while one with both empty is not.
        return !TextUtils.isEmpty(mobileNo) || !TextUtils.isEmpty(userName);
    }

    /**
     * Never null: a user without an extra row gets an empty one for its id.
     */
    public UserExtra getUserExtra() {
        // The new UserExtra is kept in the field, so later calls return the same object, but
        // nothing here saves it to the table.
        if (userExtra == null) {
            userExtra = new UserExtra(userId);
        }
        return userExtra;
    }

    /**
     * 当前账本保存在UserExtra；没有选过账本时是默认账本，其id就是用户id
     */
    public BooksType getBooksType() {
        BooksType booksType = getUserExtra().getCurBooksType();
        // The fallback is a fresh id-only object on each call and is not stored in UserExtra; only
        // setBooksType records a choice.
        return booksType == null ? new BooksType(userId) : booksType;
    }

    public void setBooksType(BooksType booksType) {
        // Goes through getUserExtra, so a user with no extra loaded gets a new one before the book
        // is set on it.
        getUserExtra().setCurBooksType(booksType);
    }

}
