package com.lormevio.accounting.tinker.app;

/**
 * Facts of this build: package, versions, flavor and the Tinker id of the base apk that patches
 * must match.
 */
public class BaseBuildInfo {
    public static final String PACKAGE_NAME = "com.lormevio.accounting";
    /**
     * Scheme-specific part of the reminder alarm uris (jz:APP_ID#remindId).
     */
    public static final String APP_ID = "com.lormevio.accounting";
    public static final int VERSION_CODE = 1;
    /**
     * Same as the manifest's versionName; compared with the server's app version for updates.
     */
    public static final String VERSION_NAME = "1.0";
    /**
     * The version sent as "releaseVersion" to the theme and sign-in endpoints.
     */
    public static final String RELEASE_VERSION = "1.0";
    /**
     * Build number; a new one re-applies the default toolbar skin once (SkinManageActivity).
     */
    public static final String BUILD_VERSION = "1";
    public static final String BUILD_TYPE = "release";
    /**
     * "dev" turns on DevTools at start (JZApp).
     */
    public static final String FLAVOR = "prod";
    /**
     * Tinker id of this base build; a patch is only applied to the base it was made for.
     */
    public static final String TINKER_ID = "1.0-base";
}
