/*
 * ORMLite entity mapping one reminder row. The table name comes from ServerConfig, and each column
 * name is a public constant, so queries can use the same strings as the annotations. The id column
 * is the primary key. The user is a foreign field, so the row stores only the user's id and a
 * loaded user object carries just that id. Apart from the empty constructor that ORMLite needs to
 * build rows, the class exposes only getters.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.ServerConfig;

/**
 * 旧版本的记账提醒Entity（该表已失效）
 */
@DatabaseTable(tableName = ServerConfig.TABLE_ACCOUNT_REMIND)
public class AccountRemind {

    public static final String C_ID = "id";

    public static final String C_TIME = "ctime";

    public static final String C_DAY_CYCLE = "idaycycle";

    public static final String C_SWITCH_STATUS = "iswitchstatus";

    public static final String C_USER_ID = "cuserid";

    /**
     * id
     */
    @DatabaseField(columnName = C_ID, id = true)
    private String id;

    /**
     * 提醒时间 HH:mm
     */
    @DatabaseField(columnName = C_TIME)
    private String time;

    /**
     * 周期
     */
    @DatabaseField(columnName = C_DAY_CYCLE)
    private int dayCycle;

    /**
     * 1开启 0关闭
     */
    @DatabaseField(columnName = C_SWITCH_STATUS)
    private int switchStatus;

    /**
     * 用户
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true)
    private User user;

    public AccountRemind() {
    }

    public String getTime() {
        return time;
    }

    public int getDayCycle() {
        return dayCycle;
    }

    public int getSwitchStatus() {
        return switchStatus;
    }

    public User getUser() {
        return user;
    }

}
