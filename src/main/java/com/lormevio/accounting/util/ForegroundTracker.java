/*
 * Tracks whether any of the app's activities is visible by counting starts minus stops through
 * lifecycle callbacks, and records the elapsed-realtime moment that count falls to zero. register
 * must run before isInForeground or getBackgroundDuration, since both read the single instance
 * directly.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    private static ForegroundTracker instance;
    private int startedCount = 0;
    private long stoppedTime;
    
    private ForegroundTracker() {
    }
    
    /**
     * Only the first call registers; later calls, even with another Application, are ignored.
     */
    public static void register(Application application) {
        if (instance == null) {
            instance = new ForegroundTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }
    
    public static boolean isInForeground() {
        return instance.startedCount > 0;
    }
    
    /**
     * Milliseconds since the last moment all activities stopped, counting deep sleep because
     * elapsedRealtime does; it is 0 while any activity is started or before the first full stop.
     */
    public static long getBackgroundDuration() {
        return instance.stoppedTime > 0 ? SystemClock.elapsedRealtime() - instance.stoppedTime : 0;
    }
    
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    
    }
    
    @Override
    public void onActivityStarted(Activity activity) {
        startedCount += 1;
        // Clearing the timestamp makes the background duration read 0 as soon as an activity
        // starts again.
        stoppedTime = 0;
    }
    
    @Override
    public void onActivityResumed(Activity activity) {
    
    }
    
    @Override
    public void onActivityPaused(Activity activity) {
    
    }
    
    @Override
    public void onActivityStopped(Activity activity) {
        startedCount -= 1;
        // Uses <= 0 so the timestamp is still set if the count ever drops below zero.
        if (startedCount <= 0) {
            stoppedTime = SystemClock.elapsedRealtime();
        }
    }
    
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    
    }
    
    @Override
    public void onActivityDestroyed(Activity activity) {
    
    }
}
