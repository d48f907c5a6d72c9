/*
 * Maps a loan record to the loan table, and to JSON through Gson names equal to the column names.
 * It links to a user, to three fund accounts kept in separate columns, and to a reminder. ORMLite
 * stores each link as an id column on its transient object, and a parallel id string carries each
 * one in JSON. updateForeignId flattens all five links into their strings and clears the objects;
 * restoreForeignId rebuilds id-only objects from the strings. The two calls must therefore
 * alternate.
 */
package com.lormevio.accounting.db;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.ServerConfig;

import java.util.Date;

/**
 * 借贷Entity
 */
@DatabaseTable(tableName = ServerConfig.TABLE_LOAN)
public class LoanOwed implements IForeign {

    /**
     * The loan id is the primary key, and the same string is the JSON key.
     */
    public static final String C_LOAN_ID = "loanid";

    public static final String C_TYPE = "itype";

    public static final String C_LENDER = "lender";

    public static final String C_MONEY = "jmoney";

    public static final String C_BORROW_DATE = "cborrowdate";

    public static final String C_END_DATE = "cenddate";

    public static final String C_RATE = "rate";

    public static final String C_INTEREST_TYPE = "interesttype";

    public static final String C_IS_END = "iend";

    public static final String C_MEMO = "cmemo";

    public static final String C_UPDATE_TIME = "cwritedate";

    public static final String C_VERSION = "iversion";

    public static final String C_OPERATOR_TYPE = "operatortype";

    public static final String C_USER_ID = "cuserid";

    /**
     * The three fund-account constants name separate columns, so the same FundAccount can appear
     * in more than one of them.
     */
    public static final String C_THIS_FUND_ID = "cthefundid";

    public static final String C_TARGET_FUND_ID = "ctargetfundid";

    public static final String C_END_TARGET_FUND_ID = "cetargetfundid";

    public static final String C_REMIND_ID = "cremindid";

    /**
     * 借贷id
     */
    @SerializedName(C_LOAN_ID)
    @DatabaseField(columnName = C_LOAN_ID, id = true)
    private String loanId;

    /**
     * 0借出 1欠款
     */
    @SerializedName(C_TYPE)
    @DatabaseField(columnName = C_TYPE)
    private int type;

    /**
     * 借款人/出借人
     */
    @SerializedName(C_LENDER)
    @DatabaseField(columnName = C_LENDER)
    private String lenderOrBorrower;

    /**
     * 金额
     */
    @SerializedName(C_MONEY)
    @DatabaseField(columnName = C_MONEY)
    private double loanOwedMoney;

