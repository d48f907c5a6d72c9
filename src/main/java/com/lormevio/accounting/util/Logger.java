/*
 * Each instance logs under one tag fixed at construction, which is "JZ" with the no-argument
 * constructor. Every level has a plain overload, a Throwable overload and a format-argument
 * overload.
 */
package com.lormevio.accounting.util;

import android.util.Log;

/**
 * Thin wrapper over {@link android.util.Log}. Messages with arguments are printf-style
 * ({@link String#format}); a single Throwable argument is logged with its stack trace.
 */
public class Logger {
    private static final String DEFAULT_TAG = "JZ";
    private final String tag;

    public Logger() {
        this(DEFAULT_TAG);
    }

    public Logger(String tag) {
        this.tag = tag;
    }

    /**
     * With no arguments the message is returned untouched, so a "%" in it is harmless. With
     * arguments, a mismatched format throws IllegalFormatException.
     */
    private static String format(String msg, Object... args) {
        if (args == null || args.length == 0) {
            return msg;
        }
        return String.format(msg, args);
    }

    public void d(String msg) {
        Log.d(tag, msg);
    }

    /**
     * For a lone Throwable, Java picks this overload over the varargs one, so the stack trace is
     * logged instead of being used as a format argument.
     */
    public void d(String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public void d(String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public void info(String msg) {
        Log.i(tag, msg);
    }

    public void info(String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public void info(String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public void warn(String msg) {
        Log.w(tag, msg);
    }

    public void warn(String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public void warn(String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }

    public void error(String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public void error(String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }
}
