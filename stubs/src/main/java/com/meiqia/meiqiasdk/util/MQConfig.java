package com.meiqia.meiqiasdk.util;

import android.content.Context;

import com.meiqia.core.callback.OnInitCallback;

/**
 * STAND-IN for the Meiqia customer-service chat SDK's MQConfig (not served by any registry). init
 * keeps the app key, contacts no server and reports failure through the callback, since no chat
 * client id can be had without the service.
 */
public final class MQConfig {
    public static boolean isShowClientAvatar;
    static String appKey;

    private MQConfig() {
    }

    public static void init(Context context, String appKey, OnInitCallback callback) {
        MQConfig.appKey = appKey;
        if (callback != null) {
            callback.onFailure(-1, "Meiqia stand-in: no customer-service server");
        }
    }
}
