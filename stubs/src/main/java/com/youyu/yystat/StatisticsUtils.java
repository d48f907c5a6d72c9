package com.youyu.yystat;

import android.content.Context;

/**
 * STAND-IN for the yystat statistics SDK's StatisticsUtils (not served by any registry): events go
 * to the in-memory {@link StatAgent} stand-in; nothing leaves the app.
 */
public final class StatisticsUtils {

    private StatisticsUtils() {
    }

    public static void onEvent(Context context, String eventId, String label) {
        StatAgent.onEvent(context, eventId, label);
    }
}
