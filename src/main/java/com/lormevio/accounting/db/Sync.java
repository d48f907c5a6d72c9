/*
 * Logs one sync attempt per row: the version time it reached, a result code and the user, whose id
 * ORMLite stores in the uid column. The time is stored as millisecond text, and the database
 * generates the id.
 */
package com.lormevio.accounting.db;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lormevio.accounting.util.ServerConfig;

import java.util.Date;

/**
 * 同步记录Entity
 */
@DatabaseTable(tableName = ServerConfig.TABLE_SYNC)
public class Sync {

    public static final String C_ID = "id";

    public static final String C_TIME = "time";

    public static final String C_TYPE = "type";

    public static final String C_USER_ID = "uid";

    /**
     * id
     */
    @DatabaseField(columnName = C_ID, generatedId = true)
    private Long id;

    /**
     * 同步到的版本（时间）
     */
    @DatabaseField(columnName = C_TIME, dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss.SSS")
    private Date time;

    /**
     * 0同步成功 其他为失败
     */
    @DatabaseField(columnName = C_TYPE)
    private int type;

    /**
     * 用户
     */
    @DatabaseField(columnName = C_USER_ID, foreign = true)
    private User user;

    public Sync() {
    }

    /**
     * Leaves id null so the database assigns it on insert.
     */
    public Sync(Date time, User user, int type) {
        this.time = time;
        this.user = user;
        this.type = type;
    }

    public Date getTime() {
        return time;
    }

}
