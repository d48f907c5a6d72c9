package com.meiqia.core;

/**
 * STAND-IN for the Meiqia customer-service chat SDK's MQManager (not served by any registry): keeps
 * the debug flag only.
 */
public final class MQManager {
    static boolean debugMode;

    private MQManager() {
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }
}
