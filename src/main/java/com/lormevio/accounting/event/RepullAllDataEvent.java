/*
 * Immutable result of pulling all data again, carrying the status code and an accompanying
 * message.
 */
package com.lormevio.accounting.event;

/**
 * 重新拉取数据的结果 code: 1成功 -5555登录过期 其他失败
 */
public class RepullAllDataEvent {
    public final int code;
    public final String message;

    public RepullAllDataEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
