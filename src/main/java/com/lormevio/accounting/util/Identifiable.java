package com.lormevio.accounting.util;

/**
 * 唯一标识接口
 */

public interface Identifiable {
    /**
     * 获得id
     *
     * @return id
     */
    int getId();

    /**
     * 获得名字
     *
     * @return 名字
     */
    String getName();
}
