package com.lormevio.accounting.event;

/**
 * 打开侧边栏
 */
public class DrawerOpenEvent {
}
