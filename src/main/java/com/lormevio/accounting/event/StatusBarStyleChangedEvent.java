package com.lormevio.accounting.event;

/**
 * 设置里切换了透明状态栏
 */
public class StatusBarStyleChangedEvent {
}
