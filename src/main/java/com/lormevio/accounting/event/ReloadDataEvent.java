package com.lormevio.accounting.event;

/**
 * 重新加载数据
 */
public class ReloadDataEvent {
}
