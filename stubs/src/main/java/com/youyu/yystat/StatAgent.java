package com.youyu.yystat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the yystat statistics SDK's StatAgent (not served by any registry). It keeps what it
 * is given in memory and sends nothing anywhere.
 */
public final class StatAgent {
    /** Events as "eventId|label", oldest first. */
    static final List<String> events = new ArrayList<>();
    static String userId;
    static boolean exited;

    private StatAgent() {
    }

    public static synchronized void onEvent(Context context, String eventId, String label) {
        events.add(eventId + "|" + label);
    }

    public static synchronized void setUserId(Context context, String id, String extra) {
        userId = id;
    }

    public static synchronized void onExit(Context context) {
        exited = true;
    }
}
