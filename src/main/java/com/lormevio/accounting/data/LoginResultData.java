/*
 * Models the login reply: a result code and description, returned through Identifiable as getId()
 * and getName(), plus a LoginResult. The LoginResult holds the app id, the access token, the user
 * and lists of fund accounts, bills, book types, bill types, members and book-to-bill links.
 * Fields are package-private, and Gson @SerializedName annotations map the JSON keys that differ
 * from the field names.
 */
package com.lormevio.accounting.data;

import com.lormevio.accounting.db.BillType;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBill;
import com.lormevio.accounting.util.Identifiable;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@JsonObject
public class LoginResultData implements Identifiable {

    int code;
    String desc;
    LoginResult results;

    @Override
    public int getId() {
        return code;
    }

    /**
     * Only code, desc and results have setters; the nested result has getters only.
     */
    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String getName() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public LoginResult getResults() {
        return results;
    }

    public void setResults(LoginResult results) {
        this.results = results;
    }

    @Override
    public String toString() {
        return "LoginResultObject{" +
                "code=" + code +
                ", desc='" + desc + '\'' +
                ", results=" + results +
                '}';
    }

    @JsonObject
    public static class LoginResult {
        String appId;
        String accessToken;
        List<FundAccount> fundInfo;
        List<UserBill> userBill;
        /**
         * Gson reads these lists from the keys "bookType", "bk_bill_type" and "bk_member" rather
         * than from the field names.
         */
        @SerializedName("bookType")
        List<BooksType> booksType;
        @SerializedName("bk_bill_type")
        List<BillType> billType;
        @SerializedName("bk_member")
        List<Member> members;
        User user;
        // key: CBOOKSID, 账本ID
        // key: IBILLID, 流水ID
        @SerializedName("bookBillArray")
        List<BookBillRef> bookBillArray;

        public String getAppId() {
            return appId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public List<FundAccount> getFundInfo() {
            return fundInfo;
        }

        public List<UserBill> getUserBill() {
            return userBill;
        }

        public List<BooksType> getBooksType() {
            return booksType;
        }

        public List<Member> getMembers() {
            return members;
        }

        public User getUser() {
            return user;
        }

        public List<BillType> getBillType() {
            return billType;
        }

        public List<BookBillRef> getBookBillArray() {
            return bookBillArray;
        }

        /**
         * Prints only appId, accessToken, fundInfo, userBill and user; the book types, bill types,
         * members and bookBillArray are left out.
         */
        @Override
        public String toString() {
            return "Result{" +
                    "appId='" + appId + '\'' +
                    ", accessToken='" + accessToken + '\'' +
                    ", fundInfo=" + fundInfo +
                    ", userBill=" + userBill +
                    ", user=" + user +
                    '}';
        }
    }

    /**
     * Each entry links one book to one bill and is read from the upper-case keys "CBOOKSID" and
     * "IBILLID". Both ids are kept as strings and have getters only.
     */
    public static class BookBillRef {
        @SerializedName("CBOOKSID")
        String bookId;
        @SerializedName("IBILLID")
        String billId;

        public String getBookId() {
            return bookId;
        }

        public String getBillId() {
            return billId;
        }
    }
}
