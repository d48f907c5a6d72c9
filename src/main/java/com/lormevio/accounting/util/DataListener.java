package com.lormevio.accounting.util;

import com.lormevio.accounting.data.ApiResponse;

/**
 * 数据结果观察接口
 */

public interface DataListener {
    /**
     * 数据结果回调
     *
     * @param response 数据响应
     */
    void onResult(ApiResponse response);
}
