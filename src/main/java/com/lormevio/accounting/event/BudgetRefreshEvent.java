package com.lormevio.accounting.event;

/**
 * 刷新预算
 */
public class BudgetRefreshEvent {
}
