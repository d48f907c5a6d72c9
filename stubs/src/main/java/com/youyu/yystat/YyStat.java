package com.youyu.yystat;

import android.app.Application;

import com.youyu.yystat.event.StatEvent;

/**
 * STAND-IN for the yystat statistics SDK's entry point (not served by any registry). init keeps the
 * start event it is given; nothing is sent anywhere.
 */
public final class YyStat {
    static StatEvent startEvent;

    private YyStat() {
    }

    public static synchronized void init(Application application, StatEvent event) {
        startEvent = event;
    }
}
