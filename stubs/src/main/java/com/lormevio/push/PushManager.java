package com.lormevio.push;

import android.content.Context;

/**
 * STAND-IN for the push service client (com.lormevio.push, not served by any registry). It keeps the
 * settings it is given and "registers" by setting a flag; it opens no connection and receives no
 * pushes.
 */
public final class PushManager {
    private static PushManager instance;

    private final Context context;
    private boolean debug;
    private String appId;
    private String appKey;
    private String channel;
    private boolean registered;

    private PushManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager(context);
        }
        return instance;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setAppIdAndKey(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void register() {
        registered = true;
    }
}
