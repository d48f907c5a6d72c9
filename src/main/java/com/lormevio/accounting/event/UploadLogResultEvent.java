/*
 * Immutable result of a log upload: a success flag plus an accompanying message.
 */
package com.lormevio.accounting.event;

/**
 * 上传日志的结果
 */
public class UploadLogResultEvent {
    public final boolean success;
    public final String message;

    public UploadLogResultEvent(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
