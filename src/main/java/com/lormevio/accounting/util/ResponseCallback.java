package com.lormevio.accounting.util;

import okhttp3.ResponseBody;

/**
 * 请求回调接口
 */

public interface ResponseCallback<T extends Identifiable> {
    /**
     * 成功处理
     *
     * @param response 请求成功后返回的数据
     */
    void onSuccess(T response);

    /**
     * 失败处理
     *
     * @param e 失败错误
     */
    void onFailure(Exception e);

    /**
     * 解析返回值
     *
     * @param response 返回值
     * @return T
     * @throws Exception 异常错误
     */
    T parseResponse(ResponseBody response) throws Exception;
}
