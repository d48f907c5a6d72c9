package com.youyu.yysharelib;

/**
 * STAND-IN for the yysharelib share SDK (share to WeChat/QQ; not served by any registry). init keeps
 * the app ids and keys it is given; nothing is registered with WeChat or QQ.
 */
public final class ShareManager {
    static String packageName;
    static String wxAppId;
    static String wxAppSecret;
    static String qqAppId;
    static String qqAppKey;

    private ShareManager() {
    }

    public static synchronized void init(String packageName, String wxAppId, String wxAppSecret, String qqAppId, String qqAppKey) {
        ShareManager.packageName = packageName;
        ShareManager.wxAppId = wxAppId;
        ShareManager.wxAppSecret = wxAppSecret;
        ShareManager.qqAppId = qqAppId;
        ShareManager.qqAppKey = qqAppKey;
    }
}
