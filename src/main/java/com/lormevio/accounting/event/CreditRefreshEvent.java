package com.lormevio.accounting.event;

/**
 * 刷新信用卡
 */
public class CreditRefreshEvent {
}
