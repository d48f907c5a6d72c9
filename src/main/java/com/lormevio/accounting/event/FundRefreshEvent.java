package com.lormevio.accounting.event;

/**
 * 刷新资金账户
 */
public class FundRefreshEvent {
}
