package com.youyu.yysharelib;

import android.content.Intent;

/**
 * STAND-IN for the yysharelib share SDK's result handler (not served by any registry). The real
 * one turns a WeChat/QQ activity result into Callback.onResult(code, result) with result 0 success,
 * 1 cancelled, 2 error. This stand-in never starts a share, so no result of its own ever arrives:
 * it keeps the last activity result it is given and calls back nothing.
 */
public final class ShareHandler {
    static int lastRequestCode;
    static int lastResultCode;

    private ShareHandler() {
    }

    public static synchronized void onActivityResult(int requestCode, int resultCode, Intent data, Callback callback) {
        lastRequestCode = requestCode;
        lastResultCode = resultCode;
    }

    public interface Callback {
        void onResult(int code, int resultCode);
    }
}
