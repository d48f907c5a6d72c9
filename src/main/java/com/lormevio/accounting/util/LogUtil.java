/*
 * Logs debug lines under the caller's tag, and logs errors with their stack trace under the fixed
 * tag "LogUtil".
 */
package com.lormevio.accounting.util;

import android.util.Log;

/**
 * Tagged logging through {@link android.util.Log}.
 */
public class LogUtil {

    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void error(String msg, Throwable tr) {
        Log.e("LogUtil", msg, tr);
    }
}