    /**
     * 借贷日期
     */
    @SerializedName(C_BORROW_DATE)
    @DatabaseField(columnName = C_BORROW_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date loanOwedDate;

    /**
     * 结清日期
     */
    @SerializedName(C_END_DATE)
    @DatabaseField(columnName = C_END_DATE, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd")
    private Date endDate;

    /**
     * 利率
     */
    @SerializedName(C_RATE)
    @DatabaseField(columnName = C_RATE)
    private double rate;

    /**
     * 是否计息
     */
    @SerializedName(C_INTEREST_TYPE)
    @DatabaseField(columnName = C_INTEREST_TYPE)
    private int isInterest;

    /**
     * 是否已结清
     */
    @SerializedName(C_IS_END)
    @DatabaseField(columnName = C_IS_END)
    private int isEnd;

    /**
     * 备注
     */
    @SerializedName(C_MEMO)
    @DatabaseField(columnName = C_MEMO)
    private String memo;

    /**
     * 数据修改时间
     */
    @SerializedName(C_UPDATE_TIME)
    @DatabaseField(columnName = C_UPDATE_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date writeDate;

    /**
     * 数据版本
     */
    @SerializedName(C_VERSION)
    @DatabaseField(columnName = C_VERSION)
    private long version;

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
     * 借贷资金账户
     */
    @DatabaseField(columnName = C_THIS_FUND_ID, foreign = true, foreignAutoRefresh = true)
    private transient FundAccount thisFund;

    /**
     * This and the two id strings below are JSON-only copies of the fund-account ids, read through
     * FundAccount.getFundId.
     */
    @SerializedName(C_THIS_FUND_ID)
    private String thisFundId;

    /**
     * 转出/转入账户
     */
    @DatabaseField(columnName = C_TARGET_FUND_ID, foreign = true, foreignAutoRefresh = true)
    private transient FundAccount targetFund;

    @SerializedName(C_TARGET_FUND_ID)
    private String targetFundId;

    /**
     * 结清时的转出/转入账户
     */
    @DatabaseField(columnName = C_END_TARGET_FUND_ID, foreign = true, foreignAutoRefresh = true)
    private transient FundAccount eTargetFund;

    @SerializedName(C_END_TARGET_FUND_ID)
    private String eTargetFundId;

    /**
     * 提醒
     */
    @DatabaseField(columnName = C_REMIND_ID, foreign = true, foreignAutoRefresh = true)
    private transient Remind remind;

    @SerializedName(C_REMIND_ID)
    private String remindId;

    /**
     * ORMLite needs this no-argument constructor to create loaded rows.
     */
    public LoanOwed() {
    }

    public String getLoanId() {
        return loanId;
    }

    public void setLoanId(String loanId) {
        this.loanId = loanId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLenderOrBorrower() {
        return lenderOrBorrower;
    }

    public void setLenderOrBorrower(String lenderOrBorrower) {
        this.lenderOrBorrower = lenderOrBorrower;
    }

    public double getLoanOwedMoney() {
        return loanOwedMoney;
    }

    public void setLoanOwedMoney(double loanOwedMoney) {
        this.loanOwedMoney = loanOwedMoney;
    }

    public Date getLoanOwedDate() {
        return loanOwedDate;
    }

    public void setLoanOwedDate(Date loanOwedDate) {
        this.loanOwedDate = loanOwedDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * rate and isInterest have getters only; ORMLite or Gson fill them through the fields.
     */
    public double getRate() {
        return rate;
    }

    public int getIsInterest() {
        return isInterest;
    }

    public int getIsEnd() {
        return isEnd;
    }

    /**
     * Takes any int unchecked; getIsEnd returns exactly what was stored.
     */
    public void setIsEnd(int isEnd) {
        this.isEnd = isEnd;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * This field, the two target funds and the reminder all use foreignAutoRefresh. One LoanOwed
     * load can therefore trigger up to four extra lookups, one per non-null link. user is not
     * refreshed and holds only its id.
     */
    public FundAccount getThisFund() {
        return thisFund;
    }

    public void setThisFund(FundAccount thisFund) {
        this.thisFund = thisFund;
    }

    public FundAccount getTargetFund() {
        return targetFund;
    }

    public void setTargetFund(FundAccount targetFund) {
        this.targetFund = targetFund;
    }

    /**
     * This accessor pair reads and writes eTargetFund; callers must use these exact method names.
     */
    public FundAccount geteTargetFund() {
        return eTargetFund;
    }

    public void seteTargetFund(FundAccount eTargetFund) {
        this.eTargetFund = eTargetFund;
    }

    /**
     * Has no setter; it is filled by ORMLite on load or by restoreForeignId.
     */
    public Remind getRemind() {
        return remind;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Date getWriteDate() {
        return writeDate;
    }

    public void setWriteDate(Date writeDate) {
        this.writeDate = writeDate;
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
        thisFundId = thisFund == null ? null : thisFund.getFundId();
        targetFundId = targetFund == null ? null : targetFund.getFundId();
        eTargetFundId = eTargetFund == null ? null : eTargetFund.getFundId();
        // For example, with thisFund set and targetFund null, thisFundId takes thisFund's id and
        // targetFundId becomes null.
        remindId = remind == null ? null : remind.getRemindId();
        user = null;
        thisFund = null;
        targetFund = null;
        eTargetFund = null;
        // With all five objects cleared, a second call before restoreForeignId would overwrite
        // every id with null.
        remind = null;
    }

    @Override
    public void restoreForeignId() {
        // Rebuilt objects carry only their id.
        user = userId == null ? null : new User(userId);
        thisFund = thisFundId == null ? null : new FundAccount(thisFundId);
        targetFund = targetFundId == null ? null : new FundAccount(targetFundId);
        // Each FundAccount built here is a separate object even when two ids are equal, so a
        // change made through one is not seen through the other.
        eTargetFund = eTargetFundId == null ? null : new FundAccount(eTargetFundId);
        remind = remindId == null ? null : new Remind(remindId);
    }
}
