/*
 * Immutable result of clearing all data, carrying the status code and an accompanying message.
 */
package com.lormevio.accounting.event;

/**
 * 清空数据的结果 code: 1成功 -5555登录过期 其他失败
 */
public class CleanAllDataEvent {
    public final int code;
    public final String message;

    public CleanAllDataEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
