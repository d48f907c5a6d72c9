/*
 * Per-user local settings stored by ORMLite as one row keyed by user id. It holds the lock
 * password and whether the lock is on, the last export email, and the version offline data was
 * merged to. It also holds the sign-in tree's images, time and day count, and the current book. No
 * field has a Gson name, so the class is not laid out for JSON the way UserCharge is. The current
 * book is the only foreign field; the rest are plain columns read and written through the getters
 * and setters.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.ServerConfig;

/**
 * 用户扩展信息Entity（不同步）
 */
@DatabaseTable(tableName = ServerConfig.TABLE_USER_EXTRA)
public class UserExtra {

    /**
     * Column names used by the DatabaseField annotations below, also available for building
     * queries against this table.
     */
    public static final String C_USER_ID = "cuserid";

    public static final String C_LOCK_PWD = "clockpwd";

    public static final String C_LOCK_PWD_STATE = "ilockpwdstate";

    public static final String C_LOCK_PWD_SHOW_PATH = "ilockpwdshowpath";

    public static final String C_LAST_EMAIL = "clastemail";

    public static final String C_OFFLINE_SYNC_VER = "iofflinesyncver";

    public static final String C_TREE_URL = "treeurl";

    public static final String C_TREE_GIF_URL = "treegifurl";

    public static final String C_TREE_TIME = "treetime";

    public static final String C_TREE_DAYS = "treedays";

    public static final String C_LAST_REPLY_DATE = "lastReplyDate";

    public static final String C_CUR_BOOKS_TYPE = "ccurbooksid";

    /**
     * 用户id
     */
    @DatabaseField(columnName = C_USER_ID, id = true)
    private String userId;

    /**
     * 手势/数字锁密码
     */
    @DatabaseField(columnName = C_LOCK_PWD)
    private String lockPwd;

    /**
     * 锁是否开启 1开启 0关闭
     */
    @DatabaseField(columnName = C_LOCK_PWD_STATE)
    private int lockPwdState;

    /**
     * 是否显示手势轨迹
     */
    @DatabaseField(columnName = C_LOCK_PWD_SHOW_PATH)
    private int lockPwdShowPath;

    /**
     * 上次导出数据用的邮箱
     */
    @DatabaseField(columnName = C_LAST_EMAIL)
    private String lastEmail;

    /**
     * 未登录时数据合并到的版本
     */
    @DatabaseField(columnName = C_OFFLINE_SYNC_VER)
    private long offLineSyncVer;

    /**
     * 签到树图片
     */
    @DatabaseField(columnName = C_TREE_URL)
    private String treeUrl;

    /**
     * 签到树动画
     */
    @DatabaseField(columnName = C_TREE_GIF_URL)
    private String treeGifUrl;

    /**
     * 签到树更新时间
     */
    @DatabaseField(columnName = C_TREE_TIME)
    private String treeTime;

    /**
     * 连续签到天数
     */
    @DatabaseField(columnName = C_TREE_DAYS)
    private int treeDays;

    /**
     * 最后一次反馈回复时间
     */
    @DatabaseField(columnName = C_LAST_REPLY_DATE, defaultValue = "0")
    private String lastReplyDate;

    /**
     * 当前账本
     */
    @DatabaseField(columnName = C_CUR_BOOKS_TYPE, foreign = true, foreignAutoRefresh = true)
    private BooksType curBooksType;

    /**
     * ORMLite creates queried rows through this constructor.
     */
    public UserExtra() {
    }

    public UserExtra(String userId) {
        this.userId = userId;
    }

    /**
     * Takes only the user's id, so user must not be null. A new row starts with lock state 0, no
     * password and offline version 0.
     */
    public UserExtra(User user) {
        this.userId = user.getUserId();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * foreignAutoRefresh loads the whole BooksType when the row is queried; saving stores only
     * that book's id in the ccurbooksid column.
     */
    public BooksType getCurBooksType() {
        return curBooksType;
    }

    public void setCurBooksType(BooksType curBooksType) {
        this.curBooksType = curBooksType;
    }

    public String getLockPwd() {
        return lockPwd;
    }

    public void setLockPwd(String lockPwd) {
        this.lockPwd = lockPwd;
    }

    public int getLockPwdState() {
        return lockPwdState;
    }

    /**
     * 1 means the lock is on and 0 off, per the field's comment; other values are not checked.
     */
    public void setLockPwdState(int lockPwdState) {
        this.lockPwdState = lockPwdState;
    }

    public int getLockPwdShowPath() {
        return lockPwdShowPath;
    }

    public String getLastEmail() {
        return lastEmail;
    }

    public void setLastEmail(String lastEmail) {
        this.lastEmail = lastEmail;
    }

    public long getOffLineSyncVer() {
        return offLineSyncVer;
    }

    public void setOffLineSyncVer(long offLineSyncVer) {
        this.offLineSyncVer = offLineSyncVer;
    }

    public String getTreeUrl() {
        return treeUrl;
    }

    public void setTreeUrl(String treeUrl) {
        this.treeUrl = treeUrl;
    }

    public String getTreeGifUrl() {
        return treeGifUrl;
    }

    public void setTreeGifUrl(String treeGifUrl) {
        this.treeGifUrl = treeGifUrl;
    }

    /**
     * Kept as the raw string it was stored as; nothing here parses it.
     */
    public String getTreeTime() {
        return treeTime;
    }

    public void setTreeTime(String treeTime) {
        this.treeTime = treeTime;
    }

    public int getTreeDays() {
        return treeDays;
    }

    public void setTreeDays(int treeDays) {
        this.treeDays = treeDays;
    }

}
