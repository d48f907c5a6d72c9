package com.lormevio.accounting.event;

/**
 * 皮肤已下载/应用
 */
public class SkinChangedEvent {
}
