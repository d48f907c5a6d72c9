/*
 * Carries a sync exchange: a status code, a description, a sync version number and one list per
 * table, each bound to a bk_-prefixed JSON key. After Gson fills the lists, linkForeignKeys walks
 * thirteen of them and calls updateForeignId on every entity. It returns the same object, so the
 * call can be chained directly onto the decode. Calling linkForeignKeys before the lists are set
 * does nothing, because null lists are skipped. The users and billTypes lists are never walked.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.Budget;
import com.lormevio.accounting.db.CreditExtra;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.MemberCharge;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.TransferCycle;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.db.UserCharge;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SyncJsonObject {

    /**
     * Gson builds the object through the implicit no-argument constructor, so this initializer
     * runs first. A response without a code key therefore keeps 1, not 0.
     */
    @SerializedName("code")
    private int code = 1;
    @SerializedName("desc")
    private String description;
    /**
     * A long that is 0 when syncversion is absent from the JSON.
     */
    @SerializedName("syncversion")
    private long syncVersion;

    /**
     * Neither this list nor billTypes is touched by linkForeignKeys, so their entities keep
     * whatever state decoding gave them.
     */
    @SerializedName("bk_user")
    private List<User> users;
    @SerializedName("bk_bill_type")
    private List<BillType> billTypes;
    @SerializedName("bk_user_bill")
    private List<UserBill> userBills;
    @SerializedName("bk_user_charge")
    private List<UserCharge> userCharges;
    @SerializedName("bk_fund_info")
    private List<FundAccount> fundAccounts;
    @SerializedName("bk_charge_period_config")
    private List<AutoConfig> autoConfigs;
    @SerializedName("bk_user_budget")
    private List<Budget> budgets;
    @SerializedName("bk_books_type")
    private List<BooksType> booksTypes;
    @SerializedName("bk_member")
    private List<Member> members;
    @SerializedName("bk_member_charge")
    private List<MemberCharge> memberCharges;
    @SerializedName("bk_user_remind")
    private List<Remind> reminds;
    @SerializedName("bk_user_credit")
    private List<CreditExtra> creditExtras;
    @SerializedName("bk_loan")
    private List<LoanOwed> loans;
    @SerializedName("bk_credit_repayment")
    private List<CreditRepayment> creditRepayments;
    @SerializedName("bk_transfer_cycle")
    private List<TransferCycle> transferCycles;

    /**
     * Each block repeats one pattern: skip the list if it is null or empty, otherwise call
     * updateForeignId on each element in list order. The blocks run in a fixed order, from
     * userBills through transferCycles.
     */
    public SyncJsonObject linkForeignKeys() {
        // Example: if bk_user_bill was missing, userBills is null and this block is skipped; if it
        // held 3 bills, updateForeignId runs 3 times. A null element inside a list would throw a
        // NullPointerException here.
        if (userBills != null && userBills.size() > 0) {
            for (UserBill bill : userBills) {
                bill.updateForeignId();
            }
        }

        if (userCharges != null && userCharges.size() > 0) {
            for (UserCharge userCharge : userCharges) {
                userCharge.updateForeignId();
            }
        }

        if (fundAccounts != null && fundAccounts.size() > 0) {
            for (FundAccount fundAccount : fundAccounts) {
                fundAccount.updateForeignId();
            }
        }

        if (autoConfigs != null && autoConfigs.size() > 0) {
            for (AutoConfig config : autoConfigs) {
                config.updateForeignId();
            }
        }

        if (budgets != null && budgets.size() > 0) {
            for (Budget budget : budgets) {
                budget.updateForeignId();
            }
        }

        if (booksTypes != null && booksTypes.size() > 0) {
            for (BooksType booksType : booksTypes) {
                booksType.updateForeignId();
            }
        }
        if (members != null && members.size() > 0) {
            for (Member member : members) {
                member.updateForeignId();
            }
        }
        if (memberCharges != null && memberCharges.size() > 0) {
            for (MemberCharge memberCharge : memberCharges) {
                memberCharge.updateForeignId();
            }
        }

        if (reminds != null && reminds.size() > 0) {
            for (Remind remind : reminds) {
                remind.updateForeignId();
            }
        }

        if (creditExtras != null && creditExtras.size() > 0) {
            for (CreditExtra creditExtra : creditExtras) {
                creditExtra.updateForeignId();
            }
        }

        if (loans != null && loans.size() > 0) {
            for (LoanOwed loan : loans) {
                loan.updateForeignId();
            }
        }

        if (creditRepayments != null && creditRepayments.size() > 0) {
            for (CreditRepayment repayment : creditRepayments) {
                repayment.updateForeignId();
            }
        }

        if (transferCycles != null && transferCycles.size() > 0) {
            for (TransferCycle transferCycle : transferCycles) {
                transferCycle.updateForeignId();
            }
        }

        // Returning this lets a caller write the decode and the linking as one expression.
        return this;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * The desc accessors read and write the field named description, which is bound to the JSON
     * key "desc"; the setter's parameter is named message.
     */
    public String getDesc() {
        return description;
    }

    public void setDesc(String message) {
        this.description = message;
    }

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }

    public List<UserBill> getUserBills() {
        return userBills;
    }

    public void setUserBills(List<UserBill> userBills) {
        this.userBills = userBills;
    }

    public List<UserCharge> getUserCharges() {
        return userCharges;
    }

    public void setUserCharges(List<UserCharge> userCharges) {
        this.userCharges = userCharges;
    }

    public List<FundAccount> getFundAccounts() {
        return fundAccounts;
    }

    public void setFundAccounts(List<FundAccount> fundAccounts) {
        this.fundAccounts = fundAccounts;
    }

    public List<AutoConfig> getAutoConfigs() {
        return autoConfigs;
    }

    public void setAutoConfigs(List<AutoConfig> autoConfigs) {
        this.autoConfigs = autoConfigs;
    }

    public List<Budget> getBudgets() {
        return budgets;
    }

    public void setBudgets(List<Budget> budgets) {
        this.budgets = budgets;
    }

    /**
     * Holds the version number sent as syncversion; toString prints it under the label time.
     */
    public long getSyncVersion() {
        return syncVersion;
    }

    public void setSyncVersion(long syncVersion) {
        this.syncVersion = syncVersion;
    }

    public List<BillType> getBillTypes() {
        return billTypes;
    }

    public void setBillTypes(List<BillType> billTypes) {
        this.billTypes = billTypes;
    }

    public List<BooksType> getBooksTypes() {
        return booksTypes;
    }

    public void setBooksTypes(List<BooksType> booksTypes) {
        this.booksTypes = booksTypes;
    }

    public List<Member> getMembers() {
        return members;
    }

    public void setMembers(List<Member> members) {
        this.members = members;
    }

    public List<MemberCharge> getMemberCharges() {
        return memberCharges;
    }

    public void setMemberCharges(List<MemberCharge> memberCharges) {
        this.memberCharges = memberCharges;
    }

    public List<Remind> getReminds() {
        return reminds;
    }

    public void setReminds(List<Remind> reminds) {
        this.reminds = reminds;
    }

    public List<CreditExtra> getCreditExtras() {
        return creditExtras;
    }

    public void setCreditExtras(List<CreditExtra> creditExtras) {
        this.creditExtras = creditExtras;
    }

    public List<LoanOwed> getLoans() {
        return loans;
    }

    public void setLoans(List<LoanOwed> loans) {
        this.loans = loans;
    }

    public List<CreditRepayment> getCreditRepayments() {
        return creditRepayments;
    }

    public void setCreditRepayments(List<CreditRepayment> creditRepayments) {
        this.creditRepayments = creditRepayments;
    }

    public List<TransferCycle> getTransferCycles() {
        return transferCycles;
    }

    public void setTransferCycles(List<TransferCycle> transferCycles) {
        this.transferCycles = transferCycles;
    }

    /**
     * The output labels differ from the JSON keys, and the listing stops after reminds, so
     * creditExtras, loans, creditRepayments and transferCycles never appear in it.
     */
    @Override
    public String toString() {
        return "SyncJsonObject{" +
                "code=" + code +
                ", desc='" + description + '\'' +
                ", time=" + syncVersion +
                ", userList=" + users +
                ", billTypeList=" + billTypes +
                ", userBillList=" + userBills +
                ", userChargeList=" + userCharges +
                ", fundAccountList=" + fundAccounts +
                ", autoConfigs=" + autoConfigs +
                ", budgets=" + budgets +
                ", booksTypes=" + booksTypes +
                ", members=" + members +
                ", memberCharges=" + memberCharges +
                ", reminds=" + reminds +
                '}';
    }
}
