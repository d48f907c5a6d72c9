/*
 * Plain holder for three parts of the banner configuration: one home ad, a list of carousel pages
 * and a list of pop-up ads. There are no setters, so values arrive only through the parser writing
 * the fields directly.
 */
package com.lormevio.accounting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告配置（首页广告、轮播图、弹窗），由Gson从BANNER_URL的响应读出
 */
public class BannerData {
    /**
     * Unlike the lists, this has no starting value, so it stays null when the response has no home
     * ad; check for null before reading its state.
     */
    private BannerInfo bannerInfo;
    /**
     * Start empty so a response without the list reads as no items.
     */
    private List<Banner> items = new ArrayList<>();
    /**
     * Starts empty for the same reason as items, so a response without pop-ups reads as none.
     */
    private List<BannerPopup> popups = new ArrayList<>();

    public BannerInfo getBannerInfo() {
        return bannerInfo;
    }

    public List<Banner> getItems() {
        return items;
    }

    public List<BannerPopup> getPopups() {
        return popups;
    }

    /**
     * 轮播图的一页
     */
    public static class Banner {
        private String title;
        private String imageUrl;
        private String url;

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * 首页广告；state为"0"时不显示
     */
    public static class BannerInfo {
        private String imageUrl;
        private String linkUrl;
        private String state;

        public String getImageUrl() {
            return imageUrl;
        }

        public String getLinkUrl() {
            return linkUrl;
        }

        public String getState() {
            return state;
        }
    }

    /**
     * 弹窗广告
     */
    public static class BannerPopup {
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
