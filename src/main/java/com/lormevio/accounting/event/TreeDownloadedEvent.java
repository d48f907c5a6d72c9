package com.lormevio.accounting.event;

/**
 * 签到树图片已下载
 */
public class TreeDownloadedEvent {
}
