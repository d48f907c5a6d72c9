/*
 * A charge record kept in three forms: an ORMLite row in the ServerConfig table, a Gson object
 * whose JSON keys are the column names, and an Android Parcel. The related bill type, user, fund
 * account and book are ORMLite foreign fields marked transient, which Gson skips. Each of them
 * therefore has a plain id string that Gson writes under the same key instead. updateForeignId
 * moves the ids from the objects into those strings and clears the objects, and restoreForeignId
 * turns the strings back into objects that carry only an id. The Parcel constructor and
 * writeToParcel must read and write the same fields in the same order.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.ServerConfig;

import java.util.Collection;
import java.util.List;
import java.util.Date;

/**
 * 记一笔（流水）Entity
 */
@DatabaseTable(tableName = ServerConfig.TABLE_USER_CHARGE)
public class UserCharge implements Parcelable, IForeign {

    /**
     * Each constant is both the database column name and the JSON key, through the matching
     * DatabaseField and SerializedName annotations, so renaming one changes the stored schema and
     * the wire format together.
     */
    public static final String C_CHARGE_ID = "ichargeid";

    public static final String C_MONEY = "imoney";

    public static final String C_BILL_DATE = "cbilldate";

    public static final String C_DETAIL_DATE = "cdetaildate";

    public static final String C_MEMO = "cmemo";

    public static final String C_IMG_URL = "cimgurl";

    public static final String C_THUMB_URL = "thumburl";

    public static final String C_CONFIG_ID = "iconfigid";

    public static final String C_LOAN_ID = "loanid";

    public static final String C_CHARGE_TYPE = "ichargetype";

    public static final String C_TYPE_ID = "cid";

    public static final String C_CLIENT_ADD_DATE = "clientadddate";

    public static final String C_VERSION = "iversion";

    public static final String C_UPDATE_TIME = "cwritedate";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_BILL_ID = "ibillid";

    public static final String C_USER_ID = "cuserid";

    public static final String C_FUND_ID = "ifunsid";

    public static final String C_BOOKS_ID = "cbooksid";

    /**
     * Android rebuilds parceled charges through this static field; createFromParcel hands the
     * parcel to the protected constructor, and newArray backs arrays of charges.
     */
    public static final Creator<UserCharge> CREATOR = new Creator<UserCharge>() {
        @Override
        public UserCharge createFromParcel(Parcel in) {
            return new UserCharge(in);
        }

        @Override
        public UserCharge[] newArray(int size) {
            return new UserCharge[size];
        }
    };

    /**
     * 流水id
     */
    @SerializedName(C_CHARGE_ID)
    @DatabaseField(columnName = C_CHARGE_ID, id = true)
    private String chargeId;

    /**
     * 金额
     */
    @SerializedName(C_MONEY)
    @DatabaseField(columnName = C_MONEY)
    private double money;

