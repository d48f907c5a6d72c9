/*
 * Maps one user's setting for one income or expense category in one account book to an ORMLite
 * row, a Gson JSON object and an Android Parcel. The primary key is computed: because of
 * useGetSet, ORMLite reads it through getId. getId joins the category id and book id while both
 * objects are present and otherwise returns the stored id. The category, user and book are
 * transient to Gson and travel as id strings managed by updateForeignId and restoreForeignId. The
 * Parcel form carries the three objects themselves.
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
 * 用户在各账本中启用的收支类别Entity
 */
@DatabaseTable(tableName = ServerConfig.TABLE_USER_BILL)
public class UserBill implements Parcelable, IForeign {

    public static final String C_ID = "id";

    public static final String C_STATE = "istate";

    public static final String C_ORDER = "iorder";

    public static final String C_VERSION = "iversion";

    public static final String C_UPDATE_TIME = "cwritedate";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_BILL_ID = "cbillid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_BOOKS_ID = "cbooksid";

    /**
     * Android uses this creator to rebuild bills from a Parcel through the protected constructor.
     */
    public static final Creator<UserBill> CREATOR = new Creator<UserBill>() {
        @Override
        public UserBill createFromParcel(Parcel in) {
            return new UserBill(in);
        }

        @Override
        public UserBill[] newArray(int size) {
            return new UserBill[size];
        }
    };

    /**
     * id，由类别id和账本id组成
     */
    @SerializedName(C_ID)
    @DatabaseField(columnName = C_ID, id = true, useGetSet = true)
    private String id;

    /**
     * 0不启用 1启用
     */
    @SerializedName(C_STATE)
    @DatabaseField(columnName = C_STATE)
    private int state;

    /**
     * 类别顺序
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
     * 收支类别
     */
    @DatabaseField(columnName = C_BILL_ID, foreign = true, foreignAutoRefresh = true)
    private transient BillType billType;

    /**
     * Not columns: billTypeId, userId and booksTypeId exist only for JSON, filled by
     * updateForeignId or Gson and read by restoreForeignId.
     */
    @SerializedName(C_BILL_ID)
    private String billTypeId;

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

    @SerializedName(C_BOOKS_ID)
    private String booksTypeId;

    /**
     * ORMLite's no-argument constructor; ORMLite then sets the id through setId.
     */
    public UserBill() {
    }

    /**
     * Leaves order at 0; the eight-argument form sets it afterwards.
     */
    public UserBill(BillType billType, User user, BooksType booksType, int state, Date updateTime, long version, int operationType) {
        this.billType = billType;
        this.user = user;
        this.booksType = booksType;
        this.state = state;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
        // billType may be one object reused with a new id for each row, so the id is fixed now.
        this.id = getId();
    }

    public UserBill(BillType billType, User user, BooksType booksType, int state, Date updateTime, long version, int operationType, int order) {
        this(billType, user, booksType, state, updateTime, version, operationType);
        // Set after the delegated call, which never touches order, so nothing overwrites it.
        this.order = order;
    }

    /**
     * Reads in the same order writeToParcel writes; the JSON id strings are not in the Parcel, so
     * they stay null.
     */
    protected UserBill(Parcel in) {
        id = in.readString();
        state = in.readInt();
        order = in.readInt();
        version = in.readLong();
        long updateTimeTime = in.readLong();
        // A value of -1 marks a null date, matching writeToParcel.
        updateTime = updateTimeTime == -1 ? null : new Date(updateTimeTime);
        operationType = in.readInt();
        billType = in.readParcelable(BillType.class.getClassLoader());
        // The user comes back with only the fields User writes to a Parcel, so its imei, dates and
        // UserExtra are lost.
        user = in.readParcelable(User.class.getClassLoader());
        booksType = in.readParcelable(BooksType.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeInt(state);
        parcel.writeInt(order);
        parcel.writeLong(version);
        parcel.writeLong(updateTime == null ? -1 : updateTime.getTime());
        parcel.writeInt(operationType);
        parcel.writeParcelable(billType, i);
        parcel.writeParcelable(user, i);
        parcel.writeParcelable(booksType, i);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * ORMLite calls this on load, but getId ignores the stored value while billType and booksType
     * are both set, so the value shows only when one of them is null.
     */
    public void setId(String id) {
        this.id = id;
    }

    public BillType getBillType() {
        return billType;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Not auto-refreshed after a query, so only the book id is set; the same holds for getUser.
     */
    public BooksType getBooksType() {
        return booksType;
    }

    public void setBooksType(BooksType booksType) {
        this.booksType = booksType;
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

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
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
     * "billId/booksId", the same key the upgrade SQL builds; the stored id while either part is
     * missing.
     */
    public String getId() {
        // After updateForeignId clears the objects, the key fixed earlier is still returned here.
        if (billType == null || booksType == null) {
            return id;
        }
        // For a category id "12" in book "b1" this gives "12/b1".
        return billType.getId() + "/" + booksType.getBooksId();
    }

    /**
     * Afterwards getId returns only the stored id, since both objects it joins are null.
     */
    @Override
    public void updateForeignId() {
        // Ids are copied before the objects are cleared, as in FundAccount.
        billTypeId = billType == null ? null : billType.getId();
        userId = user == null ? null : user.getUserId();
        booksTypeId = booksType == null ? null : booksType.getBooksId();
        billType = null;
        user = null;
        booksType = null;
    }

    /**
     * Each null id gives a null object, and every other id gives a new object built from that id
     * alone.
     */
    @Override
    public void restoreForeignId() {
        // Rebuilt objects carry only their id.
        billType = billTypeId == null ? null : new BillType(billTypeId);
        user = userId == null ? null : new User(userId);
        booksType = booksTypeId == null ? null : new BooksType(booksTypeId);
    }
}
