package com.lormevio.accounting.db;

/**
 * 同步用：外键对象与其id字段之间的转换
 */
public interface IForeign {

    /**
     * 把外键对象的id写进用于JSON的id字段（上传前）
     */
    void updateForeignId();

    /**
     * 由JSON里的id字段重建外键对象（下载后）
     */
    void restoreForeignId();
}
