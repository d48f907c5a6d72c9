/*
 * Maps one fund account row of table bk_fund_info through ORMLite, serializes it with Gson under
 * the same column names, and passes it between Android components as a Parcelable. The parent
 * account and the owning user are held as object references for the database and for parcels, but
 * Gson sees only their ids, in parentId and userId. updateForeignId copies those ids out and
 * clears the references. restoreForeignId reads only those ids, so it rebuilds id-only parent and
 * user objects from whatever updateForeignId or Gson left there, and a null id gives no object.
 * Because a parent is itself a FundAccount, accounts can nest.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

/**
 * 资金账户Entity
 */
@DatabaseTable(tableName = "bk_fund_info")
public class FundAccount implements Parcelable, IForeign {

    /**
     * Source-only marker for int parameters that take DISPLAY_NO or DISPLAY_YES; it is dropped at
     * compile time, so nothing checks the value at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DISPLAY {
    }

    /**
     * 不显示资金账户
     */
    public static final int DISPLAY_NO = 0;

    /**
     * 显示资金账户
     */
    public static final int DISPLAY_YES = 1;

    public static final String C_FUND_ID = "cfundid";

    public static final String C_ACCOUNT_NAME = "cacctname";

    public static final String C_ACCOUNT_MEMO = "cmemo";

    public static final String C_ICON = "cicoin";

    public static final String C_PARENT = "cparent";

    public static final String C_USER_ID = "cuserid";

    public static final String C_COLOR = "ccolor";

    @Since(1.3)
    public static final String C_ORDER = "iorder";

    public static final String C_VERSION = "iversion";

    public static final String C_ADD_DATE = "cadddate";

    public static final String C_UPDATE_TIME = "cwritedate";

    public static final String C_OPERATOR_TYPE = "operatortype";

    @Since(1.7)
    public static final String C_DISPLAY = "idisplay";

    public static final String C_START_COLOR = "cstartcolor";

    public static final String C_END_COLOR = "cendcolor";

    /**
     * Rebuilds accounts through the protected Parcel constructor, which must read values in
     * exactly the order writeToParcel writes them.
     */
    public static final Creator<FundAccount> CREATOR = new Creator<FundAccount>() {
        @Override
        public FundAccount createFromParcel(Parcel in) {
            return new FundAccount(in);
        }

        @Override
        public FundAccount[] newArray(int size) {
            return new FundAccount[size];
        }
    };

    /**
     * Defaults to DISPLAY_YES for objects built in Java and, through defaultValue "1", for rows
     * inserted without this column.
     */
    @SerializedName(C_DISPLAY)
    @DatabaseField(columnName = C_DISPLAY, defaultValue = "1")
    private int isDisplay = DISPLAY_YES;

    /**
     * 资金账户id
     */
    @SerializedName(C_FUND_ID)
    @DatabaseField(columnName = C_FUND_ID, id = true)
    private String fundId;

    /**
     * 资金账户名称
     */
    @SerializedName(C_ACCOUNT_NAME)
    @DatabaseField(columnName = C_ACCOUNT_NAME)
    private String accountName;

    /**
     * 资金账户备注
     */
    @SerializedName(C_ACCOUNT_MEMO)
    @DatabaseField(columnName = C_ACCOUNT_MEMO)
    private String accountMemo;

    /**
     * 资金账户图标
     */
    @SerializedName(C_ICON)
    @DatabaseField(columnName = C_ICON)
    private String icon;

    /**
     * 父资金账户
     */
    @DatabaseField(columnName = C_PARENT, canBeNull = true, foreignAutoRefresh = true, foreign = true)
    private transient FundAccount parent;

    /**
     * Carries the parent's fund id in JSON, since parent itself is transient; it is set only by
     * updateForeignId or by Gson, and restoreForeignId reads the literal string "null" here as no
     * parent.
     */
    @SerializedName(C_PARENT)
    private String parentId;

    /**
     * 用户
     */
    @DatabaseField(columnName = C_USER_ID, canBeNull = true, foreign = true)
    private transient User user;

    /**
     * Carries the owning user's id in JSON in place of the transient user reference; it is filled
     * only by updateForeignId or by Gson.
     */
    @SerializedName(C_USER_ID)
    private String userId;

    /**
     * 资金账户颜色
     */
    @SerializedName(C_COLOR)
    @DatabaseField(columnName = C_COLOR)
    private String color;

    /**
     * Kept apart from color, together with endColor; it travels through the database, JSON and
     * parcels, and only the eleven-argument constructor or the setter fills it.
     */
    @SerializedName(C_START_COLOR)
    @DatabaseField(columnName = C_START_COLOR)
    private String startColor;

    @SerializedName(C_END_COLOR)
    @DatabaseField(columnName = C_END_COLOR)
    private String endColor;

    /**
     * 资金账户顺序
     */
    @SerializedName(C_ORDER)
    @DatabaseField(columnName = C_ORDER, defaultValue = "0")
    private String order;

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

    public FundAccount() {
    }

    /**
     * Builds an id-only account, which restoreForeignId uses as a stub parent when only the
     * parent's id is known.
     */
    public FundAccount(String fundId) {
        this.fundId = fundId;
    }

