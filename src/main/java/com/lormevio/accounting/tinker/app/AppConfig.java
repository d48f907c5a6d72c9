package com.lormevio.accounting.tinker.app;

/**
 * Switches and third-party ids of this build.
 */
public class AppConfig {
    /**
     * Debug build: StrictMode, extra logging and checks, unsigned sync uploads kept.
     */
    public static final boolean DEBUG = false;
    /**
     * Id of the Tinker patch this build carries ("0" = none); sent as the patch_id header.
     */
    public static final String PATCH_ID = "0";

    public static final boolean PUSH_DEBUG = false;
    public static final String PUSH_CHANNEL = "default";

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";

    /**
     * Show the "share app" entry of the "mine" menu.
     */
    public static final boolean shareEnabled = true;
    /**
     * Show the QQ feedback entry of the "mine" menu.
     */
    public static final boolean feedbackEnabled = true;
    /**
     * Always use the built-in server address, ignoring a domain saved by DomainProbe.
     */
    public static final boolean useFixedDomain = false;
    /**
     * Load the test banner file instead of the live one.
     */
    public static final boolean useTestBanner = false;
}
