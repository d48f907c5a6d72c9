package com.lormevio.accounting.event;

/**
 * 刷新广告
 */
public class BannerRefreshEvent {
}