    /**
     * Same as the eight-argument form, but replaces the DISPLAY_YES default with the given
     * isDisplay.
     */
    public FundAccount(String fundId, String accountName, String accountMemo, String icon, FundAccount parent, User user, String color, Date addDate, @DISPLAY int isDisplay) {
        this(fundId, accountName, accountMemo, icon, parent, user, color, addDate);
        this.isDisplay = isDisplay;
    }

    /**
     * Chains through the nine- and eight-argument constructors, then adds the two gradient colors;
     * order, version, updateTime and operation type stay at their defaults.
     */
    public FundAccount(String fundId, String accountName, String accountMemo, String icon,
                       FundAccount parent, User user, String color, Date addDate, @DISPLAY int isDisplay, String startColor, String endColor) {
        this(fundId, accountName, accountMemo, icon, parent, user, color, addDate, isDisplay);
        this.startColor = startColor;
        this.endColor = endColor;
    }

    /**
     * Sets only identity, naming, parent, user, color and addDate; isDisplay keeps DISPLAY_YES,
     * order stays null so getOrder returns -1, and parentId and userId stay null until
     * updateForeignId runs.
     */
    public FundAccount(String fundId, String accountName, String accountMemo, String icon,
                       FundAccount parent, User user, String color, Date addDate) {
        this.fundId = fundId;
        this.accountName = accountName;
        this.accountMemo = accountMemo;
        this.icon = icon;
        this.parent = parent;
        this.user = user;
        this.color = color;
        this.addDate = addDate;
    }

    /**
     * Reads thirteen values in the same sequence as writeToParcel; addDate, updateTime, parentId
     * and userId are not in the parcel, so they come back null after a round trip.
     */
    protected FundAccount(Parcel in) {
        fundId = in.readString();
        accountName = in.readString();
        accountMemo = in.readString();
        icon = in.readString();
        // The parent is written with its own writeToParcel, which writes its parent in turn, so a
        // whole chain of parents is copied down to the first null.
        parent = in.readParcelable(getClass().getClassLoader());
        user = in.readParcelable(User.class.getClassLoader());
        color = in.readString();
        order = in.readString();
        version = in.readLong();
        operationType = in.readInt();
        isDisplay = in.readInt();
        startColor = in.readString();
        endColor = in.readString();
    }

    /**
     * Any field added here must be read back at the same position in the Parcel constructor, or
     * every later value is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(fundId);
        parcel.writeString(accountName);
        parcel.writeString(accountMemo);
        parcel.writeString(icon);
        parcel.writeParcelable(parent, i);
        parcel.writeParcelable(user, i);
        parcel.writeString(color);
        parcel.writeString(order);
        parcel.writeLong(version);
        parcel.writeInt(operationType);
        parcel.writeInt(isDisplay);
        parcel.writeString(startColor);
        parcel.writeString(endColor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFundId() {
        return fundId;
    }

    public void setFundId(String fundId) {
        this.fundId = fundId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountMemo() {
        return accountMemo;
    }

    public void setAccountMemo(String accountMemo) {
        this.accountMemo = accountMemo;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public FundAccount getParent() {
        return parent;
    }

    public void setParent(FundAccount parent) {
        this.parent = parent;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Date getAddDate() {
        return addDate;
    }

    /**
     * Returns this so that the date, version and operation type setters can be chained; the other
     * setters return void.
     */
    public FundAccount setAddDate(Date addDate) {
        this.addDate = addDate;
        return this;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public FundAccount setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public int getOperationType() {
        return operationType;
    }

    public FundAccount setOperationType(int operationType) {
        this.operationType = operationType;
        return this;
    }

    /**
     * order is stored as text, so it is parsed here: "3" gives 3, null or "" gives -1, and any
     * non-numeric text makes Integer.valueOf throw NumberFormatException.
     */
    public int getOrder() {
        return TextUtils.isEmpty(order) ? -1 : Integer.valueOf(order);
    }

    /**
     * Stores the number as decimal text, so 5 becomes "5" and getOrder returns 5.
     */
    public void setOrder(int order) {
        this.order = String.valueOf(order);
    }

    public long getVersion() {
        return version;
    }

    public FundAccount setVersion(long version) {
        this.version = version;
        return this;
    }

    public int getIsDisplay() {
        return isDisplay;
    }

    public void setIsDisplay(@DISPLAY int isDisplay) {
        this.isDisplay = isDisplay;
    }

    public String getStartColor() {
        return startColor;
    }

    public void setStartColor(String startColor) {
        this.startColor = startColor;
    }

    public String getEndColor() {
        return endColor;
    }

    public void setEndColor(String endColor) {
        this.endColor = endColor;
    }

    /**
     * Moves the parent and user links into their id fields and then nulls both references, so
     * getParent and getUser return null until restoreForeignId runs.
     */
    @Override
    public void updateForeignId() {
        parentId = parent == null ? null : parent.getFundId();
        userId = user == null ? null : user.getUserId();
        parent = null;
        user = null;
    }

    @Override
    public void restoreForeignId() {
        // Rebuilds id-only stubs rather than loading full records: a null or literal "null"
        // parentId gives no parent, and any other value gives an account holding just that fund
        // id; userId gets no such "null" check.
        parent = parentId == null || "null".equals(parentId) ? null : new FundAccount(parentId);
        user = userId == null ? null : new User(userId);
    }
}
