/*
 * Stores one search string typed by a user in a local ORMLite table, keyed by a database-generated
 * id and tied to its user through a foreign id column. It has no Gson annotations or foreign-id
 * helpers, and its user field is not transient.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.ServerConfig;

/**
 * 搜索记录Entity
 */
@DatabaseTable(tableName = ServerConfig.TABLE_SEARCH_HISTORY)
public class SearchHistory {

    public static final String C_ID = "id";

    public static final String C_SEARCH_STR = "csearchstr";

    public static final String C_DATE = "cdate";

    public static final String C_USER_ID = "cuserid";

    /**
     * id
     */
    @DatabaseField(columnName = C_ID, generatedId = true)
    private Long id;

    /**
     * 搜索内容
     */
    @DatabaseField(columnName = C_SEARCH_STR)
    private String searchStr;

    /**
     * 搜索时间
     */
    @DatabaseField(columnName = C_DATE)
    private long date;

    /**
     * 用户
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true)
    private User user;

    public SearchHistory() {
    }

    public String getSearchStr() {
        return searchStr;
    }

    public void setSearchStr(String searchStr) {
        this.searchStr = searchStr;
    }

    /**
     * Kept as a raw long column, not as formatted text like the dates in the other entities.
     */
    public void setDate(long date) {
        this.date = date;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

}
