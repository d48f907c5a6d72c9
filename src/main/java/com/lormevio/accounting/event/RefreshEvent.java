package com.lormevio.accounting.event;

/**
 * 刷新
 */
public class RefreshEvent {
}
