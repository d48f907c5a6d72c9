/*
 * Wraps a server reply as a result code, a description and the whole JSON object, and names the
 * codes that getCode() can be compared with. An instance is either built empty and filled through
 * the setters, or filled in one step from a JSONObject by the second constructor.
 */
package com.lormevio.accounting.data;

import org.json.JSONObject;

public class ApiResponse {

    private int code;//调用结果代码，参考错误码处理
    private String desc;
    /**
     * 成功
     */
    public static final int CODE_SUCCESS = 10000;

    /**
     * session失效,需要重新login
     */
    public static final int CODE_SESSION_INVALID = 9001;
    /**
     * 签名校验失败
     */
    public static final int CODE_SIGN_ERROR = 9002;
    /**
     * app_token 过期
     */
    public static final int CODE_TOKEN_EXPIRED = 9003;
    /**
     * 用户帐号不存在/密码错误
     */
    public static final int CODE_ACCOUNT_ERROR = 9004;
    /**
     * 帐号被锁定
     */
    public static final int CODE_ACCOUNT_LOCKED = 9005;
    /**
     * 版本过低,需要升级
     */
    public static final int CODE_VERSION_ERROR = 9006;
    /**
     * 帐号已在其他设备登录
     */
    public static final int CODE_FORBIDDEN = 9007;
    /**
     * 服务器开小差去了,请稍后重试
     */
    public static final int CODE_SERVER_ERROR = 9009;
    /**
     * 用户不存在
     */
    public static final int CODE_USER_NOT_FOUND = 10001;
    /**
     * 账本不存在
     */
    public static final int CODE_BOOK_NOT_FOUND = 10002;
    /**
     * 流水不存在
     */
    public static final int CODE_BILL_NOT_FOUND = 10003;
    /**
     * 权限错误
     */
    public static final int CODE_NO_PERMISSION = 10004;

    /**
     * OK
     */
    public static final int CODE_OK = 10000;


    /**
     * Holds the entire parsed reply rather than a nested payload, so callers read any further keys
     * from it.
     */
    private JSONObject data;

    public ApiResponse() {
    }

    /**
     * Uses optInt for "code", so a reply without that key, or with a non-numeric value, gets code
     * 0, which matches none of the constants. The JSONObject passed in must not be null, since its
     * methods are called directly.
     */
    public ApiResponse(JSONObject json) {
        setCode(json.optInt("code"));
        setDesc(json.optString("desc"));
        setData(json);
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * Compare with CODE_SUCCESS or CODE_OK; both are 10000.
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
