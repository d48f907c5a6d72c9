package com.lormevio.accounting.util;

import android.content.Context;

import java.util.Date;

/**
 * Preference and date helpers used by ServerConfig and ChartDataUtil; the preferences are the same
 * store as {@link AppUtils}'.
 */
public final class Utility {

    private Utility() {
    }

    public static String getSharedPreference(Context context, String key) {
        return AppUtils.getPreference(context, key);
    }

    public static void setSharedPreference(Context context, String key, String value) {
        AppUtils.putPreference(context, key, value);
    }

    public static int daysBetween(Date start, Date end) {
        return AppUtils.daysBetween(start, end);
    }
}
