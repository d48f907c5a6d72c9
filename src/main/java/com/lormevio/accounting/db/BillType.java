/*
 * ORMLite entity and Gson model for an income or expense category, with one set of constants
 * naming both its columns and its JSON keys. It also implements Parcelable by hand: writeToParcel
 * and the Parcel constructor move every field in one fixed order. updateTime travels as epoch
 * milliseconds, with -1 meaning null. Four constructors cover an empty instance for ORMLite, an
 * id-only reference, and full rows with or without a colour.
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
 * 收支类别Entity
 */
@DatabaseTable(tableName = ServerConfig.TABLE_BILL_TYPE)
public class BillType implements Parcelable {

    /**
     * Each constant is used both as the column name and, through SerializedName, as the JSON key,
     * so a rename changes the schema and the JSON format together.
     */
    public static final String C_ID = "id";

    public static final String C_NAME = "cname";

    public static final String C_TYPE = "itype";

    public static final String C_BOOKS_TYPE = "ibookstype";

    public static final String C_ICON = "ccoin";

    public static final String C_STATE = "istate";

    public static final String C_ORDER = "iorder";

    public static final String C_CUSTOM = "icustom";

    public static final String C_PARENT = "cparent";

    public static final String C_COLOR = "ccolor";

    public static final String C_VERSION = "iversion";

    public static final String C_UPDATE_TIME = "cwritedate";

    public static final String C_OPERATOR_TYPE = "operatortype";

    /**
     * Android looks up this static field by name to rebuild BillType objects from a Parcel. It
     * delegates to the protected Parcel constructor.
     */
    public static final Creator<BillType> CREATOR = new Creator<BillType>() {
        @Override
        public BillType createFromParcel(Parcel in) {
            return new BillType(in);
        }

        @Override
        public BillType[] newArray(int size) {
            return new BillType[size];
        }
    };

    /**
     * 类别id
     */
    @SerializedName(C_ID)
    @DatabaseField(columnName = C_ID, id = true)
    private String id;

    /**
     * 类别名称
     */
    @SerializedName(C_NAME)
    @DatabaseField(columnName = C_NAME)
    private String name;

    /**
     * 0收入 1支出
     */
    @SerializedName(C_TYPE)
    @DatabaseField(columnName = C_TYPE)
    private int type;

    /**
     * 适用的账本模板类型，逗号分隔，如"0,2"
     */
    @SerializedName(C_BOOKS_TYPE)
    @DatabaseField(columnName = C_BOOKS_TYPE)
    private String booksType;

    /**
     * 类别图标
     */
    @SerializedName(C_ICON)
    @DatabaseField(columnName = C_ICON)
    private String icon;

    /**
     * 0不启用 1启用 2特殊类别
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
     * 1自定义类别
     */
    @SerializedName(C_CUSTOM)
    @DatabaseField(columnName = C_CUSTOM)
    private int custom;

    /**
     * 父类别
     */
    @SerializedName(C_PARENT)
    @DatabaseField(columnName = C_PARENT)
    private String parentId;

    /**
     * 类别颜色
     */
    @SerializedName(C_COLOR)
    @DatabaseField(columnName = C_COLOR)
    private String color;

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
     * Empty constructor that ORMLite needs when it builds objects from rows.
     */
    public BillType() {
    }

    /**
     * Id-only reference, as built by AutoConfig.restoreForeignId. Every other field stays at its
     * default until the full row is loaded.
     */
    public BillType(String id) {
        this.id = id;
    }

    /**
     * Colour, version, update time and operation type are left null or 0 by this constructor.
     */
    public BillType(String id, String name, int type, String booksType, String icon, int state, int order, int custom,
                    String parentId) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.booksType = booksType;
        this.icon = icon;
        this.state = state;
        this.order = order;
        this.custom = custom;
        this.parentId = parentId;
    }

    public BillType(String id, String name, int type, String booksType, String icon, int state, int order, int custom,
                    String parentId, String color) {
        // Delegates so the nine shared fields are set in one place, then adds the colour.
        this(id, name, type, booksType, icon, state, order, custom, parentId);
        this.color = color;
    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field must go at the same position in
     * both methods, or every later field reads the wrong value.
     */
    protected BillType(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readInt();
        booksType = in.readString();
        icon = in.readString();
        state = in.readInt();
        order = in.readInt();
        custom = in.readInt();
        parentId = in.readString();
        color = in.readString();
        version = in.readLong();
        // Example: a stored 1000 reads back as new Date(1000), while -1 becomes null.
        long updateTimeTime = in.readLong();
        updateTime = updateTimeTime == -1 ? null : new Date(updateTimeTime);
        operationType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeInt(type);
        parcel.writeString(booksType);
        parcel.writeString(icon);
        parcel.writeInt(state);
        parcel.writeInt(order);
        parcel.writeInt(custom);
        parcel.writeString(parentId);
        parcel.writeString(color);
        parcel.writeLong(version);
        // writeLong cannot carry null, so -1 marks a missing date and the Parcel constructor turns
        // it back into null.
        parcel.writeLong(updateTime == null ? -1 : updateTime.getTime());
        parcel.writeInt(operationType);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns this so the id can be set inside an expression.
     */
    public BillType setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getBooksType() {
        return booksType;
    }

    public String getIcon() {
        return icon;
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

    public int getCustom() {
        return custom;
    }

    public String getParentId() {
        return parentId;
    }

    public String getColor() {
        return color;
    }

    /**
     * Version, update time and operation type are sync bookkeeping; setting them changes no other
     * field.
     */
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

}