    /**
     * 记账日期
     */
    @SerializedName(C_BILL_DATE)
    @DatabaseField(columnName = C_BILL_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date date;

    /**
     * 记账时间 HH:mm
     */
    @SerializedName(C_DETAIL_DATE)
    @DatabaseField(columnName = C_DETAIL_DATE)
    private String detailTime;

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
    private String imgUrl;

    /**
     * 缩略图
     */
    @SerializedName(C_THUMB_URL)
    @DatabaseField(columnName = C_THUMB_URL)
    private String imgThumbUrl;

    /**
     * 周期记账id
     */
    @SerializedName(C_CONFIG_ID)
    @DatabaseField(columnName = C_CONFIG_ID)
    private String autoConfigId;

    /**
     * 借贷id
     */
    @SerializedName(C_LOAN_ID)
    @DatabaseField(columnName = C_LOAN_ID)
    private String loanId;

    /**
     * 流水类型 0普通 1周期记账 2借贷 3信用卡还款 4周期转账
     */
    @SerializedName(C_CHARGE_TYPE)
    @DatabaseField(columnName = C_CHARGE_TYPE, defaultValue = "0")
    private int type;

    /**
     * 按流水类型关联的id
     */
    @SerializedName(C_TYPE_ID)
    @DatabaseField(columnName = C_TYPE_ID)
    private String typeId;

    /**
     * 客户端添加时间
     */
    @SerializedName(C_CLIENT_ADD_DATE)
    @DatabaseField(columnName = C_CLIENT_ADD_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date clientAddDate;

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
     * Gson's value for C_BILL_ID. It is not a database column. It is set only by updateForeignId,
     * or by Gson when a charge is read from JSON, after which restoreForeignId makes billType from
     * it.
     */
    @SerializedName(C_BILL_ID)
    private String billTypeId;

    /**
     * 用户
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true)
    private transient User user;

    /**
     * Same role as billTypeId, for the user column.
     */
    @SerializedName(C_USER_ID)
    private String userId;

    /**
     * 资金账户
     */
    @DatabaseField(columnName = C_FUND_ID, foreign = true, foreignAutoRefresh = true)
    private transient FundAccount fundAccount;

    /**
     * Same role as billTypeId, for the fund account column.
     */
    @SerializedName(C_FUND_ID)
    private String fundAccountId;

    /**
     * 账本
     */
    @DatabaseField(columnName = C_BOOKS_ID, foreign = true, foreignAutoRefresh = true)
    private transient BooksType booksType;

    /**
     * Same role as billTypeId, for the book column.
     */
    @SerializedName(C_BOOKS_ID)
    private String booksTypeId;

    /**
     * 成员分摊
     */
    @ForeignCollectionField(eager = false)
    private transient Collection<MemberCharge> memberCharges;

    /**
     * ORMLite builds each queried row through this no-argument constructor before filling its
     * fields.
     */
    public UserCharge() {
    }

    /**
     * Sets only the id; money stays 0.0, type 0, and every date and related object null until set.
     */
    public UserCharge(String chargeId) {
        this.chargeId = chargeId;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A change to one side needs
     * the same change to the other, or every later value is read from the wrong place. The four id
     * strings and memberCharges are not in the parcel and stay null.
     */
    protected UserCharge(Parcel in) {
        chargeId = in.readString();
        money = in.readDouble();
        long dateTime = in.readLong();
        // -1 stands for a null date, so a Date exactly one millisecond before the epoch also comes
        // back as null.
        date = dateTime == -1 ? null : new Date(dateTime);
        detailTime = in.readString();
        memo = in.readString();
        imgUrl = in.readString();
        imgThumbUrl = in.readString();
        autoConfigId = in.readString();
        loanId = in.readString();
        type = in.readInt();
        typeId = in.readString();
        long clientAddDateTime = in.readLong();
        clientAddDate = clientAddDateTime == -1 ? null : new Date(clientAddDateTime);
        version = in.readLong();
        long updateTimeTime = in.readLong();
        updateTime = updateTimeTime == -1 ? null : new Date(updateTimeTime);
        operationType = in.readInt();
        // Each related object comes back as its own Parcelable through its class loader, or as
        // null when null was written.
        billType = in.readParcelable(BillType.class.getClassLoader());
        user = in.readParcelable(User.class.getClassLoader());
        fundAccount = in.readParcelable(FundAccount.class.getClassLoader());
        booksType = in.readParcelable(BooksType.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(chargeId);
        parcel.writeDouble(money);
        parcel.writeLong(date == null ? -1 : date.getTime());
        parcel.writeString(detailTime);
        parcel.writeString(memo);
        parcel.writeString(imgUrl);
        parcel.writeString(imgThumbUrl);
        parcel.writeString(autoConfigId);
        parcel.writeString(loanId);
        parcel.writeInt(type);
        parcel.writeString(typeId);
        parcel.writeLong(clientAddDate == null ? -1 : clientAddDate.getTime());
        parcel.writeLong(version);
        parcel.writeLong(updateTime == null ? -1 : updateTime.getTime());
        parcel.writeInt(operationType);
        parcel.writeParcelable(billType, i);
        parcel.writeParcelable(user, i);
        parcel.writeParcelable(fundAccount, i);
        parcel.writeParcelable(booksType, i);
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    public String getChargeId() {
        return chargeId;
    }

    /**
     * This and several other setters return this so calls can be chained. setDetailTime,
     * setImgUrl, setImgThumbUrl, setType, setTypeId, setClientAddDate, setBooksType and
     * setMemberCharges return void and end a chain.
     */
    public UserCharge setChargeId(String chargeId) {
        this.chargeId = chargeId;
        return this;
    }

    public double getMoney() {
        return money;
    }

    public UserCharge setMoney(double money) {
        this.money = money;
        return this;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Only the day is stored, because the column uses yyyy-MM-dd, so the time of day in date is
     * lost once the row is saved and read back; the HH:mm time is kept in detailTime.
     */
    public UserCharge setDate(Date date) {
        this.date = date;
        return this;
    }

    public String getDetailTime() {
        return detailTime;
    }

    public void setDetailTime(String detailTime) {
        this.detailTime = detailTime;
    }

    public String getMemo() {
        return memo;
    }

    public UserCharge setMemo(String memo) {
        this.memo = memo;
        return this;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgThumbUrl() {
        return imgThumbUrl;
    }

    public void setImgThumbUrl(String imgThumbUrl) {
        this.imgThumbUrl = imgThumbUrl;
    }

    public String getAutoConfigId() {
        return autoConfigId;
    }

    public String getLoanId() {
        return loanId;
    }

    public int getType() {
        return type;
    }

    /**
     * Not checked; the field's comment lists 0 to 4 as the meaningful values, and typeId is the id
     * that goes with that kind.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public void setClientAddDate(Date clientAddDate) {
        this.clientAddDate = clientAddDate;
    }

    public BillType getBillType() {
        return billType;
    }

    public UserCharge setBillType(BillType billType) {
        this.billType = billType;
        return this;
    }

    public User getUser() {
        return user;
    }

    public UserCharge setUser(User user) {
        this.user = user;
        return this;
    }

    public FundAccount getFundAccount() {
        return fundAccount;
    }

    public UserCharge setFundAccount(FundAccount fundAccount) {
        this.fundAccount = fundAccount;
        return this;
    }

    public BooksType getBooksType() {
        return booksType;
    }

    public void setBooksType(BooksType booksType) {
        this.booksType = booksType;
    }

    /**
     * Filled by ORMLite for a row read through a DAO. The collection is lazy (eager = false), so
     * iterating it runs a query. It is null on charges built by the constructors or read from a
     * parcel.
     */
    public Collection<MemberCharge> getMemberCharges() {
        return memberCharges;
    }

    public void setMemberCharges(Collection<MemberCharge> memberCharges) {
        this.memberCharges = memberCharges;
    }

    public UserCharge setVersion(long version) {
        this.version = version;
        return this;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public UserCharge setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public int getOperationType() {
        return operationType;
    }

    public UserCharge setOperationType(int operationType) {
        this.operationType = operationType;
        return this;
    }

    @Override
    public void updateForeignId() {
        // Ids are copied before the objects are cleared, as in FundAccount.
        billTypeId = billType == null ? null : billType.getId();
        // user is a foreign field without foreignAutoRefresh, so on a queried charge it holds only
        // the id, which is all getUserId needs here.
        userId = user == null ? null : user.getUserId();
        fundAccountId = fundAccount == null ? null : fundAccount.getFundId();
        booksTypeId = booksType == null ? null : booksType.getBooksId();
        billType = null;
        user = null;
        fundAccount = null;
        booksType = null;
    }

    @Override
    public void restoreForeignId() {
        // Rebuilt objects carry only their id.
        billType = billTypeId == null ? null : new BillType(billTypeId);
        // A null id gives a null object, so a charge read from JSON without a user key keeps a
        // null user.
        user = userId == null ? null : new User(userId);
        fundAccount = fundAccountId == null ? null : new FundAccount(fundAccountId);
        booksType = booksTypeId == null ? null : new BooksType(booksTypeId);
    }
}
