/*
 * ORMLite entity, Gson model and Parcelable for one account book, with shared constants naming
 * both its columns and its JSON keys. The owning user is a transient foreign object.
 * updateForeignId and restoreForeignId move it to and from the serialized userId string around
 * Gson use, as in AutoConfig. Parceling writes every field, with dates as epoch milliseconds and
 * -1 for null, and puts the user last as a nested Parcelable. equals and hashCode depend only on
 * booksId, so two instances of one book match even when their other fields differ.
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
 * 账本Entity
 */
@DatabaseTable(tableName = ServerConfig.TABLE_BOOKS_TYPE)
public class BooksType implements Parcelable, IForeign {

    /**
     * Each constant names both the ORMLite column and the Gson key, so renaming one changes the
     * table and the JSON format together.
     */
    public static final String C_BOOKS_ID = "cbooksid";

    public static final String C_BOOKS_NAME = "cbooksname";

    public static final String C_COLOR = "ccolor";

    public static final String C_ICON = "cicon";

    public static final String C_ORDER = "iorder";

    public static final String C_PARENT_TYPE = "iparenttype";

    public static final String C_VERSION = "iversion";

    public static final String C_ADD_DATE = "cadddate";

    public static final String C_UPDATE_TIME = "cwritedate";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_USER_ID = "cuserid";

    /**
     * Android finds this static field by name to rebuild books from a Parcel, through the
     * protected Parcel constructor.
     */
    public static final Creator<BooksType> CREATOR = new Creator<BooksType>() {
        @Override
        public BooksType createFromParcel(Parcel in) {
            return new BooksType(in);
        }

        @Override
        public BooksType[] newArray(int size) {
            return new BooksType[size];
        }
    };

    /**
     * 账本id，默认账本的id就是用户id
     */
    @SerializedName(C_BOOKS_ID)
    @DatabaseField(columnName = C_BOOKS_ID, id = true)
    private String booksId;

    /**
     * 账本名称
     */
    @SerializedName(C_BOOKS_NAME)
    @DatabaseField(columnName = C_BOOKS_NAME)
    private String name;

    /**
     * 账本颜色
     */
    @SerializedName(C_COLOR)
    @DatabaseField(columnName = C_COLOR)
    private String color;

    /**
     * 账本图标
     */
    @SerializedName(C_ICON)
    @DatabaseField(columnName = C_ICON)
    private String icon;

    /**
     * 账本顺序
     */
    @SerializedName(C_ORDER)
    @DatabaseField(columnName = C_ORDER)
    private int order;

    /**
     * 账本模板类型 0日常 1生意 2结婚 3装修 4旅行
     */
    @SerializedName(C_PARENT_TYPE)
    @DatabaseField(columnName = C_PARENT_TYPE, defaultValue = "0")
    private int parentType;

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
     * cuserid column.
     */
    @SerializedName(C_USER_ID)
    private String userId;

    /**
     * Empty constructor that ORMLite needs when it builds books from rows.
     */
    public BooksType() {
    }

    /**
     * Id-only reference, as rebuilt by AutoConfig.restoreForeignId. Because of equals, it matches
     * a fully loaded book with the same id.
     */
    public BooksType(String booksId) {
        this.booksId = booksId;
    }

    /**
     * Colour, user, dates, version and operation type stay null or 0 with this constructor.
     */
    public BooksType(String booksId, String name, int order, String icon, int parentType) {
        this.booksId = booksId;
        this.name = name;
        this.order = order;
        this.icon = icon;
        this.parentType = parentType;
    }

    public BooksType(String booksId, String name, String color, int order, User user, Date addDate, Date updateTime,
                     long version, int operationType, String icon, int parentType) {
        // Fills the five shared fields through the shorter constructor, then sets the rest.
        this(booksId, name, order, icon, parentType);
        this.color = color;
        this.user = user;
        this.addDate = addDate;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so a new field must go at the same position
     * in both methods. The user comes last and is read with User's class loader.
     */
    protected BooksType(Parcel in) {
        booksId = in.readString();
        name = in.readString();
        color = in.readString();
        icon = in.readString();
        order = in.readInt();
        parentType = in.readInt();
        version = in.readLong();
        long addDateTime = in.readLong();
        // Example: a stored 1000 reads back as new Date(1000), and -1 becomes null. updateTime is
        // read the same way.
        addDate = addDateTime == -1 ? null : new Date(addDateTime);
        long updateTimeTime = in.readLong();
        updateTime = updateTimeTime == -1 ? null : new Date(updateTimeTime);
        operationType = in.readInt();
        user = in.readParcelable(User.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(booksId);
        parcel.writeString(name);
        parcel.writeString(color);
        parcel.writeString(icon);
        parcel.writeInt(order);
        parcel.writeInt(parentType);
        parcel.writeLong(version);
        // -1 marks a missing date because writeLong cannot carry null.
        parcel.writeLong(addDate == null ? -1 : addDate.getTime());
        parcel.writeLong(updateTime == null ? -1 : updateTime.getTime());
        parcel.writeInt(operationType);
        // The user goes last, matching the Parcel constructor. A null user reads back as null.
        parcel.writeParcelable(user, i);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    public String getBooksId() {
        return booksId;
    }

    public void setBooksId(String booksId) {
        this.booksId = booksId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getParentType() {
        return parentType;
    }

    public void setParentType(int parentType) {
        this.parentType = parentType;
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
        // Clears the object only after its id is saved. Calling this again before restoreForeignId
        // leaves userId null.
        user = null;
    }

    @Override
    public void restoreForeignId() {
        // Rebuilt objects carry only their id.
        user = userId == null ? null : new User(userId);
    }

    // the books drawer keeps its selection across list reloads: one books is one id
    @Override
    public boolean equals(Object o) {
        // Example: new BooksType("a") equals a loaded book with id "a" whatever its name or
        // colour. Books whose id is null never equal another book.
        return o instanceof BooksType && booksId != null && booksId.equals(((BooksType) o).booksId);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0; otherwise the hash is the id's, so books that are equal always
        // share a hash code, as HashSet and HashMap require.
        return booksId == null ? 0 : booksId.hashCode();
    }
}
