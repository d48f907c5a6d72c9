package com.lormevio.accounting.util;

/**
 * Prefixes for server-relative paths.
 */
public final class UrlConfig {

    private UrlConfig() {
    }

    /**
     * Put before a relative user icon path (as UserCenterActivity does with the server url).
     */
    public static String getImageUrlPrefix() {
        return ServerConfig.getServerUrl();
    }
}
