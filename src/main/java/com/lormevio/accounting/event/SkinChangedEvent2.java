package com.lormevio.accounting.event;

/**
 * 设置里切换了皮肤
 */
public class SkinChangedEvent2 {
}
