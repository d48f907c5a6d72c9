/*
 * Implements Tinker's log interface by formatting each message and forwarding it at the matching
 * android.util.Log level. printErrStackTrace goes to error level with the throwable attached.
 */
package com.lormevio.accounting.tinker.util;

import android.util.Log;

import com.tencent.tinker.lib.util.TinkerLog;

/**
 * Sends Tinker's log lines to {@link android.util.Log}; messages are printf-style.
 */
public class TinkerLogger implements TinkerLog.TinkerLogImp {

    /**
     * With no args the message is returned untouched, so a message containing a literal % is never
     * passed to String.format, which could throw on it.
     */
    private static String format(String msg, Object... args) {
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }

    @Override
    public void v(String tag, String msg, Object... args) {
        Log.v(tag, format(msg, args));
    }

    @Override
    public void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    @Override
    public void w(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    @Override
    public void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    @Override
    public void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    @Override
    public void printErrStackTrace(String tag, Throwable tr, String format, Object... args) {
        Log.e(tag, format(format, args), tr);
    }
}
