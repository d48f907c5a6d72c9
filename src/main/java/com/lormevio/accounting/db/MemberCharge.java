/*
 * Links one UserCharge to one Member with the amount that member bears, stored in bk_member_charge
 * and also sent as JSON and as parcels. Its primary key is not assigned but computed by getId from
 * the charge id and the member id, and ORMLite reaches it through the getter and setter. The
 * related objects are transient. updateForeignId copies their ids into chargeId and memberId, and
 * restoreForeignId rebuilds stub objects from those ids, stores the computed key and clears the
 * ids.
 */
package com.lormevio.accounting.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.AppUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * 记一笔MemberCharge
 */
@DatabaseTable(tableName = "bk_member_charge")
public class MemberCharge implements Parcelable, IForeign {

    public static final String C_ID = "id";

    public static final String C_CHARGE_ID = "ichargeid";

    public static final String C_MEMBER_ID = "cmemberid";

    public static final String C_MONEY = "imoney";

    public static final String C_VERSION = "iversion";

    public static final String C_ADD_DATE = "cadddate";

    public static final String C_UPDATE_TIME = "cwritedate";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final Creator<MemberCharge> CREATOR = new Creator<MemberCharge>() {
        @Override
        public MemberCharge createFromParcel(Parcel in) {
            return new MemberCharge(in);
        }

        @Override
        public MemberCharge[] newArray(int size) {
            return new MemberCharge[size];
        }
    };

    /**
     * id
     */
    @DatabaseField(columnName = C_ID, id = true, useGetSet = true)
    private transient String id;

    /**
     * 记一笔
     */
    @DatabaseField(columnName = C_CHARGE_ID, foreign = true, index = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private transient UserCharge userCharge;

    /**
     * Holds the charge's id for JSON only; updateForeignId fills it, and restoreForeignId clears
     * it once the stub charge is built.
     */
    @SerializedName(C_CHARGE_ID)
    private String chargeId;

    /**
     * 成员
     */
    @DatabaseField(columnName = C_MEMBER_ID, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private transient Member member;

    /**
     * Holds the member's id for JSON only, with the same life cycle as chargeId.
     */
    @SerializedName(C_MEMBER_ID)
    private String memberId;

    /**
     * 成员承担金额
     */
    @SerializedName(C_MONEY)
    @DatabaseField(columnName = C_MONEY, defaultValue = "0")
    private double money;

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

    public MemberCharge() {
    }

    /**
     * Leaves id, version, dates and operation type unset; the key can still be found because getId
     * computes it from the two references.
     */
    public MemberCharge(UserCharge userCharge, Member member, double money) {
        this.userCharge = userCharge;
        this.member = member;
        this.money = money;
    }

    public MemberCharge(UserCharge userCharge, Member member, double money, Date updateTime, long version, int operationType) {
        this.userCharge = userCharge;
        this.member = member;
        this.money = money;
        this.updateTime = updateTime;
        this.version = version;
        this.operationType = operationType;
    }

    /**
     * Reads values in the same order as writeToParcel; dates arrive as epoch milliseconds with -1
     * for null, and chargeId and memberId are not in the parcel.
     */
    protected MemberCharge(Parcel in) {
        id = in.readString();
        userCharge = in.readParcelable(UserCharge.class.getClassLoader());
        member = in.readParcelable(Member.class.getClassLoader());
        money = in.readDouble();
        version = in.readLong();
        operationType = in.readInt();
        long addDateTime = in.readLong();
        addDate = addDateTime == -1 ? null : new Date(addDateTime);
        long updateTimeTime = in.readLong();
        updateTime = updateTimeTime == -1 ? null : new Date(updateTimeTime);
    }

    /**
     * Unlike restoreForeignId, this keeps the userCharge and member references, so the object
     * stays usable after the ids are copied.
     */
    @Override
    public void updateForeignId() {
        chargeId = userCharge == null ? null : userCharge.getChargeId();
        memberId = member == null ? null : member.getMemberId();
    }

    @Override
    public void restoreForeignId() {
        // Builds stubs even when an id is null, so that getId below has non-null references to
        // work with.
        userCharge = new UserCharge(chargeId);
        member = new Member(memberId);
        /* 把由记一笔和成员算出的id写回id字段 */
        setId(getId());
        // Clears the JSON-only ids, since the stubs now hold them.
        chargeId = null;
        memberId = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeParcelable(userCharge, i);
        parcel.writeParcelable(member, i);
        parcel.writeDouble(money);
        parcel.writeLong(version);
        parcel.writeInt(operationType);
        // Writes -1 for a null date, and the Parcel constructor maps -1 back to null.
        parcel.writeLong(addDate == null ? -1 : addDate.getTime());
        parcel.writeLong(updateTime == null ? -1 : updateTime.getTime());
    }

    /**
     * Builds the key as the String hashCode of chargeId+memberId, an underscore, then AppUtils.md5
     * of the same text; ids "c1" and "m2" give hashCode("c1m2") + "_" + md5("c1m2"). It ignores
     * the id field and throws NullPointerException if userCharge or member is null. Because of
     * useGetSet, ORMLite reads the key through this method.
     */
    public String getId() {
        return (userCharge.getChargeId() + member.getMemberId()).hashCode() + "_" + AppUtils.md5(userCharge.getChargeId() + member.getMemberId(), false);
    }

    public void setId(String id) {
        this.id = id;
    }

    public UserCharge getUserCharge() {
        return userCharge;
    }

    public void setUserCharge(UserCharge userCharge) {
        this.userCharge = userCharge;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public Date getAddDate() {
        return addDate;
    }

    public void setAddDate(Date addDate) {
        this.addDate = addDate;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public MemberCharge setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
        return this;
    }

    public long getVersion() {
        return version;
    }

    public MemberCharge setVersion(long version) {
        this.version = version;
        return this;
    }

    public int getOperationType() {
        return operationType;
    }

    public MemberCharge setOperationType(int operationType) {
        this.operationType = operationType;
        return this;
    }
}
