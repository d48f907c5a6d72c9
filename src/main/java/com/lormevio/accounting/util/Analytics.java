package com.lormevio.accounting.util;

import android.app.Activity;
import android.content.Context;

import com.youyu.yystat.StatAgent;

/**
 * Event and page statistics of the app, reported through the yystat agent.
 */
public final class Analytics {
    private static final Logger logger = new Logger("Analytics");

    private Analytics() {
    }

    public static void onEvent(Context context, String eventId, String label) {
        StatAgent.onEvent(context, eventId, label);
    }

    /**
     * An event with one key/value attribute; the attribute goes into the label as "label|key=value".
     */
    public static void onEvent(Context context, String eventId, String label, String key, Object value) {
        StatAgent.onEvent(context, eventId, label + "|" + key + "=" + value);
    }

    public static void onResume(Activity activity) {
        logger.d("page start %s", activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        logger.d("page end %s", activity.getClass().getSimpleName());
    }
}
